package com.avast.android.dialogs.c;

/**
 * Stand-in for the styled-dialogs library's listener of a dialog's positive button.
 */
public interface c_2 {
    void c(int requestCode);
}
