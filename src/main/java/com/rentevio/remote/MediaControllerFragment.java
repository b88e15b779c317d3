package com.rentevio.remote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentevio.ik.msg.MsgKeyEvent;
import com.rentevio.ik.msg.MsgMediaRecordState;

/**
 * The big screen's screen recorder (tag "recorder") or its slide show (tag "ppt"), in their
 * popups.
 */
public class MediaControllerFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Implemented by the screen that shows the popups; the commands go to the controller.
     */
    public interface Listener {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.rentevio__fragment_media_controller, container, false);
        final boolean recorder = "recorder".equals(getTag());
        for (int id : new int[]{R.id.record, R.id.pause, R.id.resume, R.id.stop}) {
            view.findViewById(id).setVisibility(recorder ? View.VISIBLE : View.GONE);
            view.findViewById(id).setOnClickListener(this);
        }
        for (int id : new int[]{R.id.previous, R.id.next}) {
            view.findViewById(id).setVisibility(recorder ? View.GONE : View.VISIBLE);
            view.findViewById(id).setOnClickListener(this);
        }
        return removedWithPopup(view);
    }

    @Override
    public void onClick(View v) {
        final RemoteController rc = AppState.getRemoteService();
        if (rc == null) return;
        final int id = v.getId();
        if (id == R.id.record) {
            rc.send(null, new MsgMediaRecordState(MsgMediaRecordState.STATE_STARTED));
        } else if (id == R.id.pause) {
            rc.pause();
        } else if (id == R.id.resume) {
            rc.resume();
        } else if (id == R.id.stop) {
            rc.stop();
        } else if (id == R.id.previous) {
            rc.send(null, new MsgKeyEvent(MsgKeyEvent.KEYCODE_PAGE_UP));
        } else if (id == R.id.next) {
            rc.skip();
        }
    }
}
