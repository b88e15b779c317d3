package com.rentevio.smartclass.teacher.helper;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.rentevio.smartclass.teacher.App;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public final class ApiClient {

    public interface ApiCallback {

        void onSuccess(Call call, String body);

        void onFailure(Call call, String msg);
    }

    private static ApiClient instance;
    private final SessionStore sessionStore;
    private final CookieStore cookieJar;
    private final OkHttpClient httpClient;
    final Handler mainHandler = App.getMainHandler();

    private ApiClient() {
        sessionStore = new SessionStore(App.getPreferences());
        cookieJar = new CookieStore();
        httpClient = new OkHttpClient.Builder()
                .a(10, TimeUnit.SECONDS)
                .b(15, TimeUnit.SECONDS)
                .cookieJar(cookieJar)
                .build();
    }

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

    private static class CookieStore implements CookieJar {

        private final HashMap<String, List<Cookie>> cookies = new HashMap<>();

        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            Log.e(url.toString(), "Set-Cookie");
            if (cookies != null) {
                Log.e("-->", cookies.size() + " cookies");
            }
            this.cookies.put(url.f(), cookies);
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> cookies = this.cookies.get(url.f());
            if (cookies != null) {
                return cookies;
            }
            return new ArrayList<Cookie>();
        }
    }

    private static class SessionStore {

        private final SharedPreferences prefs;
        private final HashMap<String, String> sessionCache;

        @SuppressWarnings("unchecked")
        SessionStore(SharedPreferences prefs) {
            this.prefs = prefs;
            final String session = prefs.getString("smartclass_session", null);
            if (session != null) {
                Type type = (new com.a.a.c.a<HashMap<String, String>>() { }).b();
                sessionCache = (HashMap<String, String>) new com.a.a.e().a(session, type);
            } else {
                sessionCache = new HashMap<>();
            }
        }

        String get(String key) {
            return sessionCache.get(key);
        }
    }

    public static String getBaseUrl() {
        return "http://api.classroom.example";
    }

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

    public OkHttpClient getHttpClient() {
        return httpClient;
    }
}
