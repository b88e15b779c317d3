/*
 * Relays soft-keyboard typing to the remote side as messages. Inserted text goes out as
 * MsgInputText, removed characters as one backspace key event each, and the delete and enter keys
 * as single key events. The keyboard is requested shortly after the fragment becomes visible. On
 * hiding, any pending request is cancelled, the keyboard is closed, and the parent fragment, or
 * else the activity, is told through FinishListener.
 */
package com.rentevio.remote;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.rentevio.ik.msg.MsgInputText;
import com.rentevio.ik.msg.MsgKeyEventEx;

/**
 * 我们使用一个空的EditText来获取输入法的输入内容
 */
public class InputMethodFragment extends BaseFragment implements TextWatcher, View.OnKeyListener {
    private InputMethodManager inputMethodManager;
    private EditText editText;

    private void showKeyboardDelayed() {
        AppState.getHandler().postDelayed(showKeyboardTask, 500);
    }

    /**
     * Removing the pending task first keeps a delayed show from reopening the keyboard after the
     * fragment was hidden.
     */
    private void hideKeyboard() {
        AppState.getHandler().removeCallbacks(showKeyboardTask);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    private void sendBackspace() {
        MsgKeyEventEx msg = new MsgKeyEventEx(8);
        sendMessage(msg);
    }

    private void sendEnter() {
        MsgKeyEventEx msg = new MsgKeyEventEx(13);
        sendMessage(msg);
    }

    /**
     * The parent fragment takes precedence over the activity, and the boolean that onInputFinished
     * returns is ignored.
     */
    private void notifyFinished() {
        final android.support.v4.app.FragmentActivity activity = getActivity();
        final android.support.v4.app.Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof FinishListener) {
            ((FinishListener) parentFragment).onInputFinished();
        } else if (activity != null && activity instanceof FinishListener) {
            ((FinishListener) activity).onInputFinished();
        }
    }

    private void sendText(String text) {
        MsgInputText msg = new MsgInputText(text);
        sendMessage(msg);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.rentevio__fragment_inputmethod, container, false);
        this.inputMethodManager = (InputMethodManager) inflater.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.editText = (EditText) view.findViewById(R.id.editText);
        this.editText.addTextChangedListener(this);
        this.editText.setOnKeyListener(this);
        this.editText.requestFocus();
        return view;
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        if (visible) {
            showKeyboardDelayed();
        } else {
            hideKeyboard();
            notifyFinished();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.editText.removeTextChangedListener(this);
    }

    /**
     * Both key actions are consumed, but messages go out only on ACTION_UP, so one press sends one
     * event. The watcher is detached while the field is cleared, so clearing it does not also
     * produce backspaces.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        int action = event.getAction();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                if (KeyEvent.ACTION_UP == action) {
                    Log.i("inputmethod", "退格");
                    editText.removeTextChangedListener(this);
                    editText.setText("");
                    editText.addTextChangedListener(this);
                    sendBackspace();
                }
                return true;
            case KeyEvent.KEYCODE_ENTER:
                if (KeyEvent.ACTION_UP == action) {
                    Log.i("inputmethod", "回车");
                    editText.removeTextChangedListener(this);
                    editText.setText("");
                    editText.addTextChangedListener(this);
                    sendEnter();
                }
                return true;
        }
        return false;
    }

    /**
     * Here, before characters at start were replaced by count new ones. An IME turning "ab" into
     * "abc" reports start 0, before 2 and count 3, which sends two backspaces and then "abc".
     * Typing one plain letter gives before 0 and count 1.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (before > 0) {
            while (before-- > 0) {
                Log.i("inputmethod", "退格");
                sendBackspace();
            }
        }
        if (count > 0) {
            String text = s.subSequence(start, start + count).toString();
            sendText(text);
            Log.i("inputmethod", text);
        }
    }

    /**
     * Implemented by the parent fragment or activity that wants to know when input ends.
     */
    public interface FinishListener {
        boolean onInputFinished();
    }

    /**
     * Posted on AppState's handler. It uses the manager and field set in onCreateView, so it must
     * not run before the view exists.
     */
    private Runnable showKeyboardTask = new Runnable() {

        @Override
        public void run() {
            inputMethodManager.showSoftInput(editText, 0);
        }
    };
}
