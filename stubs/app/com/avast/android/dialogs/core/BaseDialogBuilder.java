package com.avast.android.dialogs.core;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Stand-in for the styled-dialogs library's base dialog builder, which no registry serves:
 * prepareArguments() gives the dialog's arguments, show() shows it.
 */
public abstract class BaseDialogBuilder {
    protected final Context mContext;
    private final FragmentManager fragmentManager;
    private final Class<? extends BaseDialogFragment> dialogClass;
    private Fragment targetFragment;
    private int requestCode;
    private String tag = "dialog";

    public BaseDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends BaseDialogFragment> dialogClass) {
        this.mContext = context;
        this.fragmentManager = fragmentManager;
        this.dialogClass = dialogClass;
    }

    protected abstract BaseDialogBuilder baseSelf();

    protected abstract Bundle prepareArguments();

    /**
     * The fragment whose listener methods get the request code.
     */
    public BaseDialogBuilder setTargetFragment(Fragment fragment, int requestCode) {
        this.targetFragment = fragment;
        this.requestCode = requestCode;
        return baseSelf();
    }

    public BaseDialogBuilder setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return baseSelf();
    }

    public BaseDialogBuilder setTag(String tag) {
        this.tag = tag;
        return baseSelf();
    }

    public DialogFragment show() {
        final Bundle args = prepareArguments();
        args.putInt("request_code", requestCode);
        final DialogFragment fragment = (DialogFragment) Fragment.instantiate(mContext, dialogClass.getName(), args);
        if (targetFragment != null) fragment.setTargetFragment(targetFragment, requestCode);
        fragment.show(fragmentManager, tag);
        return fragment;
    }
}
