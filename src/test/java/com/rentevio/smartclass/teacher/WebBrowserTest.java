package com.rentevio.smartclass.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.rentevio.Loopback;
import com.rentevio.remote.AppState;
import com.rentevio.smartclass.teacher.helper.ApiClientTest;
import com.rentevio.smartclass.teacher.helper.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {
    private final MockWebServer server = new MockWebServer();
    private String base;
    private WebView webView;

    @Before
    public void open() throws Exception {
        server.start();
        base = server.url("/").toString().replaceAll("/$", "");
        AppState.getPreferences().edit().putString("api_base_url", base).commit();
        ApiClientTest.useSession("{\"accessToken\":\"tok\"}");
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebBrowser.class)
                .setData(Uri.parse(base + "/resources")).putExtra("page_title", "Resources");
        final WebBrowser browser = Robolectric.buildActivity(WebBrowser.class, intent).setup().get();
        webView = findWebView(browser.getWindow().getDecorView());
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * What the page calls as ITSJS.openWindow(json).
     */
    private void openWindow(String sourceId, String type, String title, String extension) throws Exception {
        final Object bridge = shadowOf(webView).getJavascriptInterface("ITSJS");
        final Method openWindow = bridge.getClass().getMethod("openWindow", String.class);
        openWindow.setAccessible(true);
        openWindow.invoke(bridge, "{\"model\":\"res\",\"item\":{\"sourceId\":\"" + sourceId + "\",\"archiveSource\":\"s\",\"type\":\""
                + type + "\",\"title\":\"" + title + "\",\"fileExtension\":\"" + extension + "\"}}");
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void aDocumentFromThePageDownloadsIntoItsFolderAndOpens() throws Exception {
        assertEquals(base + "/resources", shadowOf(webView).getLastLoadedUrl());
        server.enqueue(new MockResponse().setBody("lesson notes"));
        openWindow("7", "DOC", "Lesson", "pdf");
        final Intent[] opened = new Intent[1];
        assertTrue(Loopback.waitFor(() -> (opened[0] = nextStarted()) != null, 5000));

        assertEquals("/api/v1/archive/download/7/s?access_token=tok", server.takeRequest().getPath());
        final File file = new File(FileUtils.downloadDir, "Lesson.pdf");
        assertEquals("lesson notes", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("application/pdf", opened[0].getType());
        assertEquals("com.rentevio.skyworthled.teacher.fileprovider", opened[0].getData().getAuthority());
        assertTrue(opened[0].getData().getPath().endsWith("/Download/Lesson.pdf"));
    }

    @Test
    public void anImageFromThePageOpensInANewBrowserPage() throws Exception {
        openWindow("8", "IMAGE", "Map", "png");
        shadowOf(Looper.getMainLooper()).idle();
        final Intent next = nextStarted();
        assertEquals(WebBrowser.class.getName(), next.getComponent().getClassName());
        assertEquals(base + "/api/v1/archive/download/8/s?access_token=tok", next.getDataString());
        assertEquals("Map", next.getStringExtra("page_title"));
    }
}
