package com.rentevio.smartclass.teacher;

import java.util.List;

/**
 * Reports student changes for a session; changed delivers the whole list.
 */
interface StudentSelectionListener {
    void onStudentOnline(TeacherSession session, Student student);

    void onStudentOffline(TeacherSession session, Student student);

    void onStudentUpdated(TeacherSession session, Student student);

    void onStudentsChanged(TeacherSession session, List<Student> students);
}
