/*
 * Carries a drawing view's state across a save and restore: layer and lock flags, the stroke
 * canvas, an image URI, the current pen and the DrawingHistory. writeToParcel and the Parcel
 * constructor must keep the same field order, placed after the superclass state. The getters hand
 * back the restored values unchanged.
 */
package com.rentevio.drawing;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.rentevio.drawing.path.StepHistory;
import com.rentevio.drawing.shape.BaseShape;

/**
 * Saved view state: layering and lock flags, canvas, image URI, current pen and action history.
 */
class DrawingViewState extends View.BaseSavedState {
    private DrawingHistory history;
    private StepHistory canvas;
    private BaseShape pen;
    private Uri imageUri;
    private boolean layerEnabled;
    private boolean locked;

    private DrawingViewState(Parcel source) {
        super(source);
        // Booleans are stored as ints; only 1 reads back as true.
        layerEnabled = 1 == source.readInt();
        locked = 1 == source.readInt();
        canvas = source.readParcelable(StepHistory.class.getClassLoader());
        imageUri = source.readParcelable(Uri.class.getClassLoader());
        try {
            // The pen's concrete class name is written before the pen itself
            String className = source.readString();
            // The stored class name supplies a class loader able to load the pen's concrete type;
            // if that class is not found the exception is printed and pen stays null.
            ClassLoader loader = Class.forName(className).getClassLoader();
            pen = source.readParcelable(loader);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        history = source.readParcelable(DrawingHistory.class.getClassLoader());
    }

    /**
     * Argument order differs from the parcel: locked comes before layerEnabled here, while
     * writeToParcel writes layerEnabled first.
     */
    DrawingViewState(Parcelable superState, DrawingHistory history, StepHistory canvas, BaseShape pen,
                     Uri imageUri, boolean locked, boolean layerEnabled) {
        super(superState);
        this.history = history;
        this.canvas = canvas;
        this.pen = pen;
        this.imageUri = imageUri;
        this.locked = locked;
        this.layerEnabled = layerEnabled;
    }

    DrawingHistory getHistory() {
        return history;
    }

    StepHistory getCanvas() {
        return canvas;
    }

    BaseShape getPen() {
        return pen;
    }

    Uri getImageUri() {
        return imageUri;
    }

    boolean getLayerEnabled() {
        return layerEnabled;
    }

    boolean getLocked() {
        return locked;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(layerEnabled ? 1 : 0);
        dest.writeInt(locked ? 1 : 0);
        dest.writeParcelable(canvas, flags);
        dest.writeParcelable(imageUri, flags);
        // pen must not be null here, since its class name is written as the loader hint the Parcel
        // constructor reads back.
        dest.writeString(pen.getClass().getName());
        dest.writeParcelable(pen, flags);
        dest.writeParcelable(history, flags);
    }

    public static final Creator<DrawingViewState> CREATOR = new Creator<DrawingViewState>() {
        @Override
        public DrawingViewState createFromParcel(Parcel source) {
            return new DrawingViewState(source);
        }

        @Override
        public DrawingViewState[] newArray(int size) {
            return new DrawingViewState[size];
        }
    };
}
