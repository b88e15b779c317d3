package com.rentevio.smartclass.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.rentevio.remote.FindServerActivity;
import com.rentevio.skyworthled.teacher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheHomeScreenWhoseButtonFindsAServer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View findServer = activity.findViewById(R.id.findServer);
        assertTrue(findServer.isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.microCourse).getVisibility());
        assertTrue(activity.findViewById(R.id.copyright).isShown());

        findServer.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FindServerActivity.class.getName(), next.getComponent().getClassName());
    }
}
