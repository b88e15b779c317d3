package com.rentevio.smartclass.teacher;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.rentevio.remote.BaseActivity;
import com.rentevio.skyworthled.teacher.R;
import com.rentevio.smartclass.msg.MsgShareFiles;

/**
 * Opened by the share broadcast during a class with the links of the files ("urls"): lists them
 * and, once the teacher confirms, shares them with the students through the hub.
 */
public class FileSendDialog extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_file_send);
        final String[] urls = getIntent().getStringArrayExtra("urls");
        StringBuilder names = new StringBuilder();
        for (String url : urls) {
            names.append(Uri.parse(url).getLastPathSegment()).append('\n');
        }
        ((TextView) findViewById(R.id.files)).setText(names);
        findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TeacherSession session = App.getSession();
                if (session != null) {
                    MsgShareFiles msg = new MsgShareFiles();
                    msg.urls = urls;
                    session.send(null, msg);
                }
                finish();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
