package com.rentevio.smartclass.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.rentevio.Loopback;
import com.rentevio.remote.FindServerActivity;
import com.rentevio.remote.MainFragment;
import com.rentevio.remote.RemoteController;
import com.rentevio.skyworthled.teacher.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import classroom.ClassroomServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startsOnTheHomeScreenWhoseButtonFindsAServer() throws Exception {
        Loopback.bindableRemoteService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View findServer = activity.findViewById(R.id.findServer);
        assertTrue(findServer.isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.microCourse).getVisibility());
        assertTrue(activity.findViewById(R.id.copyright).isShown());

        findServer.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FindServerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void showsTheRemoteWhileAServerIsConnectedAndTheHomeScreenOtherwise() throws Exception {
        final ClassroomServer server = Loopback.startServer(folder.getRoot());
        final RemoteController controller = (RemoteController) Loopback.bindableRemoteService();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        controller.setServerName(Loopback.SERVER);
        assertTrue(Loopback.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment, 5000));

        server.stop();
        assertTrue(Loopback.waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DefaultFragment, 5000));
        controller.release();
    }
}
