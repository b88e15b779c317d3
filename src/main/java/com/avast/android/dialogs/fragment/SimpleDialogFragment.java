/*
 * Builds a dialog whose title, message and up to three buttons come from text that the nested
 * builder writes into the fragment's arguments Bundle. The builder keeps each text in a field, and
 * prepareArguments() copies the fields into a Bundle under fixed keys. build() later reads each
 * key back and adds only the parts whose text is non-empty. Each button's click handler looks up
 * listeners of its own interface type when clicked, notifies them with mRequestCode and then
 * dismisses the fragment.
 */
package com.avast.android.dialogs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

/**
 * Dialog built from text stored under fixed keys. The keys read by getMessage() to
 * getNeutralButtonText() must match those written in SimpleDialogBuilder.prepareArguments(), or that part
 * silently disappears.
 */
public class SimpleDialogFragment extends com.avast.android.dialogs.core.BaseDialogFragment {

    /**
     * The fragment class is handed to the base builder together with the context and fragment
     * manager.
     */
    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager, SimpleDialogFragment.class);
    }

    /**
     * Each part is added only when its text is non-empty. TextUtils.isEmpty treats null and ""
     * alike, so a key missing from the arguments and a key holding empty text both leave that part
     * out.
     */
    @Override
    protected com.avast.android.dialogs.core.BaseDialogFragment.Builder build(com.avast.android.dialogs.core.BaseDialogFragment.Builder baseBuilder) {
        final CharSequence title = getTitle();
        if (!TextUtils.isEmpty(title)) {
            baseBuilder.setTitle(title);
        }
        CharSequence message = getMessage();
        if (!TextUtils.isEmpty(message)) {
            baseBuilder.setMessage(message);
        }
        CharSequence positiveButtonText = getPositiveButtonText();
        if (!TextUtils.isEmpty(positiveButtonText)) {
            baseBuilder.setPositiveButton(positiveButtonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every listener of this button's type is notified in list order before the
                    // dialog is dismissed; an empty list still dismisses it.
                    for (com.avast.android.dialogs.iface.IPositiveButtonDialogListener listener : getPositiveButtonDialogListeners()) {
                        listener.onPositiveButtonClicked(mRequestCode);
                    }
                    // dismiss() runs only after every listener has returned, so an exception
                    // thrown by a listener skips it and the dialog stays open.
                    SimpleDialogFragment.this.dismiss();
                }
            });
        }
        CharSequence negativeButtonText = getNegativeButtonText();
        if (!TextUtils.isEmpty(negativeButtonText)) {
            baseBuilder.setNegativeButton(negativeButtonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lookup here is by INegativeButtonDialogListener, so the listeners
                    // notified are those returned for that interface type, not those of the other
                    // buttons.
                    for (com.avast.android.dialogs.iface.INegativeButtonDialogListener listener : getNegativeButtonDialogListeners()) {
                        listener.onNegativeButtonClicked(mRequestCode);
                    }
                    SimpleDialogFragment.this.dismiss();
                }
            });
        }
        CharSequence neutralButtonText = getNeutralButtonText();
        if (!TextUtils.isEmpty(neutralButtonText)) {
            baseBuilder.setNeutralButton(neutralButtonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (com.avast.android.dialogs.iface.INeutralButtonDialogListener listener : getNeutralButtonDialogListeners()) {
                        listener.onNeutralButtonClicked(mRequestCode);
                    }
                    SimpleDialogFragment.this.dismiss();
                }
            });
        }
        return baseBuilder;
    }

    /**
     * A key absent from the Bundle gives null, which build() treats as empty.
     */
    protected CharSequence getMessage() {
        return getArguments().getCharSequence("message");
    }

    protected CharSequence getTitle() {
        return getArguments().getCharSequence("title");
    }

    protected CharSequence getPositiveButtonText() {
        return getArguments().getCharSequence("positive_button");
    }

    protected CharSequence getNegativeButtonText() {
        return getArguments().getCharSequence("negative_button");
    }

    protected CharSequence getNeutralButtonText() {
        return getArguments().getCharSequence("neutral_button");
    }

    /**
     * The list is fetched on each call rather than stored, so a click sees the listeners that
     * exist at that moment.
     */
    protected List<com.avast.android.dialogs.iface.IPositiveButtonDialogListener> getPositiveButtonDialogListeners() {
        return getDialogListeners(com.avast.android.dialogs.iface.IPositiveButtonDialogListener.class);
    }

    protected List<com.avast.android.dialogs.iface.INegativeButtonDialogListener> getNegativeButtonDialogListeners() {
        return getDialogListeners(com.avast.android.dialogs.iface.INegativeButtonDialogListener.class);
    }

    protected List<com.avast.android.dialogs.iface.INeutralButtonDialogListener> getNeutralButtonDialogListeners() {
        return getDialogListeners(com.avast.android.dialogs.iface.INeutralButtonDialogListener.class);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builder for SimpleDialogFragment.
     */
    public static class SimpleDialogBuilder extends com.avast.android.dialogs.core.BaseDialogBuilder {

        /**
         * Fields left unset are still written to the Bundle as null, and build() then omits that
         * part.
         */
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveButtonText;
        private CharSequence negativeButtonText;
        private CharSequence neutralButtonText;

        @SuppressWarnings("unchecked")
        protected SimpleDialogBuilder(Context context, FragmentManager fragmentManager,
                          Class dialogClass) {
            super(context, fragmentManager, dialogClass);
        }

        /**
         * Returning simpleSelf(), which is this, keeps chained calls typed as SimpleDialogBuilder.
         */
        @Override
        protected com.avast.android.dialogs.core.BaseDialogBuilder baseSelf() {
            return simpleSelf();
        }

        /**
         * Overwrites any message set through setMessage(int); the last call wins.
         */
        public SimpleDialogBuilder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        /**
         * A new Bundle is built from the current field values on each call, so setters called
         * afterwards do not change a Bundle already returned.
         */
        @Override
        protected Bundle prepareArguments() {
            Bundle bundle = new Bundle();
            bundle.putCharSequence("message", message);
            bundle.putCharSequence("title", title);
            bundle.putCharSequence("positive_button", positiveButtonText);
            bundle.putCharSequence("negative_button", negativeButtonText);
            bundle.putCharSequence("neutral_button", neutralButtonText);
            return bundle;
        }

        /**
         * Title and button texts are read with getString, while setMessage(int) reads the message
         * with getText.
         */
        public SimpleDialogBuilder setTitle(int textRes) {
            // getString drops any styling spans in the resource, so a styled title or button label
            // shows as plain text.
            title = mContext.getString(textRes);
            return this;
        }

        public SimpleDialogBuilder setMessage(int textRes) {
            // getText keeps styling spans, and putCharSequence stores the styled CharSequence in
            // the Bundle.
            message = mContext.getText(textRes);
            return this;
        }

        protected SimpleDialogBuilder simpleSelf() {
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(int textRes) {
            positiveButtonText = mContext.getString(textRes);
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(int textRes) {
            negativeButtonText = mContext.getString(textRes);
            return this;
        }
    }
}
