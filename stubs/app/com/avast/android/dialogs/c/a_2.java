package com.avast.android.dialogs.c;

/**
 * Stand-in for the styled-dialogs library's listener of a dialog's negative button.
 */
public interface a_2 {
    void a(int requestCode);
}
