/*
 * Hosts a media browser over images. A tap on an image returns its URI as the activity result, and
 * a multi-select mode shows a floating button that uploads the checked images. The upload goes
 * through TaskManager to an Upload folder under the remote service's title, with progress shown in
 * TaskProgressDialog. When it completes, the remote URLs are rewritten from the title prefix to
 * the author prefix and sent to the remote service as one MsgMultiImage, and the activity closes.
 * The fragment is looked up by its tag for refresh, multi-select and upload, and the multi-select
 * callbacks keep the button and menu in step with the mode.
 */
package com.rentevio.ik.filemanager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.rentevio.skyworthled.teacher.R;
import com.rentevio.remote.AppState;
import com.rentevio.remote.BaseActivity;
import com.rentevio.remote.RemoteController;
import com.rentevio.ik.msg.MsgMultiImage;

import java.util.Collections;
import java.util.List;

public final class ImageViewer extends BaseActivity implements FileBrowserFragment.FileActionListener, FileBrowserFragment.MultiSelectListener, TaskProgressDialog.TaskListener {
    /**
     * Tag under which the browser fragment is added and later looked up.
     */
    private static final String fragmentTag = MediaStoreFragment.class.getName();
    private FloatingActionButton fab;
    /**
     * Mirrors the fragment's multi-select state. onPrepareOptionsMenu reads it to hide the
     * multi-select action.
     */
    private boolean multiSelectMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rentevio__activity_file_viewer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.menuLayout).setVisibility(View.GONE);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // The upload button stays hidden until onMultiSelectEntered.
        fab.setVisibility(View.GONE);
        fab.setImageResource(R.drawable.rentevio__ic_upload);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadSelected();
            }
        });

        FileBrowserFragment browserFragment = new MediaStoreFragment();
        Bundle args = new Bundle();
        args.putBoolean("only_select_file", true);
        args.putString("root_path", "image/*");
        browserFragment.setArguments(args);

        // replace swaps out whatever fragment the content container already holds, such as one the
        // fragment manager restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, browserFragment, fragmentTag).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rentevio__menu_file_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.action_refresh) {
            refreshFiles();
            return true;
        } else if (itemId == R.id.action_multi_select) {
            enterMultiSelect();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.action_multi_select);
        if (item != null) item.setVisible(!multiSelectMode);
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Does nothing when the selection is empty or there is no upload target. Entries are sorted
     * with EntryComparator before the upload starts. A task id above zero means a task was
     * created, and only then is the progress dialog shown, with request code 1 and tag
     * upload_task.
     */
    private void uploadSelected() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment != null && fragment instanceof MediaStoreFragment) {
            List<FtpEntry> files = ((MediaStoreFragment) fragment).getSelectedFiles();
            Uri uploadUri = getUploadUri();
            if (files != null && files.size() > 0 && uploadUri != null) {
                Collections.sort(files, new FtpEntry.EntryComparator());
                long taskId = TaskManager.getInstance().upload(files, new FtpEntry(uploadUri, true));
                if (taskId > 0) {
                    TaskProgressDialog.newBuilder(this, getSupportFragmentManager())
                            .setTaskId(taskId)
                            .setRequestCode(1)
                            .setTag("upload_task")
                            .show();
                }
            }
        }
    }

    /**
     * Returns null unless the remote service exists, is ready and has a title. Otherwise the title
     * is parsed as a URI and Upload is appended as a path segment, so a title ending in /share
     * gives /share/Upload.
     */
    private Uri getUploadUri() {
        RemoteController remoteService = AppState.getRemoteService();
        if (remoteService != null && remoteService.isReady()) {
            String title = remoteService.getTitle();
            if (title != null) {
                return Uri.withAppendedPath(Uri.parse(title), "Upload");
            }
        }
        return null;
    }

    private void refreshFiles() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment != null && fragment instanceof FileBrowserFragment) {
            ((FileBrowserFragment) fragment).refresh();
        }
    }

    private void enterMultiSelect() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (fragment != null && fragment instanceof FileBrowserFragment) {
            ((FileBrowserFragment) fragment).setMultiSelect(true);
        }
    }

    /**
     * Returning true stops the fragment from opening the file itself. The caller receives the URI
     * in the uri extra.
     */
    @Override
    public boolean onFileOpen(Uri uri) {
        Intent intent = new Intent();
        intent.putExtra("uri", uri);
        setResult(Activity.RESULT_OK, intent);
        finish();
        return true;
    }

    @Override
    public boolean onFileLongPress(View view, FolderItem item) {
        // Returning false lets the fragment run its default long press, which starts multi-select
        // with that item.
        return false;
    }

    @Override
    public void onMultiSelectEntered(FileBrowserFragment fragment) {
        fab.setVisibility(View.VISIBLE);
        multiSelectMode = true;
        // Invalidating the menu makes onPrepareOptionsMenu run again and hide the multi-select
        // action.
        getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    public void onMultiSelectExited(FileBrowserFragment fragment) {
        fab.setVisibility(View.GONE);
        multiSelectMode = false;
        getSupportActionBar().invalidateOptionsMenu();
    }

    /**
     * This activity starts only uploads, so the download callbacks do nothing.
     */
    @Override
    public void onDownloadComplete(BaseTask task) {

    }

    @Override
    public void onDownloadCancel(BaseTask task) {

    }

    @Override
    public void onUploadComplete(BaseTask task) {
        // Upload completions are treated as FtpUploadTask instances here.
        FtpUploadTask uploadTask = (FtpUploadTask) task;
        String[] urls = uploadTask.getRemoteFiles();
        if (urls != null) {
            RemoteController remoteService = AppState.getRemoteService();
            if (remoteService != null) {
                String remoteUrl = remoteService.getTitle();
                String localUrl = remoteService.getAuthor();
                if (remoteUrl != null && localUrl != null) {
                    // Every occurrence of the title in each URL is replaced by the author: with
                    // title R and author L, R/Upload/a.jpg becomes L/Upload/a.jpg. If either is
                    // null, the URLs are sent unchanged.
                    for (int i = 0; i < urls.length; i++) {
                        urls[i] = urls[i].replace(remoteUrl, localUrl);
                    }
                }

                MsgMultiImage image = new MsgMultiImage();
                image.urls = urls;
                remoteService.send(null, image);
            }

            for (String url : urls) {
                android.util.Log.e("url", url);
            }
        }

        Toast.makeText(this, R.string.rentevio__upload_successful, Toast.LENGTH_SHORT).show();

        // The activity closes after a completed upload, while a cancel leaves it open.
        finish();
    }

    @Override
    public void onUploadCancel(BaseTask task) {
        Toast.makeText(this, R.string.rentevio__upload_canceled, Toast.LENGTH_SHORT).show();
    }
}
