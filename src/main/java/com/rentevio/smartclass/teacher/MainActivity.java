package com.rentevio.smartclass.teacher;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.rentevio.remote.AppState;
import com.rentevio.remote.BaseActivity;
import com.rentevio.remote.MainFragment;
import com.rentevio.remote.RemoteControlService;
import com.rentevio.remote.RemoteController;
import com.rentevio.remote.SessionListener;
import com.rentevio.skyworthled.teacher.R;

/**
 * The launcher: the home screen until a server is connected, then the big screen's remote. It
 * also asks the user to let this tablet's screen be captured when mirroring needs it.
 */
public class MainActivity extends BaseActivity implements SessionListener {
    private static final int REQUEST_PROJECTION = 3;
    private RemoteController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new DefaultFragment()).commit();
            UpgradeDialogFragment.show(this);
        }
        requestProjection(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        requestProjection(intent);
    }

    /**
     * Asked after the fragments' own requests, which would replace this one while the service
     * binds.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (controller == null) {
            AppState.requestConnection(new AppState.ConnectionListener() {
                @Override
                public void onConnected(RemoteController controller) {
                    if (MainActivity.this.controller != null || isDestroyed()) return;
                    MainActivity.this.controller = controller;
                    controller.addSessionListener(MainActivity.this);
                    if (controller.isReady()) onSessionStarted(controller);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        if (controller != null) controller.removeSessionListener(this);
        super.onDestroy();
    }

    @Override
    public void onSessionStarted(RemoteController remote) {
        show(new MainFragment());
    }

    @Override
    public void onSessionStopped(RemoteController remote) {
        show(new DefaultFragment());
    }

    private void show(Fragment fragment) {
        final Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
        if (shown == null || shown.getClass() != fragment.getClass()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
        }
    }

    private void requestProjection(Intent intent) {
        if (intent.getBooleanExtra(RemoteControlService.EXTRA_REQUEST_PROJECTION, false)) {
            intent.removeExtra(RemoteControlService.EXTRA_REQUEST_PROJECTION);
            final MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_PROJECTION);
        }
    }

    /**
     * With the user's consent the controller gets the capture and starts mirroring.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        final RemoteController rc = AppState.getRemoteService();
        if (requestCode == REQUEST_PROJECTION && resultCode == RESULT_OK && rc != null) {
            final MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            rc.setProjection(manager.getMediaProjection(resultCode, data));
            rc.startMirroring();
        }
    }
}
