package com.rentevio.smartclass.teacher.feature;

import android.content.Context;

import com.evtavia.ServiceHost;
import com.evtavia.core.message.Message2;
import com.rentevio.smartclass.msg.MsgSwitchButton;
import com.rentevio.smartclass.msg.MsgSwitchButtonState;
import com.rentevio.smartclass.teacher.TeacherSession;

/**
 * The class tools the floating toolbar switches on and off for all students. A switch asks the
 * hub (MsgSwitchButton); each button shows the state the hub sends back (MsgSwitchButtonState).
 */
public class ButtonController implements Feature {
    public enum ButtonType {
        ButtonTest, ButtonRace, ButtonRandom, ButtonDesktopLive, ButtonLock
    }

    /**
     * Told when a button's state changes, so that the toolbar shows it.
     */
    public interface ButtonCallback {
        void refreshButtons();
    }

    private final ButtonCallback callback;
    /**
     * The state the hub sent last: null, every button off, until it sends one and after the class.
     */
    private volatile MsgSwitchButtonState state;

    public ButtonController(ButtonCallback callback) {
        this.callback = callback;
    }

    public boolean isActive(ButtonType type) {
        final MsgSwitchButtonState state = this.state;
        if (state == null) {
            return false;
        }
        switch (type) {
            case ButtonTest:
                return state.taskTestActivated;
            case ButtonRace:
                return state.taskRaceActivated;
            case ButtonRandom:
                return state.taskRandomActivated;
            case ButtonDesktopLive:
                return state.taskDesktopLiveActivated;
            default:
                return state.taskLockAllActivated;
        }
    }

    public void activate(TeacherSession session, ButtonType type) {
        session.send(null, new MsgSwitchButton(MsgSwitchButton.ACTION_REQ_OPEN, taskOf(type)));
    }

    public void deactivate(TeacherSession session, ButtonType type) {
        session.send(null, new MsgSwitchButton(MsgSwitchButton.ACTION_REQ_CLOSE, taskOf(type)));
    }

    private static int taskOf(ButtonType type) {
        switch (type) {
            case ButtonTest:
                return MsgSwitchButton.TASK_TEST;
            case ButtonRace:
                return MsgSwitchButton.TASK_RACE;
            case ButtonRandom:
                return MsgSwitchButton.TASK_RANDOM;
            case ButtonDesktopLive:
                return MsgSwitchButton.TASK_DESKTOP_LIVE;
            default:
                return MsgSwitchButton.TASK_LOCK_ALL;
        }
    }

    @Override
    public void register(Context context) {
    }

    @Override
    public void unregister(Context context) {
        state = null;
    }

    /**
     * Runs on the link's reading thread; the toolbar is refreshed on the main thread.
     */
    @Override
    public boolean intercept(ServiceHost host, String remoteAddress, Message2 message) {
        if (message instanceof MsgSwitchButtonState) {
            state = (MsgSwitchButtonState) message;
            host.post(new Runnable() {
                @Override
                public void run() {
                    callback.refreshButtons();
                }
            });
            return true;
        }
        return false;
    }
}
