/*
 * Shows a full-screen overlay window above other apps where the user draws marks, with buttons to
 * close, set brush size and colour, clear and undo. Brush size and colour are read from and
 * written to the bound remote controller, with resource defaults when none is bound, and each
 * change also goes to the local drawing view. show builds the overlay and adds it to the
 * WindowManager. hide removes it, saves the track when something can be undone, tells the dismiss
 * listener and drops all view references. A repeated show or hide is ignored.
 */
package com.rentevio.remote;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridLayout;
import android.widget.SeekBar;

import com.rentevio.common.util.FileUtils;
import com.rentevio.common.widget.ArrowPopup;
import com.rentevio.common.widget.ColorSwatch;
import com.rentevio.drawing.DrawingChangeListener;
import com.rentevio.drawing.DrawingView;
import com.rentevio.drawing.shape.BaseShape;

import java.io.File;

public final class DrawingToolbar {

    private final WindowManager.LayoutParams layoutParams;
    private final Context context;
    private DrawingView drawingView;
    private ArrowPopup palettePopup;
    private boolean showing;
    private View overlayView;
    private View undoButton;
    private ArrowPopup.DismissListener dismissListener;

    /**
     * Starts binding the remote service up front, so a controller may already be cached when the
     * brush values are read. The window covers the screen from the top-left corner, and
     * FLAG_NOT_FOCUSABLE keeps it from taking key focus.
     */
    public DrawingToolbar(Context context) {
        AppState.bindRemoteService();
        this.context = context;
        this.layoutParams = new WindowManager.LayoutParams();
        // Uses the overlay type on API 26 and later and the system alert type before, since API 26
        // no longer allows apps to add system alert windows.
        layoutParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.alpha = 1;
        layoutParams.gravity = Gravity.TOP | Gravity.START;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    }

    /**
     * Does nothing without a bound controller; the new size then applies only to the local brush.
     */
    private void sendBrushSize(int thickness) {
        final RemoteController remote = AppState.getRemoteService();
        if (remote != null) remote.setBrushSize(thickness);
    }

    /**
     * Returns pixels: either the controller's stored size or the default dimension resource
     * converted to pixels.
     */
    private int getSavedBrushSize() {
        final RemoteController remote = AppState.getRemoteService();
        return remote != null ? remote.getBrushSize() : context.getResources().getDimensionPixelSize(R.dimen.rentevio__brush_default_size);
    }

    private int getSavedBrushColor() {
        final RemoteController remote = AppState.getRemoteService();
        return remote != null ? remote.getBrushColor() : context.getResources().getColor(R.color.brush_default_color);
    }

    private void sendBrushColor(int color) {
        final RemoteController remote = AppState.getRemoteService();
        if (remote != null) remote.setBrushColor(color);
    }

    private void dismissPalette() {
        if (palettePopup != null) {
            palettePopup.dismiss();
            palettePopup = null;
        }
    }

