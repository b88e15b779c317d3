package com.rentevio.smartclass.teacher;

import java.util.List;

/**
 * Reports student changes for a session; loaded delivers the whole list.
 */
interface StudentSelectionListener {
    void onStudentAdded(TeacherSession session, Student student);

    void onStudentRemoved(TeacherSession session, Student student);

    void onStudentUpdated(TeacherSession session, Student student);

    void onStudentsLoaded(TeacherSession session, List<Student> students);
}
