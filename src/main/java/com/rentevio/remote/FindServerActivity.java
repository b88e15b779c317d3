package com.rentevio.remote;

import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Finds and chooses the classroom server in FindServerDialog, once the remote-control service
 * is bound, and finishes when the dialog closes.
 */
public class FindServerActivity extends BaseActivity implements DialogInterface.OnDismissListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            AppState.requestConnection(new AppState.ConnectionListener() {
                @Override
                public void onConnected(RemoteController controller) {
                    if (!isFinishing()) {
                        FindServerDialog.newBuilder(FindServerActivity.this, getSupportFragmentManager()).setAutoConnect(true).show();
                    }
                }
            });
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}
