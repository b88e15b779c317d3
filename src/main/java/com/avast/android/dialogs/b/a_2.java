package com.avast.android.dialogs.b;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

/**
 * Dialog built from text stored under fixed keys. The keys read by am() to aq() must match those
 * written in a_3.b(), or that part silently disappears.
 */
public class a_2 extends com.avast.android.dialogs.a.b_2 {

    public static a_3 a(Context context, FragmentManager fragmentManager) {
        return new a_3(context, fragmentManager, com.avast.android.dialogs.b.a_2.class);
    }

    @Override
    protected com.avast.android.dialogs.a.b_2.a_2 a(com.avast.android.dialogs.a.b_2.a_2 baseBuilder) {
        final CharSequence title = an();
        if (!TextUtils.isEmpty(title)) {
            baseBuilder.a(title);
        }
        CharSequence message = am();
        if (!TextUtils.isEmpty(message)) {
            baseBuilder.b(message);
        }
        CharSequence positiveButtonText = ao();
        if (!TextUtils.isEmpty(positiveButtonText)) {
            baseBuilder.a(positiveButtonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Every listener of this button's type is notified in list order before the
                    // dialog is dismissed; an empty list still dismisses it.
                    for (com.avast.android.dialogs.c.c_2 listener : ar()) {
                        listener.c(ag);
                    }
                    com.avast.android.dialogs.b.a_2.this.dismiss();
                }
            });
        }
        CharSequence negativeButtonText = ap();
        if (!TextUtils.isEmpty(negativeButtonText)) {
            baseBuilder.b(negativeButtonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (com.avast.android.dialogs.c.a_2 listener : as()) {
                        listener.a(ag);
                    }
                    com.avast.android.dialogs.b.a_2.this.dismiss();
                }
            });
        }
        CharSequence neutralButtonText = aq();
        if (!TextUtils.isEmpty(neutralButtonText)) {
            baseBuilder.c(neutralButtonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (com.avast.android.dialogs.c.b_2 listener : at()) {
                        listener.a(ag);
                    }
                    com.avast.android.dialogs.b.a_2.this.dismiss();
                }
            });
        }
        return baseBuilder;
    }

    protected CharSequence am() {
        return getArguments().getCharSequence("message");
    }

    protected CharSequence an() {
        return getArguments().getCharSequence("title");
    }

    protected CharSequence ao() {
        return getArguments().getCharSequence("positive_button");
    }

    protected CharSequence ap() {
        return getArguments().getCharSequence("negative_button");
    }

    protected CharSequence aq() {
        return getArguments().getCharSequence("neutral_button");
    }

    protected List<com.avast.android.dialogs.c.c_2> ar() {
        return a(com.avast.android.dialogs.c.c_2.class);
    }

    protected List<com.avast.android.dialogs.c.a_2> as() {
        return a(com.avast.android.dialogs.c.a_2.class);
    }

    protected List<com.avast.android.dialogs.c.b_2> at() {
        return a(com.avast.android.dialogs.c.b_2.class);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builder for a_2. As b() shows, f is the title, g the message, and h, i and j the positive,
     * negative and neutral button texts.
     */
    public static class a_3 extends com.avast.android.dialogs.a.a_2 {

        private CharSequence f;
        private CharSequence g;
        private CharSequence h;
        private CharSequence i;
        private CharSequence j;

        @SuppressWarnings("unchecked")
        protected a_3(Context context, FragmentManager fragmentManager,
                          Class dialogClass) {
            super(context, fragmentManager, dialogClass);
        }

        /**
         * Returning d(), which is this, keeps chained calls typed as a_3.
         */
        @Override
        protected com.avast.android.dialogs.a.a_2 a() {
            return d();
        }

        /**
         * Overwrites any message set through c(int); the last call wins.
         */
        public a_3 a(CharSequence message) {
            this.g = message;
            return this;
        }

        @Override
        protected Bundle b() {
            // Unset fields are stored as null, which the dialog treats like empty text and skips.
            Bundle bundle = new Bundle();
            bundle.putCharSequence("message", g);
            bundle.putCharSequence("title", f);
            bundle.putCharSequence("positive_button", h);
            bundle.putCharSequence("negative_button", i);
            bundle.putCharSequence("neutral_button", j);
            return bundle;
        }

        /**
         * Title and button texts are read with getString, while c(int) reads the message with
         * getText.
         */
        public a_3 b(int textRes) {
            f = c.getString(textRes);
            return this;
        }

        public a_3 c(int textRes) {
            g = c.getText(textRes);
            return this;
        }

        protected a_3 d() {
            return this;
        }

        public a_3 d(int textRes) {
            h = c.getString(textRes);
            return this;
        }

        public a_3 e(int textRes) {
            i = c.getString(textRes);
            return this;
        }
    }
}
