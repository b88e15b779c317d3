package com.avast.android.dialogs.iface;

/**
 * Stand-in for the styled-dialogs library's listener of a dialog's positive button.
 */
public interface IPositiveButtonDialogListener {
    void onPositiveButtonClicked(int requestCode);
}
