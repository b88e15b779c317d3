package com.rentevio.smartclass.teacher.feature;

import android.content.Context;

import com.evtavia.ServiceHost;
import com.evtavia.core.message.Message2;
import com.rentevio.smartclass.teacher.TeacherSession;

/**
 * The class tools the floating toolbar switches on and off for all students. Switching them and
 * the state the hub sends back belong to the class tools; until they are written, every button
 * stays off.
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

    public ButtonController(ButtonCallback callback) {
        this.callback = callback;
    }

    public boolean isActive(ButtonType type) {
        return false;
    }

    public void activate(TeacherSession session, ButtonType type) {
    }

    public void deactivate(TeacherSession session, ButtonType type) {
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
