package com.rentevio.smartclass.teacher;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.rentevio.remote.BaseActivity;
import com.rentevio.skyworthled.teacher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The class roster: the session's students, online and offline, with their photos. A long press
 * starts selecting several; back ends selecting.
 */
public class ReviewActivity extends BaseActivity implements StudentSelectionListener {
    private StudentAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);
        RecyclerView list = (RecyclerView) findViewById(R.id.students);
        list.setLayoutManager(new GridLayoutManager(this, 4));
        // The adapter keeps its own list: the session's list is only copied into it.
        adapter = new StudentAdapter(this, new ArrayList<Student>());
        list.setAdapter(adapter);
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