    private void showPalette(View arrowOwner) {
        final float density = arrowOwner.getResources().getDisplayMetrics().density;
        final LayoutInflater inflater = LayoutInflater.from(arrowOwner.getContext());
        View view = inflater.inflate(R.layout.rentevio__view_brush_config, null);
        final SeekBar seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        // 最大粗细为24dp
        seekBar.setMax(16 + 8);
        // The seek bar works in dp while stored sizes are in pixels. For example, at density 2 a
        // saved 16 px opens at progress 8.
        seekBar.setProgress(Math.round(getSavedBrushSize() / density));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 最小尺寸为2dp
                final int thickness = Math.max(2, seekBar.getProgress());
                // Continuing the example, a drag to 1 is clamped to 2 and the bar snaps back to 2.
                // The controller then receives round(2 × 2) = 4 px, and the local stroke width
                // becomes 4.
                seekBar.setProgress(thickness);
                sendBrushSize(Math.round(thickness * density));
                if (drawingView != null) {
                    drawingView.getBrush().setStrokeWidth(thickness * density);
                }
            }
        });

        // One listener serves every swatch, and each swatch's tag holds its colour. A click closes
        // the palette before applying the colour to the controller and the local brush.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPalette();
                Integer color = (Integer) v.getTag();
                sendBrushColor(color);
                if (drawingView != null) {
                    drawingView.getBrush().setColor(color);
                }
            }
        };
        final GridLayout presetColors = (GridLayout) view.findViewById(R.id.presetColors);
        final int[] palette = arrowOwner.getResources().getIntArray(R.array.brush_preset);
        // Each entry of the preset colour array gets a 56 dp square swatch with a 4 dp transparent
        // border.
        final int length = Math.round(56 * density);
        final int borderWidth = Math.round(4 * density);
        final Context context = inflater.getContext();
        // listener可以复用
        for (int color : palette) {
            ColorSwatch swatch = new ColorSwatch(context);
            swatch.setImageDrawable(new ColorDrawable(color));
            swatch.setBorderWidth(borderWidth);
            swatch.setBorderColor(Color.TRANSPARENT);
            swatch.setTag(color);
            swatch.setOnClickListener(listener);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(length, length);
            presetColors.addView(swatch, lp);
        }
        final int width = Math.round(320 * density);
        final int height = Math.round(256 * density);

        // Each call builds a new popup and stores it in palettePopup, which dismissPalette and
        // hide use to close it.
        palettePopup = new ArrowPopup(view, width, height);
        palettePopup.disableSystemUiFlag();
        palettePopup.setWindowType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        palettePopup.setBackgroundRes(R.drawable.rentevio__bg_palette);
        palettePopup.setArrowDirection(ArrowPopup.ArrowDirection.BOTTOM);
        // x is half the width difference: a 100 px button and a 640 px popup give (100 − 640) / 2
        // = −270, which puts both on one centre line if x is measured from the button's left edge.
        // y is the popup height plus the arrow size, negated.
        final int x = (arrowOwner.getWidth() - width) / 2;
        final int y = -height - palettePopup.getArrowSize();
        palettePopup.showAt(arrowOwner, x, y);
    }

    public void show(ArrowPopup.DismissListener listener) {
        // Ignored while already showing. The listener stored here is called by hide.
        if (!showing) {
            dismissListener = listener;
            overlayView = LayoutInflater.from(context).inflate(R.layout.rentevio__view_drawing, null);
            overlayView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                }
            });
            overlayView.findViewById(R.id.palette).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPalette(v);
                }
            });
            overlayView.findViewById(R.id.clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawingView != null) {
                        drawingView.clear();
                    }
                }
            });
            undoButton = overlayView.findViewById(R.id.undo);
            undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (drawingView != null) {
                        drawingView.undo();
                    }
                }
            });
            this.drawingView = (DrawingView) overlayView.findViewById(R.id.drawingView);
            drawingView.setOnDrawingChangeListener(new DrawingChangeListener() {
                @Override
                public void onStateChanged(DrawingView view, boolean canUndo, boolean canRedo) {
                    // The undo button follows canUndo, and hide reads its enabled state to decide
                    // whether to save the track.
                    undoButton.setEnabled(canUndo);
                }
            });
            drawingView.setMarkMode(true);

            // The brush starts from the stored pixel size and colour.
            final BaseShape brush = drawingView.getBrush();
            brush.setStrokeWidth(getSavedBrushSize());
            brush.setColor(getSavedBrushColor());

            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // showing becomes true only once the view is added. Without a WindowManager the views
            // are built but the toolbar stays hidden, and the next show builds them again.
            if (windowManager != null) {
                windowManager.addView(overlayView, layoutParams);
                showing = true;
            }
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void hide() {
        if (showing) {
            // showing is cleared and the palette closed before the window is removed.
            showing = false;
            dismissPalette();
            final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.removeView(overlayView);
            }
            // The drawing's track is kept for DrawingPlayerActivity when something is left to
            // undo, which is when the undo button is enabled.
            final byte[] track = drawingView.getCompactTrackData();
            // The track is read after the window is removed but before drawingView is nulled
            // below. The file is named with the current milliseconds plus .json inside
            // drawingsDir, which is created on demand. If the directory can't be created, nothing
            // is written.
            final File dir = com.rentevio.smartclass.teacher.helper.FileUtils.drawingsDir;
            if (track != null && undoButton.isEnabled() && (dir.exists() || dir.mkdirs())) {
                FileUtils.writeBytes(new File(dir, System.currentTimeMillis() + ".json"), track);
            }
            // The listener is told after the save. Then every reference is dropped, so the next
            // show inflates a fresh overlay.
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
            overlayView = null;
            drawingView = null;
            undoButton = null;
            dismissListener = null;
        }
    }
}
