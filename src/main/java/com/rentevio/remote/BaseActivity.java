package com.rentevio.remote;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.evtavia.core.message.Message2;

import java.util.List;

/**
 * Base of the app's activities.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Sent to the big screen when the remote-control service is bound, dropped otherwise.
     */
    public void sendMessage(Message2 message) {
        final RemoteController controller = AppState.getRemoteService();
        if (controller != null) controller.send(null, message);
    }

    /**
     * The visible fragments are asked first, the one added last first of all.
     */
    @Override
    public void onBackPressed() {
        final List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            final Fragment fragment = fragments.get(i);
            if (fragment instanceof BaseFragment && fragment.isVisible() && ((BaseFragment) fragment).onBackPressed()) {
                return;
            }
        }
        super.onBackPressed();
    }
}
