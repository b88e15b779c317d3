package com.avast.android.dialogs.iface;

/**
 * Stand-in for the styled-dialogs library's listener of a dialog's neutral button.
 */
public interface INeutralButtonDialogListener {
    void onNeutralButtonClicked(int requestCode);
}
