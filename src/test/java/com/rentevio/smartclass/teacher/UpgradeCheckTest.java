package com.rentevio.smartclass.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentevio.Loopback;
import com.rentevio.remote.AppState;
import com.rentevio.smartclass.teacher.helper.ApiClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeCheckTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Starts the app with the upgrade list offering this app at the version code, after another
     * app's newer entry.
     */
    private MainActivity start(int versionCode) throws Exception {
        server.enqueue(new MockResponse().setBody("[{\"appId\":\"com.rentevio.other\",\"versionName\":\"9\",\"versionCode\":900,\"url\":\"x\"},"
                + "{\"appId\":\"com.rentevio.skyworthled.teacher\",\"versionName\":\"2.8\",\"versionCode\":" + versionCode
                + ",\"url\":\"" + server.url("/teacher.apk") + "\"}]"));
        AppState.getPreferences().edit().putString("upgrade_url", server.url("/apps").toString()).commit();
        com.rentevio.Loopback.bindableRemoteService();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("/apps", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        return activity;
    }

    private static DialogFragment dialog(MainActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void aNewerVersionIsOfferedAndOkOpensItsUrl() throws Exception {
        final MainActivity activity = start(276);
        assertTrue(Loopback.waitFor(() -> dialog(activity) != null, 5000));
        final View dialogView = dialog(activity).getView();
        assertTrue(findText(dialogView, "2.8") != null);

        findText(dialogView, activity.getString(android.R.string.ok)).performClick();
        final Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url("/teacher.apk").toString(), view.getDataString());
    }

    @Test
    public void theVersionOfThisBuildIsNotOffered() throws Exception {
        final MainActivity activity = start(275);
        assertTrue(Loopback.waitFor(() -> ApiClient.getInstance().getHttpClient().dispatcher().runningCallsCount() == 0, 5000));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialog(activity));
    }
}
