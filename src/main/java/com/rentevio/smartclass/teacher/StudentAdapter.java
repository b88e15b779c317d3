/*
 * Backs a RecyclerView with a list of students that the caller passes in and the adapter then
 * edits in place, showing each row as an avatar, a name and a checkbox. Each bound row stores its
 * position as the view tag, and onClick and onLongClick read it back to find the student. A long
 * press enters select mode and selects that row; in select mode taps toggle selection, otherwise
 * they go to the click listener. SelectionListener hears of mode changes and of every change to
 * the selection.
 */
package com.rentevio.smartclass.teacher;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.rentevio.common.image.MaskTransformation;
import com.rentevio.skyworthled.teacher.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class StudentAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    interface OnStudentClickListener {
        void onStudentClick(View clickedView, Student student);
    }

    static class StudentViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView nameView;
        CheckBox checkBox;

        StudentViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            nameView = (TextView) itemView.findViewById(R.id.name);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
        }
    }

    private OnStudentClickListener clickListener;
    /**
     * Assigned directly in the constructor, so edits made here show in the caller's list and the
     * reverse.
     */
    private final List<Student> students;
    /**
     * Mirrors the checked flags of students. onClick, onLongClick, setSelectMode and
     * replaceStudent keep the two in step.
     */
    private final List<Student> selectedStudents;
    private boolean selectMode;
    /**
     * Held weakly so the adapter does not keep a finished activity or a detached RecyclerView
     * alive.
     */
    private WeakReference<Activity> activityRef;
    private WeakReference<RecyclerView> recyclerRef;
    private SelectionListener selectionListener;

    StudentAdapter(Activity activity, List<Student> students) {
        activityRef = new WeakReference<>(activity);
        this.students = students;
        selectedStudents = new ArrayList<>();
    }

    private RecyclerView getRecyclerView() {
        if (recyclerRef != null) {
            return recyclerRef.get();
        }
        return null;
    }

    public StudentViewHolder createHolder(ViewGroup parent, int viewType) {
        // Inflated without a parent; the adapter itself handles click and long click on every row.
        View itemView = View.inflate(parent.getContext(), R.layout.student_item, null);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        return new StudentViewHolder(itemView);
    }

    void addStudent(Student student) {
        // A student whose key is already listed replaces that entry in place; only new keys are
        // appended at the end.
        if (!replaceStudent(student)) {
            students.add(student);
            notifyItemInserted(students.size() - 1);
        }
    }

    void setClickListener(OnStudentClickListener clickListener) {
        this.clickListener = clickListener;
    }

    void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void bindStudent(StudentViewHolder holder, int position) {
        Student student = students.get(position);
        // The position is rewritten on every bind and is the only link from a row view back to its
        // student.
        holder.itemView.setTag(position);
        holder.nameView.setText(student.getName());
        holder.checkBox.setChecked(student.checked);
        holder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.INVISIBLE);
        // Avatar loading is skipped once the activity is gone.
        Activity activity = activityRef.get();
        if (activity != null) {
            String iconUrl = student.getPhoto();
            RequestOptions options;
            if (student.online) {
                options = new RequestOptions().dontAnimate()
                        .placeholder(R.mipmap.ic_user_photo_online)
                        .error(R.mipmap.ic_user_photo_online)
                        .transform(new MaskTransformation(holder.icon.getContext(), R.mipmap.ic_user_photo_mask, false));
            } else {
                if (iconUrl != null) {
                    // Offline students get a gray=true query parameter: "a.png" becomes
                    // "a.png?gray=true" and "a.png?s=1" becomes "a.png?s=1&gray=true". A null URL
                    // stays null.
                    iconUrl += iconUrl.contains("?") ? "&gray=true" : "?gray=true";
                }
                options = new RequestOptions().dontAnimate()
                        .placeholder(R.mipmap.ic_user_photo_offline)
                        .error(R.mipmap.ic_user_photo_offline)
                        .transform(new MaskTransformation(holder.icon.getContext(), R.mipmap.ic_user_photo_mask, true));
            }
            Glide.with(activity).load(iconUrl).apply(options).into(holder.icon);
        }
    }

    void setStudents(List<Student> students) {
        // Copies into the list kept since construction instead of swapping the reference.
        this.students.clear();
        this.students.addAll(students);
        notifyDataSetChanged();
    }

    boolean isSelectMode() {
        return selectMode;
    }

    boolean setSelectMode(boolean selectMode) {
        // Returns true only when the mode actually changes; the selection and every checked flag
        // are cleared before the listener is told.
        if (this.selectMode != selectMode) {
            this.selectMode = selectMode;
            selectedStudents.clear();
            // 修改数据项
            for (Student student : students) {
                student.checked = false;
            }
            if (selectionListener != null) {
                if (selectMode) {
                    selectionListener.onSelectModeEntered();
                } else {
                    selectionListener.onSelectModeExited();
                }
            }
            // 修改视图项
            final RecyclerView recyclerView = getRecyclerView();
            // Updates only the rows on screen; other rows take the checkbox state and visibility
            // from bindStudent when next bound. Skipped while the adapter is not attached.
            if (recyclerView != null) {
                int childCount = recyclerView.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = recyclerView.getChildAt(i);
                    CheckBox checkBox = (CheckBox) child.findViewById(R.id.checkbox);
                    checkBox.setChecked(false);
                    checkBox.setVisibility(selectMode ? View.VISIBLE : View.INVISIBLE);
                }
            }
            return true;
        }
        return false;
    }

    List<Student> getSelectedStudents() {
        // Returns the live list, which later taps keep changing.
        return selectedStudents;
    }

    /**
     * 替换掉原有学生列表中指定学生，使用equals方法判断两个对象是否相等
     *
     * @param student 待更新的学生信息
     * @return 原列表中是否包含，即替换是否成功
     */
    boolean replaceStudent(Student student) {
        // Matches by key through Student.equals, so a newer copy of the same student finds its
        // row.
        int idx = students.indexOf(student);
        if (idx >= 0 && idx < students.size()) {
            students.set(idx, student);
            // A selected entry stays selected: the new object takes the old one's place.
            int selected = selectedStudents.indexOf(student);
            // checked comes from the current selection, not from the incoming object.
            student.checked = selected >= 0;
            if (selected >= 0) {
                selectedStudents.set(selected, student);
            }
            notifyItemChanged(idx);
            return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        recyclerRef = new WeakReference<>(recyclerView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStudent((StudentViewHolder) holder, position);
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof Integer) {
            int pos = (int) tag;
            // Ignores tags outside the list, such as a row bound before the list shrank.
            if (pos >= 0 && pos < students.size()) {
                Student student = students.get(pos);
                if (selectMode) {
                    // 切换选择状态
                    if (student.checked) {
                        student.checked = false;
                        selectedStudents.remove(student);
                    } else {
                        student.checked = true;
                        selectedStudents.add(student);
                    }
                    // 通知事件
                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged(selectedStudents);
                    }
                    // 更新视图
                    notifyItemChanged(pos);
                } else {
                    if (clickListener != null) {
                        clickListener.onStudentClick(v, student);
                    }
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerRef = null;
    }

    @Override
    public boolean onLongClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof Integer) {
            int pos = (int) tag;
            if (pos >= 0 && pos < students.size()) {
                Student student = students.get(pos);
                // Fails when select mode is already on, so in select mode a long press is not
                // consumed and the method returns false.
                if (setSelectMode(true)) {
                    // 修改数据项
                    student.checked = true;
                    selectedStudents.add(student);
                    // 通知事件
                    if (selectionListener != null) {
                        selectionListener.onSelectionChanged(selectedStudents);
                    }
                    // 更新视图
                    notifyItemChanged(pos);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 监听选择状态改变
     */
    interface SelectionListener {
        /**
         * 进入多选模式回调
         */
        void onSelectModeEntered();

        /**
         * 退出多选模式回调
         */
        void onSelectModeExited();

        /**
         * 选择项改变事件
         *
         * @param selection 已选择的条目
         */
        void onSelectionChanged(List<Student> selection);
    }
}
