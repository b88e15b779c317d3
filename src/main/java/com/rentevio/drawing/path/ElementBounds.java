/*
 * Holds a rectangle, a layer id, a label, a scale and a padding for one drawn element; -1 in any
 * number field means "not set". Bounds go in through setBounds and come out as a new RectF from
 * toRectF, which returns null while left is still -1. contains hit-tests against that rectangle
 * after resizing it about its centre by the scale. Instances sort by id, and copy duplicates one
 * through a Gson JSON round trip. writeToParcel and the Parcel constructor must keep the same
 * field order.
 */
package com.rentevio.drawing.path;

import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * 边界对象, 包括边界, 层级等控制选项
 */
public class ElementBounds implements Parcelable, Comparable {

    /**
     * Layer id: Step builds its bounds with its baseline here, and compareTo orders by this value.
     */
    private int id;

    private float scale; // 缩放比, -1 表示未设置
    private float padding; // 内间距

    private String label;
    private float left, top, right, bottom; // 边界坐标

    public ElementBounds() {
        this(-1);
    }

    /**
     * reset also sets id to -1, so setId has to run after it for the given id to stick.
     */
    ElementBounds(int id) {
        reset();
        setId(id);
    }

    private ElementBounds setLeft(float left) {
        this.left = left;
        return this;
    }

    private ElementBounds setTop(float top) {
        this.top = top;
        return this;
    }

    private ElementBounds setRight(float right) {
        this.right = right;
        return this;
    }

    private ElementBounds setBottom(float bottom) {
        this.bottom = bottom;
        return this;
    }

    /**
     * Puts every number field back to the -1 "unset" marker; label is left as it is.
     */
    private void reset() {
        setId(-1);
        setLeft(-1F);
        setTop(-1F);
        setRight(-1F);
        setBottom(-1F);
        setScale(-1F);
        setPadding(-1F);
    }

    /**
     * 比较两个层级
     *
     * @return 返回两者之间的差值
     */
    public int compareIds(ElementBounds another) {
        // Negative when this id is lower, so sorting puts lower ids first; for example, ids 2 and
        // 5 give -3.
        return getId() - another.getId();
    }

    /**
     * 深拷贝当前的 ElementBounds
     */
    public ElementBounds copy() {
        final Gson cloner = new Gson();
        // Writing to JSON and parsing it back gives a separate instance with the same field
        // values, so changing the copy leaves this one as it was.
        return cloner.fromJson(cloner.toJson(this), getClass());
    }

    /**
     * 设置缩放比
     *
     * @param scale 缩放
     */
    public ElementBounds setScale(float scale) {
        this.scale = scale;
        return this;
    }

    public ElementBounds setId(int value) {
        id = value;
        return this;
    }

    public void setBounds(RectF value) {
        // bottom starts at -1, so a null value leaves all four edges at the unset marker.
        float bottom = -1;
        if (value == null) {
            setLeft(-1);
            setTop(-1);
            setRight(-1);
        } else {
            setLeft(value.left);
            setTop(value.top);
            setRight(value.right);
            bottom = value.bottom;
        }
        setBottom(bottom);
    }

    public boolean contains(float x, float y) {
        final RectF bounds = toRectF();
        if (bounds != null) {
            // An unset scale (-1) counts as 1, which leaves the rectangle unchanged.
            final float scale = this.scale == -1 ? 1 : this.scale;

            // Half of each size difference is inset from each side, so the centre stays fixed. For
            // example, width 100 with scale 0.5 gives a widthDiff of 50, an inset of 25 per side
            // and a 50-wide box. A scale above 1 gives a negative inset and a larger box.
            final float widthDiff = bounds.width() - bounds.width() * scale;
            final float heightDiff = bounds.height() - bounds.height() * scale;
            bounds.inset(widthDiff / 2, heightDiff / 2);

            return bounds.contains(x, y);
        }
        return false;
    }

    public RectF toRectF() {
        // Only left is checked, so a real left edge of -1 also reads as unset.
        if (getLeft() == -1) {
            return null;
        }
        return new RectF(getLeft(), getTop(), getRight(), getBottom());
    }

    public ElementBounds setPadding(float value) {
        padding = value;
        return this;
    }

    public float width() {
        // There is no check for the unset state here; with all edges at -1 this gives 0.
        return getRight() - getLeft();
    }

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException when another is not an ElementBounds.
        return compareIds((ElementBounds) another);
    }

    public float height() {
        return getBottom() - getTop();
    }

    /* -------------------------------------------------- */
    /* Parcelable Implementation */
    /* -------------------------------------------------- */
    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public float getScale() {
        return scale;
    }

    public float getPadding() {
        return padding;
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, label, the four edges, scale, padding.
     */
    private ElementBounds(Parcel in) {
        id = in.readInt();
        label = in.readString();
        left = in.readFloat();
        top = in.readFloat();
        right = in.readFloat();
        bottom = in.readFloat();
        scale = in.readFloat();
        padding = in.readFloat();
    }

    public static final Creator<ElementBounds> CREATOR = new Creator<ElementBounds>() {
        public ElementBounds createFromParcel(Parcel in) {
            return new ElementBounds(in);
        }

        public ElementBounds[] newArray(int size) {
            return new ElementBounds[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(label);

        dest.writeFloat(left);
        dest.writeFloat(top);
        dest.writeFloat(right);
        dest.writeFloat(bottom);

        dest.writeFloat(scale);
        dest.writeFloat(padding);
    }
}
