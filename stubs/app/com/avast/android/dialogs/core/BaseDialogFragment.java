package com.avast.android.dialogs.core;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the styled-dialogs library's base dialog fragment, which no registry serves: a
 * plain dialog whose title, message or view and buttons the subclass sets on the builder that
 * build(Builder) is handed. mRequestCode is the request code its listeners get.
 */
public abstract class BaseDialogFragment extends DialogFragment implements DialogInterface.OnShowListener {
    protected int mRequestCode;

    protected abstract Builder build(Builder builder);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnShowListener(this);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return build(new Builder(getActivity(), inflater)).create();
    }

    /**
     * The request code comes from the target fragment, else from the "request_code" argument.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getTargetFragment() != null) {
            mRequestCode = getTargetRequestCode();
        } else if (getArguments() != null) {
            mRequestCode = getArguments().getInt("request_code", 0);
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }

    /**
     * The dialog's listeners of that type: the target fragment first, then the activity.
     */
    protected <T> List<T> getDialogListeners(Class<T> listenerInterface) {
        final List<T> listeners = new ArrayList<>(2);
        final Fragment target = getTargetFragment();
        if (listenerInterface.isInstance(target)) listeners.add(listenerInterface.cast(target));
        if (listenerInterface.isInstance(getActivity())) listeners.add(listenerInterface.cast(getActivity()));
        return listeners;
    }

    /**
     * Collects the dialog's parts; create() lays them out: title, message or view, then the
     * negative, neutral and positive buttons.
     */
    public static class Builder {
        private final Context context;
        private final LayoutInflater inflater;
        private CharSequence title, message;
        private View view;
        private final CharSequence[] buttonTexts = new CharSequence[3];
        private final View.OnClickListener[] buttonListeners = new View.OnClickListener[3];

        Builder(Context context, LayoutInflater inflater) {
            this.context = context;
            this.inflater = inflater;
        }

        public LayoutInflater getLayoutInflater() {
            return inflater;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTitle(int titleRes) {
            return setTitle(context.getText(titleRes));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
            return button(0, text, listener);
        }

        public Builder setNeutralButton(CharSequence text, View.OnClickListener listener) {
            return button(1, text, listener);
        }

        public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            return button(2, text, listener);
        }

        public Builder setPositiveButton(int textRes, View.OnClickListener listener) {
            return setPositiveButton(context.getText(textRes), listener);
        }

        private Builder button(int index, CharSequence text, View.OnClickListener listener) {
            buttonTexts[index] = text;
            buttonListeners[index] = listener;
            return this;
        }

        View create() {
            final int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
            final LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setPadding(padding, padding, padding, padding);
            if (!TextUtils.isEmpty(title)) {
                final TextView titleView = new TextView(context);
                titleView.setText(title);
                titleView.setTextSize(20);
                layout.addView(titleView);
            }
            if (!TextUtils.isEmpty(message)) {
                final TextView messageView = new TextView(context);
                messageView.setText(message);
                layout.addView(messageView);
            }
            if (view != null) layout.addView(view);
            final LinearLayout buttons = new LinearLayout(context);
            buttons.setGravity(android.view.Gravity.END);
            for (int i = 0; i < buttonTexts.length; i++) {
                if (TextUtils.isEmpty(buttonTexts[i])) continue;
                final Button button = new Button(context);
                button.setText(buttonTexts[i]);
                button.setOnClickListener(buttonListeners[i]);
                buttons.addView(button);
            }
            layout.addView(buttons);
            return layout;
        }
    }
}
