package com.rentevio.smartclass.teacher;

import android.os.Bundle;

import com.rentevio.remote.BaseActivity;
import com.rentevio.skyworthled.teacher.R;

/**
 * The launcher: the home screen until a server is connected.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new DefaultFragment()).commit();
            UpgradeDialogFragment.show(this);
        }
    }
}
