package com.rentevio.smartclass.teacher;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.rentevio.remote.BaseActivity;
import com.rentevio.skyworthled.teacher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The class roster: the session's students, online and offline, with their photos. A long press
 * starts selecting several; back ends selecting. A click reviews that student, the review button
 * the selected ones; a review sent ends selecting.
 */
public class ReviewActivity extends BaseActivity implements StudentSelectionListener, com.avast.android.dialogs.iface.IPositiveButtonDialogListener {
    private StudentAdapter adapter;
    private View reviewButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        RecyclerView list = (RecyclerView) findViewById(R.id.students);
        list.setLayoutManager(new GridLayoutManager(this, 4));
        // The adapter keeps its own list: the session's list is only copied into it.
        adapter = new StudentAdapter(this, new ArrayList<Student>());
        list.setAdapter(adapter);
        adapter.setClickListener(new StudentAdapter.OnStudentClickListener() {
            @Override
            public void onStudentClick(View clickedView, Student student) {
                review(new Student[]{student});
            }
        });
        reviewButton = findViewById(R.id.reviewSelected);
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Student> selection = adapter.getSelectedStudents();
                review(selection.toArray(new Student[selection.size()]));
            }
        });
        adapter.setSelectionListener(new StudentAdapter.SelectionListener() {
            @Override
            public void onSelectModeEntered() {
                reviewButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSelectModeExited() {
                reviewButton.setVisibility(View.GONE);
            }

            @Override
            public void onSelectionChanged(List<Student> selection) {
                reviewButton.setEnabled(!selection.isEmpty());
            }
        });
        TeacherSession session = App.getSession();
        if (session != null) {
            session.addListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        TeacherSession session = App.getSession();
        if (session != null) {
            session.removeListener(this);
        }
        super.onDestroy();
    }

    private void review(Student[] students) {
        ReviewDialog.newBuilder(this, getSupportFragmentManager()).setStudents(students).show();
    }

    /**
     * The review dialog tells its positive listeners when a review was sent.
     */
    @Override
    public void onPositiveButtonClicked(int requestCode) {
        adapter.setSelectMode(false);
    }

    @Override
    public void onBackPressed() {
        if (!adapter.setSelectMode(false)) {
            super.onBackPressed();
        }
    }

    @Override
    public void onStudentsChanged(TeacherSession session, List<Student> students) {
        adapter.setStudents(students);
    }

    @Override
    public void onStudentOnline(TeacherSession session, Student student) {
        adapter.addStudent(student);
    }

    @Override
    public void onStudentOffline(TeacherSession session, Student student) {
        adapter.replaceStudent(student);
    }

    @Override
    public void onStudentUpdated(TeacherSession session, Student student) {
        adapter.replaceStudent(student);
    }
}
