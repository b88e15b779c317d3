/*
 * Shows a web page in a WebBrowserFragment below a toolbar whose title comes from the intent's
 * page_title extra. The toolbar is hidden when no title is given. Key presses and the refresh menu
 * item are passed to the fragment, and a new intent restarts the activity so the new URL loads
 * from a fresh onCreate.
 */
package com.rentevio.smartclass.teacher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.rentevio.remote.BaseActivity;
import com.rentevio.skyworthled.teacher.R;

public class WebBrowser extends BaseActivity {
    private WebBrowserFragment fragment;

    /**
     * The title extra is added only when it is non-empty. Starting from a context that is not an
     * Activity needs NEW_TASK.
     */
    public static void open(Context context, String url, String title) {
        Intent intent = new Intent(context, WebBrowser.class);
        if (title != null && title.length() > 0) {
            intent.putExtra("page_title", title);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    /**
     * Finishes this instance and starts a copy carrying the current intent's data, type and title,
     * so onNewIntent's URL is loaded from scratch.
     */
    private void restartActivity() {
        finish();
        Intent intent = new Intent(this, getClass());
        intent.setDataAndType(getIntent().getData(), getIntent().getType());
        intent.putExtra("page_title", getIntent().getStringExtra("page_title"));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A missing title becomes the text "null" here, but the empty check below hides the action
        // bar in that case.
        setTitle(String.valueOf(intent.getStringExtra("page_title")));
        setContentView(R.layout.teacher_activity_web_browser);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            TextView titleView = (TextView) toolbar.findViewById(R.id.title);
            titleView.setText(getTitle());
            if (TextUtils.isEmpty(intent.getStringExtra("page_title"))) {
                getSupportActionBar().hide();
            }
        }
        // If no fragment is found under this tag, a new one is created with the intent's URL as
        // its url argument, when there is one, and added to the container.
        fragment = (WebBrowserFragment) getSupportFragmentManager().findFragmentByTag(WebBrowserFragment.class.getName());
        if (fragment == null) {
            Bundle args = new Bundle();
            Uri uri = getIntent().getData();
            if (uri != null) {
                args.putString("url", uri.toString());
            }
            fragment = new WebBrowserFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_browser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets first chance at every key. Only keys it does not consume reach the
        // default handling.
        if (fragment != null && fragment.handleKeyEvent(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent comes first so that restartActivity copies the new intent's URL and title
        // rather than the old ones.
        setIntent(intent);
        restartActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Refresh is consumed even when no fragment exists yet.
        if (id == R.id.action_refresh) {
            if (fragment != null) {
                fragment.reload();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
