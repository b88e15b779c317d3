package com.rentevio.remote;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rentevio.ik.msg.MsgKeyEvent;

/**
 * The keys of the big screen, in the control panel popup. Each key's tag is the key code it
 * sends; the computer's keys are hidden for an Android host. The keyboard key opens the input
 * method through the listener.
 */
public class ControlPanelFragment extends BaseFragment implements View.OnClickListener {

    public interface Listener {
        boolean onShowInputMethod();

        boolean onDismissControlPanel();

        void onInputOpened();

        void onInputClosed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.rentevio__fragment_control_panel, container, false);
        bindKeys(view);
        final RemoteController rc = AppState.getRemoteService();
        view.findViewById(R.id.computerKeys).setVisibility(rc != null && rc.isAndroidHost() ? View.GONE : View.VISIBLE);
        return removedWithPopup(view);
    }

    private void bindKeys(View view) {
        if (view.getTag() != null || view.getId() == R.id.keyboard || view.getId() == R.id.close) {
            view.setOnClickListener(this);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) bindKeys(((ViewGroup) view).getChildAt(i));
        }
    }

    @Override
    public void onClick(View v) {
        final Listener listener = findListener(Listener.class);
        if (v.getId() == R.id.keyboard) {
            if (listener != null && listener.onShowInputMethod()) listener.onInputOpened();
        } else if (v.getId() == R.id.close) {
            if (listener != null) listener.onDismissControlPanel();
        } else {
            sendMessage(new MsgKeyEvent(Integer.parseInt((String) v.getTag())));
        }
    }
}
