package com.avast.android.dialogs.a;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Stand-in for the styled-dialogs library's base dialog builder, which no registry serves: b()
 * gives the dialog's arguments, c() shows it.
 */
public abstract class a_2 {
    protected final Context c;
    private final FragmentManager fragmentManager;
    private final Class<? extends b_2> dialogClass;
    private Fragment targetFragment;
    private int requestCode;
    private String tag = "dialog";

    public a_2(Context context, FragmentManager fragmentManager, Class<? extends b_2> dialogClass) {
        this.c = context;
        this.fragmentManager = fragmentManager;
        this.dialogClass = dialogClass;
    }

    protected abstract a_2 a();

    protected abstract Bundle b();

    /**
     * The fragment whose listener methods get the request code.
     */
    public a_2 a(Fragment fragment, int requestCode) {
        this.targetFragment = fragment;
        this.requestCode = requestCode;
        return a();
    }

    public a_2 a(int requestCode) {
        this.requestCode = requestCode;
        return a();
    }

    public a_2 setTag(String tag) {
        this.tag = tag;
        return a();
    }

    public DialogFragment c() {
        final Bundle args = b();
        args.putInt("request_code", requestCode);
        final DialogFragment fragment = (DialogFragment) Fragment.instantiate(c, dialogClass.getName(), args);
        if (targetFragment != null) fragment.setTargetFragment(targetFragment, requestCode);
        fragment.show(fragmentManager, tag);
        return fragment;
    }
}
