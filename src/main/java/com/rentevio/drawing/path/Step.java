/*
 * One entry in the drawing history: its id, its Kind, its committed and deleted flags, the shape
 * tool, an ElementBounds whose id holds the layer baseline, and the Stroke of points. StepHistory
 * builds steps through the (id, baseline) constructor; the no-arg constructor leaves bounds null.
 * When parcelled, the tool is written after a class-name string so the reader can choose a class
 * loader, and the string "null" marks that there is no tool.
 */
package com.rentevio.drawing.path;

import android.os.Parcel;
import android.os.Parcelable;

import com.rentevio.drawing.shape.BaseShape;

/**
 * 一个绘制步骤, 包含绘制工具 {@link BaseShape}, 边界和 {@link Stroke}
 */
public class Step implements Parcelable {

    private int id;

    /* 步骤类型，步骤类型包括变换(Transform)，绘制(Draw)，擦除(Clear) */
    public static enum Kind {
        Clear,
        Draw,
        Transform
    }

    private Kind type;

    private boolean committed;
    private boolean deleted;

    /**
     * transient keeps the tool out of default Java and Gson serialisation; only the parcel code
     * carries it.
     */
    private transient BaseShape tool;
    private ElementBounds bounds;
    private Stroke stroke;

    public Step() {

    }

    public Step(int id, int baseline) {
        this.id = id;
        // The baseline becomes the id of the new ElementBounds, which is the value ElementBounds
        // sorting compares.
        ensureBounds(baseline);
    }

    private ElementBounds ensureBounds(int baseline) {
        if (getBounds() == null) {
            setBounds(new ElementBounds(baseline));
        }
        return getBounds();
    }

    /** 设置绘制工具 */
    public Step setTool(BaseShape tool) {
        this.tool = tool;
        return this;
    }

    public Step setBounds(ElementBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public Step setType(Kind value) {
        type = value;
        return this;
    }

    public Step setCommitted(boolean value) {
        committed = value;
        return this;
    }

    /** 判断是否为擦除步骤 */
    public boolean isClear() {
        // A step whose type is null does not count as a clear step.
        return getType() == Kind.Clear;
    }

    public int getId() {
        return id;
    }

    public Step setDeleted(boolean value) {
        deleted = value;
        return this;
    }

    public Kind getType() {
        return type;
    }

    public boolean isCommitted() {
        return committed;
    }

    /**
     * Unchecked: the caller chooses T, and a mismatch shows up as a ClassCastException where the
     * result is assigned.
     */
    public <T extends BaseShape> T getTool() {
        // noinspection unchecked
        return (T) tool;
    }

    public ElementBounds getBounds() {
        return bounds;
    }

    /* -------------------------------------------------- */
    /* GETTERS AND SETTERS */
    /* -------------------------------------------------- */
    public Stroke getStroke() {
        // Created on first access, so callers never get null.
        if (stroke == null) {
            stroke = new Stroke();
        }
        return stroke;
    }

    /* -------------------------------------------------- */
    /* Parcelable Implementation */
    /* -------------------------------------------------- */
    @Override
    public int describeContents() {
        return 0;
    }

    private Step(Parcel in) {
        id = in.readInt();
        // -1 stands for a null type; any other value is an ordinal, so reordering Kind changes
        // what stored parcels mean.
        final int c = in.readInt();
        if (c != -1) {
            type = Kind.values()[c];
        }
        // deleted is not in the parcel, so a restored step has it false.
        committed = in.readInt() == 1;
        stroke = in.readParcelable(Stroke.class.getClassLoader());
        bounds = in.readParcelable(ElementBounds.class.getClassLoader());

        final String toolString = in.readString();
        // "null" is the marker written for a missing tool; any other string is taken as the tool's
        // class name.
        if (!toolString.equals("null")) {
            try {
                final Class clazz = Class.forName(toolString);
                tool = in.readParcelable(clazz.getClassLoader());
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static final Creator<Step> CREATOR = new Creator<Step>() {
        public Step createFromParcel(Parcel in) {
            return new Step(in);
        }

        public Step[] newArray(int size) {
            return new Step[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type != null ? type.ordinal() : -1);
        dest.writeInt(committed ? 1 : 0);
        dest.writeParcelable(stroke, flags);
        dest.writeParcelable(bounds, flags);

        // The class name goes first so the reader can load that class and use its loader for the
        // parcelable.
        if (tool != null) {
            dest.writeString(tool.getClass().getName());
            dest.writeParcelable(tool, flags);
        } else {
            dest.writeString("null");
        }
    }
}
