/*
 * Hosts an AgentWeb web view filling the layout's container and loads the "url" argument, as a
 * page when it starts with "http" and otherwise as inline HTML. Pages can call the Java object
 * registered as "ITSJS": openWindow parses a JSON item and builds an archive download URL from the
 * API base URL, the item's ids and the access token. Then, on the main thread, it opens images,
 * videos and audio in a new browser page, or downloads any other type to FileUtils.downloadDir and
 * opens the file. The fragment forwards resume, pause and destroy to the web view's lifecycle, and
 * its public helpers let the host pass key events, reload or load content.
 */
package com.rentevio.smartclass.teacher;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Keep;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.rentevio.remote.BaseFragment;
import com.rentevio.skyworthled.teacher.R;
import com.rentevio.smartclass.teacher.helper.ApiClient;
import com.rentevio.smartclass.teacher.helper.FileUtils;
import com.download.library.DownloadImpl;
import com.download.library.DownloadListenerAdapter;
import com.download.library.DownloadTask;
import com.download.library.Extra;
import com.download.library.ResourceRequest;
import com.just.agentweb.AgentWeb;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;

import org.json.JSONObject;

/**
 * 网页浏览视图
 */
public class WebBrowserFragment extends BaseFragment {
    /**
     * Stays null until onCreateView builds the view. onResume, onPause and onDestroy use it
     * directly, so they rely on onCreateView having run first. The public helpers below check for
     * null and do nothing instead.
     */
    private AgentWeb agentWeb;

