package com.avast.android.dialogs.iface;

/**
 * Stand-in for the styled-dialogs library's listener of a dialog's negative button.
 */
public interface INegativeButtonDialogListener {
    void onNegativeButtonClicked(int requestCode);
}
