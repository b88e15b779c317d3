/*
 * Gives the teacher app one shared HTTP client that keeps cookies per host, exposes the signed-in
 * session fields and delivers request results on the handler from AppState. getInstance lazily
 * builds the single instance, whose constructor reads the stored session and wires the cookie jar
 * into the OkHttpClient. enqueue sends a request on OkHttp's threads, reads the whole body there,
 * then posts either callback to mainHandler. The session map is parsed once in the constructor and
 * the getters never reread preferences.
 */
package com.rentevio.smartclass.teacher.helper;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.rentevio.remote.AppState;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ApiClient {

    /**
     * onSuccess fires for any HTTP response, error statuses included, because onResponse never
     * checks the status code. onFailure fires only on an IOException.
     */
    public interface ApiCallback {

        void onSuccess(Call call, String body);

        void onFailure(Call call, String msg);
    }

    private static ApiClient instance;
    private final SessionStore sessionStore;
    private final CookieStore cookieJar;
    private final OkHttpClient httpClient;
    /**
     * Every ApiCallback call is posted through this handler rather than run on OkHttp's worker
     * thread.
     */
    final Handler mainHandler = AppState.getHandler();

    private ApiClient() {
        sessionStore = new SessionStore(AppState.getPreferences());
        cookieJar = new CookieStore();
        // Cookies set by one response are sent with later requests to the same host because this
        // jar is attached.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .cookieJar(cookieJar)
                .build();
    }

    /**
     * The lock is taken only while no instance exists yet, so later calls return the stored
     * instance without synchronizing.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps cookies in memory only, keyed by host name alone. Path, expiry and secure flags are
     * not checked when cookies are loaded.
     */
    private static class CookieStore implements CookieJar {

        private final HashMap<String, List<Cookie>> cookies = new HashMap<>();

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            Log.e(url.toString(), "Set-Cookie");
            if (cookies != null) {
                Log.e("-->", cookies.size() + " cookies");
            }
            // Each save replaces the whole list for that host rather than merging. If one response
            // sets two cookies and a later one sets one, only that one is sent afterwards.
            this.cookies.put(url.host(), cookies);
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> cookies = this.cookies.get(url.host());
            if (cookies != null) {
                return cookies;
            }
            // A host with nothing stored gets a new empty list, so OkHttp never receives null.
            return new ArrayList<Cookie>();
        }
    }

    private static class SessionStore {

        private final SharedPreferences prefs;
        private final HashMap<String, String> sessionCache;

        SessionStore(SharedPreferences prefs) {
            this.prefs = prefs;
            // The stored value is a JSON object of string pairs read into a map. With no stored
            // value the map stays empty and every getter returns null.
            final String session = prefs.getString("smartclass_session", null);
            if (session != null) {
                Type type = (new com.google.gson.reflect.TypeToken<HashMap<String, String>>() { }).getType();
                sessionCache = new com.google.gson.Gson().fromJson(session, type);
            } else {
                sessionCache = new HashMap<>();
            }
        }

        String get(String key) {
            return sessionCache.get(key);
        }
    }

    /**
     * The "api_base_url" setting points the app at another server.
     */
    public static String getBaseUrl() {
        // The default server is used until the preference is written.
        return AppState.getPreferences().getString("api_base_url", "https://api.classroom.example");
    }

    /**
     * Like the other getters, this returns null when the key is absent from the stored session.
     */
    public String getAlias() {
        return sessionStore.get("alias");
    }

    public String getPhoto() {
        return sessionStore.get("photo");
    }

    public String getUserId() {
        return sessionStore.get("userID");
    }

    public String getClassId() {
        return sessionStore.get("classID");
    }

    public String getClassName() {
        return sessionStore.get("className");
    }

    public String getSchoolId() {
        return sessionStore.get("schoolID");
    }

    public String getSchoolName() {
        return sessionStore.get("schoolName");
    }

    public String getAccessToken() {
        return sessionStore.get("accessToken");
    }

    /**
     * Both callbacks come on the main thread; a failure passes no message.
     */
    public Call enqueue(Request request, final ApiCallback callback) {
        // The Call is returned so the caller can cancel it, and it is passed back to both
        // callbacks.
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // The exception is only printed; callers learn of the failure solely through
                // onFailure with a null message.
                e.printStackTrace();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailure(call, null);
                        }
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                // The body is read into a String here on the background thread, so the main-thread
                // callback never touches the stream; string() also closes the body.
                ResponseBody rb = response.body();
                final String body;
                if (rb != null) {
                    body = rb.string();
                } else {
                    // A response with no body yields an empty string, so onSuccess never receives
                    // null.
                    body = "";
                }
                Log.i("response", body);

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onSuccess(call, body);
                        }
                    }
                });
            }
        });
        return call;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }
}
