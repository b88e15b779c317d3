package com.rentevio.remote;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.evtavia.core.message.Message2;

/**
 * Base of the app's fragments. Once its activity exists it asks for the remote controller; a
 * fragment registered as the controller's ConnectionListener hears onConnectionChanged.
 */
public class BaseFragment extends Fragment implements ConnectionListener {

    /**
     * Whether the view is alive, so that callbacks and posted runnables may touch it.
     */
    public boolean isViewAlive() {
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

    /**
     * The remote-control service is bound: register with the controller here.
     */
    protected void onRemoteControllerReady(RemoteController controller) {
    }

    protected void onControllerChanged(RemoteController controller) {
    }

    protected void onConnectionChanged(boolean isConnected) {
    }

    @Override
    public void onConnected(RemoteController remote) {
        onConnectionChanged(true);
        onControllerChanged(remote);
    }

    @Override
    public void onDisconnected(RemoteController remote) {
        onConnectionChanged(false);
        onControllerChanged(remote);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppState.requestConnection(new AppState.ConnectionListener() {
            @Override
            public void onConnected(RemoteController controller) {
                if (isAdded()) {
                    onRemoteControllerReady(controller);
                    onControllerChanged(controller);
                }
            }
        });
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

    /**
     * The listener of a fragment inflated into a popup, which has no parent fragment: the
     * activity's fragment that implements the type.
     */
    protected <T> T findListener(Class<T> type) {
        for (Fragment fragment : getFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        return null;
    }

    /**
     * A fragment inflated into a popup leaves the activity when the popup closes, so that the
     * popup can inflate it again.
     */
    protected View removedWithPopup(View view) {
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (isAdded()) getFragmentManager().beginTransaction().remove(BaseFragment.this).commitAllowingStateLoss();
            }
        });
        return view;
    }
}
