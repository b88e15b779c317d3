/*
 * Stand-in for AgentWeb, which no registry serves: only the members the app calls, over a plain
 * android.webkit.WebView placed in the given parent, with a progress bar on top as the indicator
 * and an error view over the page when the main frame fails to load.
 */
package com.just.agentweb;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class AgentWeb {
    private final ViewGroup parent;
    private final WebView webView;
    private final ProgressBar indicator;
    private final int errorLayout, reloadId;
    private View errorView;

    public static Builder with(Fragment fragment) {
        return new Builder(fragment.getContext());
    }

    private AgentWeb(Builder builder) {
        parent = builder.parent;
        errorLayout = builder.errorLayout;
        reloadId = builder.reloadId;
        webView = new WebView(builder.context);
        parent.addView(webView, builder.params);
        if (builder.indicator) {
            indicator = new ProgressBar(builder.context, null, android.R.attr.progressBarStyleHorizontal);
            int height = (int) (3 * builder.context.getResources().getDisplayMetrics().density);
            parent.addView(indicator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        } else {
            indicator = null;
        }
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (indicator != null) indicator.setVisibility(View.VISIBLE);
            }

            /**
             * Called for main-frame errors only (from API 23 through the newer overload).
             */
            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                showErrorView();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (indicator != null) {
                    indicator.setProgress(newProgress);
                    indicator.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    private void showErrorView() {
        if (errorLayout == 0) return;
        if (errorView == null) {
            errorView = LayoutInflater.from(parent.getContext()).inflate(errorLayout, parent, false);
            View reload = errorView.findViewById(reloadId);
            if (reload != null) {
                reload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        errorView.setVisibility(View.GONE);
                        webView.reload();
                    }
                });
            }
            parent.addView(errorView);
        }
        errorView.setVisibility(View.VISIBLE);
    }

    public JsInterfaceHolder getJsInterfaceHolder() {
        return new JsInterfaceHolder();
    }

    public AgentWebSettings getAgentWebSettings() {
        return new AgentWebSettings();
    }

    public WebLifeCycle getWebLifeCycle() {
        return new WebLifeCycle();
    }

    public UrlLoader getUrlLoader() {
        return new UrlLoader();
    }

    /**
     * Back goes back in the page's history while there is one.
     */
    public boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public static class Builder {
        private final Context context;
        private ViewGroup parent;
        private ViewGroup.LayoutParams params;
        private boolean indicator;
        private int errorLayout, reloadId;
        private AgentWeb agentWeb;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams params) {
            this.parent = parent;
            this.params = params;
            return this;
        }

        public Builder useDefaultIndicator() {
            indicator = true;
            return this;
        }

        /**
         * The layout shown over the page when it fails to load; a click on its view reloadId
         * reloads.
         */
        public Builder setMainFrameErrorView(int layout, int reloadId) {
            this.errorLayout = layout;
            this.reloadId = reloadId;
            return this;
        }

        public Builder createAgentWeb() {
            agentWeb = new AgentWeb(this);
            return this;
        }

        public AgentWeb get() {
            return agentWeb;
        }
    }

    public class JsInterfaceHolder {
        /**
         * The page reaches the object as window.name.
         */
        public JsInterfaceHolder addJavaObject(String name, Object object) {
            webView.addJavascriptInterface(object, name);
            return this;
        }
    }

    public class AgentWebSettings {
        public WebSettings getWebSettings() {
            return webView.getSettings();
        }
    }

    public class WebLifeCycle {
        public void onResume() {
            webView.onResume();
        }

        public void onPause() {
            webView.onPause();
        }

        public void onDestroy() {
            parent.removeView(webView);
            webView.destroy();
        }
    }

    public class UrlLoader {
        public void reload() {
            webView.reload();
        }

        public void loadUrl(String url) {
            webView.loadUrl(url);
        }

        public void loadData(String data, String mimeType, String encoding) {
            webView.loadData(data, mimeType, encoding);
        }
    }
}
