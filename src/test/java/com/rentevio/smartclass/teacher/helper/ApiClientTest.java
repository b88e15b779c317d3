package com.rentevio.smartclass.teacher.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.rentevio.Loopback;
import com.rentevio.remote.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * Stores the session as the log-in leaves it and lets ApiClient read it anew.
     */
    public static void useSession(String json) throws Exception {
        AppState.getPreferences().edit().putString("smartclass_session", json).commit();
        final Field instance = ApiClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void readsBackTheSessionStoredInPreferences() throws Exception {
        useSession("{\"alias\":\"Ms Lee\",\"userID\":\"u7\",\"classID\":\"c3\",\"schoolName\":\"North\",\"accessToken\":\"tok\"}");
        final ApiClient client = ApiClient.getInstance();
        assertEquals("Ms Lee", client.getAlias());
        assertEquals("u7", client.getUserId());
        assertEquals("c3", client.getClassId());
        assertEquals("North", client.getSchoolName());
        assertEquals("tok", client.getAccessToken());
    }

    @Test
    public void theServerIsReachedOverTlsUnlessASettingNamesAnother() {
        assertTrue(ApiClient.getBaseUrl().startsWith("https://"));
    }

    @Test
    public void answersOnTheMainThreadWithTheBodyOrWithNoMessage() throws Exception {
        useSession("{}");
        final MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("pong"));
        server.start();
        final String[] answers = new String[2];
        final ApiClient.ApiCallback callback = new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(Call call, String body) {
                answers[0] = (Looper.myLooper() == Looper.getMainLooper()) + " " + body;
            }

            @Override
            public void onFailure(Call call, String msg) {
                answers[1] = (Looper.myLooper() == Looper.getMainLooper()) + " " + msg;
            }
        };
        ApiClient.getInstance().enqueue(new Request.Builder().url(server.url("/ping")).build(), callback);
        assertTrue(Loopback.waitFor(() -> answers[0] != null, 5000));
        assertEquals("true pong", answers[0]);

        final Request unanswered = new Request.Builder().url(server.url("/ping")).build();
        server.shutdown();
        ApiClient.getInstance().enqueue(unanswered, callback);
        assertTrue(Loopback.waitFor(() -> answers[1] != null, 5000));
        assertEquals("true null", answers[1]);
    }
}
