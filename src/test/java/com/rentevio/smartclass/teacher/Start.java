package com.rentevio.smartclass.teacher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rentevio.Loopback;
import com.rentevio.remote.FindServerActivity;
import com.rentevio.remote.MainFragment;
import com.rentevio.remote.RemoteController;
import com.rentevio.skyworthled.teacher.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import classroom.ClassroomServer;

/**
 * Starts the app as its user would, under Robolectric, with the classroom server stand-in on
 * loopback: the home screen, finding the server, and the big screen's remote. Prints the texts
 * each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        final ClassroomServer server = Loopback.startServer(new File("target/ftp"));
        final RemoteController controller = (RemoteController) Loopback.bindableRemoteService();
        Loopback.useLoopbackNetwork();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== The home screen");
        print(main.getWindow().getDecorView());

        main.findViewById(R.id.findServer).performClick();
        final Intent find = shadowOf(main).getNextStartedActivity();
        final Activity finder = Robolectric.buildActivity(FindServerActivity.class, find).setup().get();
        final ListView[] list = new ListView[1];
        Loopback.waitFor(() -> {
            final android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) ((FindServerActivity) finder).getSupportFragmentManager().findFragmentByTag("dialog");
            list[0] = dialog != null && dialog.getDialog() != null ? dialog.getDialog().findViewById(com.rentevio.remote.R.id.listView) : null;
            return list[0] != null && list[0].getAdapter().getCount() > 0;
        }, 10000);
        System.out.println("== Finding the classroom server");
        print(list[0].getRootView());

        list[0].performItemClick(list[0].getChildAt(0), 0, 0);
        Loopback.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment, 5000);
        System.out.println("== The big screen's remote, connected to " + controller.getName());
        print(main.getWindow().getDecorView());
        controller.release();
        server.stop();
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
