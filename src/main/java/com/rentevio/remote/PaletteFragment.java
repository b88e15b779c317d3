package com.rentevio.remote;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The brush colours in the palette popup; a tap hands the swatch's colour to the listener.
 */
public class PaletteFragment extends BaseFragment implements View.OnClickListener {

    public interface Listener {
        boolean onColorSelected(int color);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.rentevio__fragment_palette, container, false);
        for (int i = 0; i < view.getChildCount(); i++) view.getChildAt(i).setOnClickListener(this);
        return removedWithPopup(view);
    }

    @Override
    public void onClick(View v) {
        final Listener listener = findListener(Listener.class);
        if (listener != null) listener.onColorSelected(((ColorDrawable) v.getBackground()).getColor());
    }
}
