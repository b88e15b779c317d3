package com.avast.android.dialogs.c;

/**
 * Stand-in for the styled-dialogs library's listener of a dialog's neutral button.
 */
public interface b_2 {
    void a(int requestCode);
}
