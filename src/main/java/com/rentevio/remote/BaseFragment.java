package com.rentevio.remote;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.evtavia.core.message.Message2;

/**
 * Base of the app's fragments.
 */
public class BaseFragment extends Fragment {

    /**
     * Whether the view is alive, so that callbacks and posted runnables may touch it.
     */
    public boolean c() {
        return isAdded() && getView() != null;
    }

    public float getDensity() {
        return getResources().getDisplayMetrics().density;
    }

    public Handler getHandler() {
        return AppState.getHandler();
    }

    /**
     * Dropped when the fragment is no longer attached.
     */
    public void runOnUiThread(Runnable runnable) {
        final FragmentActivity activity = getActivity();
        if (activity != null) activity.runOnUiThread(runnable);
    }

    /**
     * Sent to the big screen when the remote-control service is bound, dropped otherwise.
     */
    public void sendMessage(Message2 message) {
        final RemoteController controller = AppState.getRemoteService();
        if (controller != null) controller.send(null, message);
    }

    /**
     * @return whether the fragment took the back press
     */
    public boolean onBackPressed() {
        return false;
    }

    protected void onVisibilityChanged(boolean visible) {
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isHidden()) onVisibilityChanged(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        onVisibilityChanged(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (isResumed()) onVisibilityChanged(!hidden);
    }
}