    @Override
    public void onResume() {
        agentWeb.getWebLifeCycle().onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        agentWeb.getWebLifeCycle().onPause();
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_browser, container, false);
        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.container);
        // The web view fills the container. A main-frame load
        // error shows view_error_page, whose R.id.refresh view reloads.
        agentWeb = AgentWeb.with(this)
                .setAgentWebParent(frameLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setMainFrameErrorView(R.layout.view_error_page, R.id.refresh)
                .createAgentWeb()
                .get();
        // Built with the container's context, which the object holds softly; every JS-triggered
        // action checks that the context is still there.
        agentWeb.getJsInterfaceHolder().addJavaObject("ITSJS", new AndroidInterface(frameLayout.getContext()));
        WebSettings webSettings = agentWeb.getAgentWebSettings().getWebSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        Log.i("user-agent", "" + webSettings.getUserAgentString());

        Bundle bundle = getArguments();
        String content = null;
        if (bundle != null) {
            content = bundle.getString("url");
        }
        if (content != null) {
            // Any value beginning with "http", "https" included, is treated as a URL; e.g.
            // "<p>hi</p>" is loaded as HTML data.
            if (content.startsWith("http")) {
                loadUrl(content);
            } else {
                loadHtml(content);
            }
        }
        return view;
    }

    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        // Returns false before the view exists, so the host can fall back to its own key handling.
        return agentWeb != null && agentWeb.handleKeyEvent(keyCode, event);
    }

    public void reload() {
        if (agentWeb != null) {
            agentWeb.getUrlLoader().reload();
        }
    }

    public void loadUrl(String url) {
        if (agentWeb != null) {
            agentWeb.getUrlLoader().loadUrl(url);
        }
    }

    public void loadHtml(String html) {
        if (agentWeb != null) {
            agentWeb.getUrlLoader().loadData(html, "text/html", "UTF -8");
        }
    }

    @Override
    public void onDestroy() {
        agentWeb.getWebLifeCycle().onDestroy();
        super.onDestroy();
    }

    @Keep
    private static class AndroidInterface {
        private static final int MSG_SESSION_EXPIRED = 1001;
        private static final int MSG_SESSION_EXIT = 1002;
        /**
         * Soft reference, so the context may be cleared under memory pressure; each use
         * null-checks it and silently drops the action.
         */
        private final SoftReference<Context> contextRef;
        /**
         * Read once when the interface is built; later changes to ApiClient's base URL or token
         * are not seen by this object.
         */
        private final String baseUrl, token;
        private final Handler deliver = new Handler(Looper.getMainLooper());
        /**
         * The last enqueued document download, kept so the next document request can cancel it
         * first.
         */
        private DownloadTask downloadTask;

        AndroidInterface(Context context) {
            contextRef = new SoftReference<>(context);
            baseUrl = ApiClient.getBaseUrl();
            token = ApiClient.getInstance().getAccessToken();
        }

        /**
         * Cancels by URL through the download library and forgets the task, so at most one
         * document download is tracked.
         */
        private void cancelCurrentTask() {
            if (this.downloadTask != null) {
                String url = downloadTask.getUrl();
                if (url != null) {
                    DownloadImpl.getInstance().cancel(url);
                }
                this.downloadTask = null;
            }
        }

        private Context getContext() {
            return this.contextRef.get();
        }

        /**
         * Images, videos and audio play in a new browser page on their URL.
         */
        private void openVideo(String url, String title, String format) {
            // format is unused for media; only the URL and title reach the new page.
            openBrowser(url, title);
        }

        private void openAudio(String url, String title, String format) {
            openBrowser(url, title);
        }

        private void openImage(String url, String title, String format) {
            openBrowser(url, title);
        }

        private void openBrowser(String url, String title) {
            Context context = getContext();
            if (context != null) {
                WebBrowser.open(context, url, title);
            }
        }

        private void openDocument(String url, String title, String format) {
            cancelCurrentTask();
            Context context = getContext();
            if (context == null) {
                return;
            }
            // The file name is the title plus the extension, taken straight from the page JSON,
            // e.g. "notes" and "pdf" give notes.pdf.
            final String path = title + "." + format;
            File downloadDir = FileUtils.downloadDir;
            // Goes on only if the directory exists or can be created; otherwise the request is
            // dropped without notice.
            if (downloadDir.isDirectory() || downloadDir.mkdirs()) {
                File targetFile = new File(downloadDir, path);
                // A title holding path parts such as "../x" can resolve outside the download
                // directory; such targets are dropped silently.
                if (!isInsideDir(downloadDir, targetFile)) {
                    return;
                }
                ResourceRequest request = DownloadImpl.getInstance()
                        .with(context.getApplicationContext())
                        .target(targetFile)
                        .setUniquePath(false)
                        .setForceDownload(true)
                        .url(url);
                request.enqueue(new DownloadListenerAdapter() {
                    @Override
                    public void onProgress(String url, long downloaded, long length, long speed) {
                        super.onProgress(url, downloaded, length, speed);
                    }

                    @Override
                    public boolean onResult(Throwable throwable, Uri path, String url, Extra extra) {
                        Context innerContext = AndroidInterface.this.getContext();
                        // On failure the error is only printed; on success the file opens if the
                        // context still exists and a path came back.
                        if (throwable != null) {
                            throwable.printStackTrace();
                        } else if (innerContext != null && path != null) {
                            FileUtils.openFile(innerContext, new File(path.getPath()));
                        }
                        return super.onResult(throwable, path, url, extra);
                    }
                });
                // Stored after enqueue so the next openDocument call can cancel it.
                downloadTask = request.getDownloadTask();
            }
        }

        /**
         * Compares canonical paths, which resolves "..", and adds a trailing separator so a
         * sibling such as /data/dl2/a.pdf is not taken as inside /data/dl. An IOException counts
         * as outside.
         */
        private static boolean isInsideDir(File dir, File file) {
            try {
                String base = dir.getCanonicalPath();
                String child = file.getCanonicalPath();
                String prefix = base.endsWith(File.separator) ? base : base + File.separator;
                return child.startsWith(prefix);
            } catch (IOException e) {
                return false;
            }
        }

        private void toast(final String text) {
            // Posted to the main looper because JavaScript interface calls arrive on a background
            // thread, not the UI thread.
            deliver.post(new Runnable() {
                @Override
                public void run() {
                    Context context = getContext();
                    if (context != null) {
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @JavascriptInterface
        public void openWindow(String json) {
            if (json != null) {
                Log.i("---openWindow---", json);
                try {
                    JSONObject payload = new JSONObject(json);
                    // Items whose model is "web" are ignored. Otherwise item must carry sourceId,
                    // archiveSource, type, title and fileExtension; a missing key throws
                    // JSONException, which is caught and printed, so nothing opens.
                    if ("web".equals(payload.getString("model"))) {
                        return;
                    }
                    payload = payload.getJSONObject("item");
                    final String sourceId = payload.getString("sourceId");
                    final String archiveSource = payload.getString("archiveSource");
                    // Values are inserted as given, e.g. base B, sourceId 7, archiveSource s and
                    // token t give B/api/v1/archive/download/7/s?access_token=t.
                    final String downloadUrl = String.format("%s/api/v1/archive/download/%s/%s?access_token=%s", this.baseUrl, sourceId, archiveSource, this.token);
                    // the access token is left out of the log
                    Log.i("url", String.format("%s/api/v1/archive/download/%s/%s", this.baseUrl, sourceId, archiveSource));

                    final String type = payload.getString("type");
                    final String title = payload.getString("title");
                    final String fileExtension = payload.getString("fileExtension");
                    Log.i(type, title + "." + fileExtension);

                    // Opening touches the UI and the download queue, so it runs on the main
                    // thread. The type match is exact and case-sensitive: any other type,
                    // lower-case "image" included, takes the document path.
                    this.deliver.post(new Runnable() {
                        @Override
                        public void run() {
                            switch (type) {
                                case "IMAGE":
                                    openImage(downloadUrl, title, fileExtension);
                                    return;
                                case "VIDEO":
                                    openVideo(downloadUrl, title, fileExtension);
                                    return;
                                case "AUDIO":
                                    openAudio(downloadUrl, title, fileExtension);
                                    return;
                                default:
                                    openDocument(downloadUrl, title, fileExtension);
                                    return;
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A null argument only shows a toast.
                toast("openWindow()参数为null");
            }
        }

        @JavascriptInterface
        public void pushPage(String json) {
            // pushPage only logs its argument and takes no other action.
            if (json != null) {
                Log.i("---pushPage---", json);
            } else {
                toast("pushPage()参数为null");
            }
        }
    }
}
