package com.rentevio.ik.filemanager;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.rentevio.skyworthled.teacher.R;
import com.rentevio.drawing.DrawingPlayerActivity;
import com.rentevio.remote.AppState;
import com.rentevio.remote.BaseActivity;
import com.rentevio.remote.RemoteController;
import com.rentevio.remote.SessionListener;
import com.rentevio.ik.msg.MsgOpenEbook;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class FileViewer extends BaseActivity implements View.OnClickListener, View.OnDragListener,
        FileBrowserFragment.MultiSelectListener, FileBrowserFragment.FileActionListener, FileListFragment.FileLongClickListener, FileListFragment.FileOpenListener, FileListFragment.FavoriteListener, TaskProgressDialog.TaskListener {
    private boolean hasSelection;

    private View senderView;
    private boolean connected, selectFiles;

    private boolean localStorage;

    private View[] menuViews;

    private SharedPreferences prefs;

    private void showCategory(int elementId, String args) {
        Fragment target;
        if (R.id.favourite == elementId) {
            target = new FileListFragment();
        } else if (R.id.computer == elementId
                || R.id.note == elementId
                || R.id.syncClassroom == elementId) {
            final FtpFileProvider provider = new FtpFileProvider();
            RemoteController remoteService = AppState.getRemoteService();
            if (remoteService != null) {
                if (remoteService.isReady()) {
                    configureServer(provider, remoteService.getTitle(), remoteService.getAuthor());
                }
                remoteService.addSessionListener(new SessionListener() {
                    @Override
                    public void onSessionStarted(RemoteController controller) {
                        configureServer(provider, controller.getTitle(), controller.getAuthor());
                    }

                    @Override
                    public void onSessionStopped(RemoteController controller) {
                        configureServer(provider, null, null);
                    }
                });
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("only_select_file", selectFiles);
            String path = File.separator;
            if (R.id.note == elementId) {
                path = "/Snapshot";
            } else if (R.id.syncClassroom == elementId) {
                path = "/Record";
            }
            bundle.putString("root_path", path);
            provider.setArguments(bundle);
            target = provider;
        } else {
            MediaStoreFragment mediaFragment = new MediaStoreFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("only_select_file", selectFiles);
            bundle.putString("root_path", File.separator);
            bundle.putString("init_path", args);
            if (R.id.image == elementId) {
                bundle.putString("root_path", "image/*");
            } else if (R.id.video == elementId) {
                bundle.putString("root_path", "video/*");
            } else if (R.id.audio == elementId) {
                bundle.putString("root_path", "audio/*");
            } else if (R.id.document == elementId) {
                bundle.putString("root_path", "document/*");
            } else if (R.id.internalSDCard == elementId) {
                bundle.putString("root_path", Environment.getExternalStorageDirectory().getPath());
            } else if (R.id.externalSDCard == elementId) {
                bundle.putString("root_path", Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? Environment.getStorageDirectory().getPath() : "/storage");
            }
            mediaFragment.setArguments(bundle);
            target = mediaFragment;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.content, target, "content").commit();
        hasSelection = false;
        getSupportActionBar().invalidateOptionsMenu();
    }

    public static void openUriAs(Uri uri, int type) {
        RemoteController remoteService = AppState.getRemoteService();
        if (remoteService != null) {
            if (!remoteService.isReady()) {
                return;
            }
            switch (type) {
                case 2:
                    remoteService.setVideoUri(uri);
                    break;
                case 3:
                    remoteService.setSoundUri(uri);
                    break;
                case 4:
                    remoteService.setImageUri(uri);
                    break;
                default:
                    remoteService.setUri(uri);
                    break;
            }
        }
    }

    private void selectType(View v) {
        int elementId = v.getId();
        prefs.edit().putInt("file_type", elementId).commit();

        for (View view : menuViews) {
            view.setActivated(view.getId() == elementId);
        }
    }

    public static void configureServer(FtpFileProvider provider, String serverURL, String folderName) {
        provider.setBaseUri(folderName);
        if (!TextUtils.isEmpty(serverURL)) {
            Uri uri = Uri.parse(serverURL);
            String host = uri.getHost();
            int port = uri.getPort();
            String userName = "anonymous";
            String password = "anonymous";
            String userInfo = uri.getEncodedUserInfo();
            if (!TextUtils.isEmpty(userInfo)) {
                String[] parts = userInfo.split(":");
                userName = Uri.decode(parts[0]);
                if (parts.length > 1) {
                    password = Uri.decode(parts[1]);
                }
            }
            provider.setConnection(host, port, userName, password);
        } else {
            provider.setConnection(null, 0, null, null);
        }
    }

    public static void openUri(Uri uri) {
        openUriAs(uri, getUriType(uri));
    }

    // 返回值对应 openUriAs 的类型
    public static int getUriType(Uri uri) {
        String path = uri.getLastPathSegment();
        String extension = FileUtils.getExtension(path);
        if (FileUtils.contains(FileUtils.imageExtensions, extension)) {
            return 4;
        } else if (FileUtils.contains(FileUtils.videoExtensions, extension)) {
            return 2;
        } else if (FileUtils.contains(FileUtils.audioExtensions, extension)) {
            return 3;
        } else if (FileUtils.contains(FileUtils.documentExtensions, extension)) {
            return 1;
        }
        return 0;
    }

    private void showCategoryId(int elementId) {
        showCategory(elementId, null);
    }

    private boolean isConnected() {
        return connected;
    }

    private void finishWithUris() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("content");
        if (fragment instanceof FileBrowserFragment) {
            List<FtpEntry> entries = ((FileBrowserFragment) fragment).getSelectedFiles();
            if (entries != null && entries.size() > 0) {
                final Uri[] uris = new Uri[entries.size()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = entries.get(i).getUri();
                }
                Intent intent = new Intent();
                intent.putExtra("uris", uris);
                this.setResult(RESULT_OK, intent);
            }
        }
        finish();
    }

    private void startDownloads() {
        Fragment content = getSupportFragmentManager().findFragmentByTag("content");
        if (content instanceof FtpFileProvider) {
            FtpFileProvider fragment = (FtpFileProvider) content;
            List<FtpEntry> entries = fragment.getSelectedFiles();
            Uri downloadDir = getDownloadDir();
            if (entries != null && entries.size() > 0
                    && downloadDir != null) {
                Collections.sort(entries, new FtpEntry.EntryComparator());
                FtpEntry dir = new FtpEntry(downloadDir, true);
                long taskId = TaskManager.getInstance().download(entries, dir);
                if (taskId > 0) {
                    TaskProgressDialog.newBuilder(this, getSupportFragmentManager())
                            .setTaskId(taskId)
                            .setRequestCode(2)
                            .setTag("download_task")
                            .show();
                }
            }
            fragment.setMultiSelect(false);
        }
    }

    private void startUploads() {
        Fragment content = getSupportFragmentManager().findFragmentByTag("content");
        if (content instanceof MediaStoreFragment) {
            MediaStoreFragment fragment = (MediaStoreFragment) content;
            List<FtpEntry> entries = fragment.getSelectedFiles();
            Uri uploadUri = getUploadUri();
            if (entries != null && entries.size() > 0
                    && uploadUri != null) {
                Collections.sort(entries, new FtpEntry.EntryComparator());
                FtpEntry dir = new FtpEntry(uploadUri, true);
                long taskId = TaskManager.getInstance().upload(entries, dir);
                if (taskId > 0) {
                    TaskProgressDialog.newBuilder(this, getSupportFragmentManager())
                            .setTaskId(taskId)
                            .setRequestCode(1)
                            .setTag("upload_task")
                            .show();
                }
            }
            fragment.setMultiSelect(false);
        }
    }

    private Uri getDownloadDir() {
        File file = new File(AppState.getDataDir(), "Download");
        if (!file.exists() && !file.mkdirs()) {
            return null;
        }
        return Uri.fromFile(file);
    }

    private Uri getUploadUri() {
        RemoteController remoteService = AppState.getRemoteService();
        if (remoteService != null && remoteService.isReady()) {
            String sharedFolder = remoteService.getTitle();
            if (sharedFolder != null) {
                return Uri.withAppendedPath(Uri.parse(sharedFolder), "Upload");
            }
        }
        return null;
    }

    private void toggleMultiSelect() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("content");
        if (fragment != null) {
            if (fragment instanceof FileBrowserFragment) {
                ((FileBrowserFragment) fragment).setMultiSelect(true);
            } else if (fragment instanceof FileListFragment) {
                ((FileListFragment) fragment).setFavoriteMode(true);
            }
        }
    }

    private void refresh() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("content");
        if (fragment instanceof FileBrowserFragment) {
            ((FileBrowserFragment) fragment).refresh();
        }
    }

    private void initViews() {
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(this);

        final View layout = findViewById(R.id.menuLayout);
        menuViews = new View[10];
        menuViews[0] = layout.findViewById(R.id.favourite);
        menuViews[1] = layout.findViewById(R.id.image);
        menuViews[2] = layout.findViewById(R.id.video);
        menuViews[3] = layout.findViewById(R.id.audio);
        menuViews[4] = layout.findViewById(R.id.document);
        menuViews[5] = layout.findViewById(R.id.internalSDCard);
        menuViews[6] = layout.findViewById(R.id.externalSDCard);
        menuViews[7] = layout.findViewById(R.id.computer);
        menuViews[8] = layout.findViewById(R.id.note);
        menuViews[9] = layout.findViewById(R.id.syncClassroom);

        int openElementId = getSavedFileType();
        if (R.id.favourite != openElementId
                && R.id.image != openElementId
                && R.id.video != openElementId
                && R.id.audio != openElementId
                && R.id.document != openElementId) {
            openElementId = R.id.favourite;
        }
        for (int i = 0; i < menuViews.length; i++) {
            View view = menuViews[i];
            view.setOnClickListener(this);
            if (view.getId() == openElementId) {
                showCategoryId(view.getId());
                selectType(view);
            }
        }

        if (localStorage) {
            menuViews[7].setVisibility(View.GONE);
            menuViews[8].setVisibility(View.GONE);
            menuViews[9].setVisibility(View.GONE);
        } else if (AppState.sessionId != 0) {
            final TextView ebookView = (TextView) layout.findViewById(R.id.ebook);
            ebookView.setVisibility(View.VISIBLE);
            ebookView.setText(String.valueOf(AppState.sessionId));
            ebookView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMessage(new MsgOpenEbook(AppState.clientName));
                    finish();
                }
            });
        }
    }

    private int getSavedFileType() {
        return prefs.getInt("file_type", R.id.favourite);
    }

    @Override
    public void onMultiSelectEntered(FileBrowserFragment fragment) {
        hasSelection = true;
        getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    public void onFavoriteAdded(FileListFragment fragment) {
        hasSelection = true;
    }

    @Override
    public void onDownloadComplete(BaseTask task) {
        final FtpDownloadTask downloadTask = (FtpDownloadTask) task;
        final File file = downloadTask.getResultFile();
        final Snackbar snackbar = Snackbar.make(
                findViewById(android.R.id.content),
                R.string.rentevio__download_successful, Snackbar.LENGTH_LONG);
        if (file.exists()) {
            snackbar.setAction(R.string.rentevio__action_open, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (file.isDirectory()) {
                        for (View view : menuViews) {
                            if (view.getId() == R.id.internalSDCard) {
                                showCategory(view.getId(), file.getAbsolutePath());
                                selectType(view);
                            }
                        }
                    } else {
                        FileUtils.openPath(v.getContext(), file.getAbsolutePath());
                    }
                }
            });
        }
        snackbar.show();
    }

    @Override
    public void onFileOpen(File file) {
        if (getIntent().getBooleanExtra("open_file", false)) {
            FileUtils.openLocalFile(this, file);
        } else {
            Intent intent = new Intent();
            intent.putExtra("uri", Uri.fromFile(file));
            this.setResult(RESULT_OK, intent);
            this.finish();
        }
    }

    @Override
    public boolean onFileOpen(Uri uri) {
        // A saved drawing's track replays here instead of going on.
        File file = new File(uri.getPath());
        if (file.getName().endsWith(".json") && com.rentevio.smartclass.teacher.helper.FileUtils.drawingsDir.equals(file.getParentFile())) {
            startActivity(new Intent(this, DrawingPlayerActivity.class).setData(uri));
        } else if (getIntent().getBooleanExtra("open_file", false)) {
            FileUtils.openUri(this, uri);
        } else {
            Intent result = new Intent();
            result.putExtra("uri", uri);
            this.setResult(RESULT_OK, result);
            this.finish();
        }
        return true;
    }

    @Override
    public boolean onFileLongPress(View v, FolderItem item) {
        // 已连接时，长按图片文件进入拖放模式
        if (AppState.vendorBuild && !hasSelection && isConnected() && "image/*".equals(FileUtils.getMimeType(item.getName()))) {
            senderView.setVisibility(View.VISIBLE);

            View iconView = v.findViewById(R.id.icon);
            ClipData.Item clipItem = new ClipData.Item(item.getUri());
            ClipData clipData = new ClipData(item.getName(), new String[]{"text/uri-list"}, clipItem);
            iconView.startDrag(clipData, new View.DragShadowBuilder(iconView), null, 0);

            return true;
        }
        if (!AppState.isDebugMode()) {
            return true;
        }
        return !isConnected();
    }

    @Override
    public boolean onFileLongClick(View v, File file) {
        if (AppState.vendorBuild && !hasSelection && isConnected() && "image/*".equals(FileUtils.getMimeType(file.getName()))) {
            senderView.setVisibility(View.VISIBLE);

            View iconView = v.findViewById(R.id.image);
            ClipData.Item clipItem = new ClipData.Item(Uri.fromFile(file));
            ClipData clipData = new ClipData(file.getName(), new String[]{"text/uri-list"}, clipItem);
            iconView.startDrag(clipData, new View.DragShadowBuilder(iconView), null, 0);

            return true;
        }
        return false;
    }

    @Override
    public void onMultiSelectExited(FileBrowserFragment fragment) {
        hasSelection = false;
        getSupportActionBar().invalidateOptionsMenu();
    }

    @Override
    public void onFavoriteRemoved(FileListFragment fragment) {
        hasSelection = false;
    }

    @Override
    public void onUploadComplete(BaseTask task) {
        if (AppState.isDebugMode()) {
            final FtpUploadTask uploadTask = (FtpUploadTask) task;
            final String[] links = uploadTask.getRemoteFiles();
            if (links != null) {
                final Context context = getApplicationContext();
                Intent intent = new Intent("com.rentevio.ik.Share.files");
                intent.putExtra("urls", links);
                context.sendBroadcast(intent);
            }
        }
        Snackbar.make(findViewById(android.R.id.content), R.string.rentevio__upload_successful, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onDownloadCancel(BaseTask task) {
        Snackbar.make(findViewById(android.R.id.content), R.string.rentevio__download_canceled, Snackbar.LENGTH_SHORT).show();
    }

    @Override
    public void onUploadCancel(BaseTask task) {
        Snackbar.make(findViewById(android.R.id.content), R.string.rentevio__upload_canceled, Snackbar.LENGTH_SHORT).show();
    }

    private FloatingActionButton fab;

    @Override
    public void onClick(View v) {
        if (v == fab) {
            if (hasSelection) {
                if (selectFiles) {
                    finishWithUris();
                } else {
                    //启动下载任务
                    startDownloads();
                    //启动上传任务
                    startUploads();
                }
            }
        } else {
            int elementId = v.getId();
            if (getSavedFileType() != elementId) {
                showCategoryId(elementId);
                selectType(v);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppState.ensureDocumentDir();

        prefs = getPreferences(MODE_PRIVATE);
        localStorage = getIntent().getBooleanExtra("local_storage", false);
        selectFiles = getIntent().getBooleanExtra("select_files", false);
        RemoteController remoteService = AppState.getRemoteService();
        connected = remoteService != null && remoteService.isReady();

        setContentView(R.layout.rentevio__activity_file_viewer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        senderView = findViewById(R.id.sender);
        senderView.setVisibility(View.GONE);
        senderView.setOnDragListener(this);

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.rentevio__menu_file_viewer, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED: {
                if (event.getClipDescription().hasMimeType("text/uri-list")) {
                    return true;
                }
                return false;
            }
            case DragEvent.ACTION_DRAG_ENTERED: {
                senderView.setActivated(true);
                return true;
            }
            case DragEvent.ACTION_DRAG_EXITED: {
                senderView.setActivated(false);
                return true;
            }
            case DragEvent.ACTION_DRAG_LOCATION:
                break;
            case DragEvent.ACTION_DROP: {
                final Uri uri = event.getClipData().getItemAt(0).getUri();
                RemoteController remoteService = AppState.getRemoteService();
                if (remoteService != null) {
                    remoteService.sendUri(uri);
                }
                break;
            }
            case DragEvent.ACTION_DRAG_ENDED: {
                senderView.setActivated(false);
                senderView.setVisibility(View.GONE);
                return true;
            }
            default:
                senderView.setActivated(false);
                senderView.setVisibility(View.GONE);
                return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_refresh) {
            refresh();
            return true;
        } else if (id == R.id.action_multi_select) {
            toggleMultiSelect();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final int elementId = getSavedFileType();

        MenuItem refreshItem = menu.findItem(R.id.action_refresh);
        if (refreshItem != null) {
            refreshItem.setVisible(!hasSelection && R.id.favourite != elementId);
        }

        MenuItem multiSelectItem = menu.findItem(R.id.action_multi_select);
        if (multiSelectItem != null) {
            if (hasSelection) {
                multiSelectItem.setVisible(false);
                if (selectFiles) {
                    fab.setImageResource(R.drawable.rentevio__ic_action_done);
                } else if (R.id.syncClassroom == elementId || R.id.note == elementId
                        || R.id.computer == elementId) {
                    fab.setImageResource(R.drawable.rentevio__ic_download);
                } else {
                    fab.setImageResource(R.drawable.rentevio__ic_upload);
                }
                fab.setVisibility(View.VISIBLE);
            } else {
                multiSelectItem.setVisible(R.id.favourite != elementId
                        && isConnected());
                fab.setVisibility(View.GONE);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
