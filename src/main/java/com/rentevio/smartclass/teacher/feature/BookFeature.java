package com.rentevio.smartclass.teacher.feature;

import android.content.Context;
import android.content.Intent;

import com.evtavia.ServiceHost;
import com.evtavia.core.message.Message2;
import com.rentevio.smartclass.msg.MsgHDQAAnswer;
import com.rentevio.smartclass.teacher.QAActivity;
import com.rentevio.smartclass.teacher.TeacherSession;

/**
 * The book the teacher opens from the floating toolbar: the class test screen, with the source its
 * content comes from (the gallery).
 */
public class BookFeature implements Feature {
    /**
     * A student's answer, handed on to the class test screen: extras "id" (the test), "imageUrl"
     * and "keyCodes".
     */
    public static final String ACTION_ANSWER = "com.rentevio.smartclass.QA.answer";

    /**
     * The session's context is not an activity, so the screen starts in a new task.
     */
    public void open(TeacherSession session, QAActivity.Source source) {
        Context context = session.getContext();
        Intent intent = new Intent(context, QAActivity.class);
        intent.putExtra("source", source);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void register(Context context) {
    }

    @Override
    public void unregister(Context context) {
    }

    /**
     * Runs on the link's reading thread; the broadcast reaches the screen on the main thread.
     */
    @Override
    public boolean intercept(ServiceHost host, String remoteAddress, Message2 message) {
        if (message instanceof MsgHDQAAnswer) {
            MsgHDQAAnswer answer = (MsgHDQAAnswer) message;
            Context context = host.getContext();
            context.sendBroadcast(new Intent(ACTION_ANSWER).setPackage(context.getPackageName())
                    .putExtra("id", answer.id).putExtra("imageUrl", answer.imageUrl).putExtra("keyCodes", answer.keyCodes));
            return true;
        }
        return false;
    }
}
