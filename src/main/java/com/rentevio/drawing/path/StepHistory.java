/*
 * Keeps the ordered list of steps with a cursor index into it, and undo and redo just move the
 * cursor. New steps go through addStepAt or append, which drop every step after the cursor before
 * adding, so redo history is lost once something new is drawn. baseline counts layers: an
 * automatic step takes the next one, and a Clear step resets the count to 0. pendingSteps returns
 * the steps from the last Clear up to the cursor, which is the part to redraw.
 */
package com.rentevio.drawing.path;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * 修改历史记录
 */
public class StepHistory implements Parcelable {

    /**
     * Uptime when the history was made; the parcel keeps it.
     */
    private final long timestamp;
    private List<Step> steps;
    /**
     * -1 means the list is empty and there is no current step.
     */
    private int index = -1;
    /**
     * Highest baseline handed out since the last Clear step.
     */
    private int baseline;

    public StepHistory() {
        timestamp = SystemClock.uptimeMillis();
    }

    private void removeRange(int startIndex, int endIndex) {
        // Clearing the subList view removes that range from the backing list: start inclusive, end
        // exclusive.
        getSteps().subList(startIndex, endIndex).clear();
    }

    private StepHistory setBaseline(int value) {
        baseline = value;
        return this;
    }

    private StepHistory setIndex(int value) {
        index = value;
        return this;
    }

    /** 添加一个新的步骤, baseline 为 -1 */
    public Step addStep() {
        return addStepAt(-1);
    }

    /** 创建一个新的步骤并添加 */
    public Step addStepAt(int baseline) {
        // One past the last step's id, or 0 when the list is empty.
        final int id = getSteps().size() > 0 ? getSteps().get(getSteps().size() - 1).getId() + 1 : 0;
        // -1 asks for the next layer: with baseline 3 the step gets 4 and the counter becomes 4.
        // An explicit value, such as prepend's 0, is used as given, and the counter only goes up
        // if that value is higher.
        if (baseline == -1) {
            baseline = setBaseline(getBaseline() + 1).getBaseline();
        } else {
            setBaseline(Math.max(baseline, getBaseline()));
        }
        final Step step = new Step(id, baseline);
        append(step);
        return step;
    }

    /** 追加步骤, 当前位置之后的步骤会被丢弃 */
    public void append(Step step) {
        final int index = getIndex();
        final int lastIndex = getSteps().size() - 1;
        // For example, with five steps and index 2, steps 3 and 4 are dropped and the new step
        // lands at index 3.
        if (index != lastIndex) {
            removeRange(getIndex() + 1, getSteps().size());
        }
        setIndex(getIndex() + 1);
        getSteps().add(step);
        if (step.isClear()) {
            // After a Clear, the next automatic step gets baseline 1.
            setBaseline(0);
        }
    }

    /** 添加一个新的步骤, baseline 为 0 */
    public Step prepend() {
        return addStepAt(0);
    }

    /** 舍弃正在进行的图形 */
    public void discardCurrent() {
        // Only an uncommitted step is removed from the list; a committed one is left in place.
        if (!currentStep().isCommitted()) {
            currentStep().setDeleted(true);
            getSteps().remove(currentStep());
            setIndex(getIndex() - 1);
        }
    }

    /** 获取当前的步骤 */
    public Step currentStep() {
        // Returns null for index -1 or an index past the end, so callers must handle that case.
        if (getSteps().size() <= getIndex() || getIndex() < 0) {
            return null;
        }
        return getSteps().get(getIndex());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /* -------------------------------------------------- */
    /* 待处理步骤, 指的是从最近一次 Clear 的位置到当前位置的步骤 */
    /* -------------------------------------------------- */
    public List<Step> pendingSteps() {
        /* 待重放的脚步, 从最后一个 Clear 操作到现在的模拟步骤 */
        int lastClear = -1;
        // Scans only up to the cursor; steps after it can be redone and are not drawn.
        for (int i = 0; i <= getIndex(); i++) {
            final Step step = getSteps().get(i);
            if (step.isClear()) {
                lastClear = i;
            }
        }

        /* 要重绘的区间, 最近一次的 Clear 到 Step 索引的当前位置 */
        final boolean noNeedToDraw = lastClear == getIndex();
        if (noNeedToDraw) {
            return new ArrayList<Step>();
        } else {
            // The result is a view backed by steps; a structural change to the list, such as
            // append, makes the view throw ConcurrentModificationException when used.
            return getSteps().subList(lastClear + 1, getIndex() + 1);
        }
    }

    public boolean canUndo() {
        // Undo never moves the cursor below 0, so the first step always stays current.
        return getIndex() > 0;
    }

    public boolean canRedo() {
        return getIndex() < getSteps().size() - 1;
    }

    /**
     * 撤销一步
     */
    public boolean undo() {
        if (canUndo()) {
            // An uncommitted current step is removed outright and cannot be redone; a committed one
            // only moves the index back.
            final boolean added = currentStep().isCommitted();
            if (!added) {
                discardCurrent();
            } else {
                setIndex(getIndex() - 1);
            }
            return true;
        }
        return false;
    }

    /**
     * 重做一步
     */
    public boolean redo() {
        if (canRedo()) {
            // Only moves the cursor; the steps ahead stay in the list until the next append.
            setIndex(getIndex() + 1);
            return true;
        }
        return false;
    }

    /* -------------------------------------------------- */
    /* Getters */
    /* -------------------------------------------------- */
    public List<Step> getSteps() {
        // Created lazily; the Parcel constructor relies on this, because steps has no initialiser.
        if (steps == null) {
            steps = new ArrayList<Step>();
        }
        return steps;
    }

    public int getBaseline() {
        return baseline;
    }

    public int getIndex() {
        return index;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /* -------------------------------------------------- */
    /* Parcelable Implementation */
    /* -------------------------------------------------- */
    private StepHistory(Parcel in) {
        // Read order matches writeToParcel: the count, the steps, then index, baseline and
        // timestamp.
        List<Step> steps = getSteps();
        final int c = in.readInt();
        for (int i = 0; i < c; i++)
            steps.add(in.readParcelable(Step.class.getClassLoader()));
        index = in.readInt();
        baseline = in.readInt();
        timestamp = in.readLong();
    }

    public static final Creator<StepHistory> CREATOR = new Creator<StepHistory>() {
        public StepHistory createFromParcel(Parcel in) {
            return new StepHistory(in);
        }

        public StepHistory[] newArray(int size) {
            return new StepHistory[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        List<Step> steps = getSteps();
        dest.writeInt(steps.size());
        for (Step step : steps)
            dest.writeParcelable(step, flags);
        dest.writeInt(index);
        dest.writeInt(baseline);
        dest.writeLong(timestamp);
    }

}
