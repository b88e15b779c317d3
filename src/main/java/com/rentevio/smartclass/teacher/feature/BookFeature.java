package com.rentevio.smartclass.teacher.feature;

import android.content.Context;

import com.evtavia.ServiceHost;
import com.evtavia.core.message.Message2;
import com.rentevio.smartclass.teacher.QAActivity;
import com.rentevio.smartclass.teacher.TeacherSession;

/**
 * The book the teacher opens from the floating toolbar (from the gallery). Opening it belongs to
 * the class tools; until they are written, it opens nothing.
 */
public class BookFeature implements Feature {

    public void open(TeacherSession session, QAActivity.Source source) {
    }

    @Override
    public void register(Context context) {
    }

    @Override
    public void unregister(Context context) {
    }

    @Override
    public boolean intercept(ServiceHost host, String remoteAddress, Message2 message) {
        return false;
    }
}
