package com.rentevio.ik.filemanager;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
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

import com.rentevio.remote.AppResources;
import com.rentevio.remote.AppState;
import com.rentevio.remote.BaseActivity;
import com.rentevio.remote.RemoteController;
import com.rentevio.remote.SessionListener;
import com.rentevio.ik.msg.MsgOpenEbook;

import java.io.File;
import java.util.Collections;
import java.util.List;

public class FileViewer extends BaseActivity implements View.OnClickListener, View.OnDragListener,
        FileBrowserFragment.SelectionListener, FileBrowserFragment.FolderLongClickListener, FileListFragment.FileLongClickListener, FileListFragment.FileOpenListener, FileListFragment.FavoriteListener, TaskProgressDialog.TaskListener {
    private boolean hasSelection;

    private View senderView;
    private boolean connected, selectFiles;

    private boolean localStorage;

    private View[] menuViews;

    private SharedPreferences prefs;

    private void showCategory(int elementId, String args) {
        Fragment target;
        if (AppResources.ElementIds.favourite == elementId) {
            target = new FileListFragment();
        } else if (AppResources.ElementIds.computer == elementId
                || AppResources.ElementIds.note == elementId
                || AppResources.ElementIds.syncClassroom == elementId) {
            final FtpFileProvider provider = new FtpFileProvider();
            RemoteController h = AppState.getRemoteService();
            if (h != null) {
                h.addSessionListener(new SessionListener() {
                    @Override
                    public void onSessionStart(RemoteController h2) {
                        configureServer(provider, h2.getTitle(), h2.getAuthor());
                    }

                    @Override
                    public void onSessionEnd(RemoteController h2) {
                        configureServer(provider, null, null);
                    }
                });
            }
            Bundle bundle = new Bundle();
            bundle.putBoolean("only_select_file", selectFiles);
            String path = File.separator;
            if (AppResources.ElementIds.note == elementId) {
                path = "/Snapshot";
            } else if (AppResources.ElementIds.syncClassroom == elementId) {
                path = "/Record";
            }
            bundle.putString("root_path", path);
            provider.g(bundle);
            target = provider;
        } else {
            MediaStoreFragment mediaFragment = new MediaStoreFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("only_select_file", selectFiles);
            bundle.putString("root_path", File.separator);
            bundle.putString("init_path", args);
            if (AppResources.ElementIds.image == elementId) {
                bundle.putString("root_path", "image/*");
            } else if (AppResources.ElementIds.video == elementId) {
                bundle.putString("root_path", "video/*");
            } else if (AppResources.ElementIds.audio == elementId) {
                bundle.putString("root_path", "audio/*");
            } else if (AppResources.ElementIds.document == elementId) {
                bundle.putString("root_path", "document/*");
            } else if (AppResources.ElementIds.internalSDCard == elementId) {
                bundle.putString("root_path", "/sdcard");
            } else if (AppResources.ElementIds.externalSDCard == elementId) {
                bundle.putString("root_path", "/storage");
            }
            mediaFragment.g(bundle);
            target = mediaFragment;
        }
        f().a().b(AppResources.ElementIds.content, target, "content").b();
        hasSelection = false;
        g().f();
    }

    public static void openUriAs(Uri uri, int type) {
        RemoteController h = AppState.getRemoteService();
        if (h != null) {
            if (!h.isReady()) {
                return;
            }
            switch (type) {
                case 2:
                    h.setVideoUri(uri);
                    break;
                case 3:
                    h.setSoundUri(uri);
                    break;
                case 4:
                    h.setImageUri(uri);
                    break;
                default:
                    h.setUri(uri);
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
            String userInfo = uri.getUserInfo();
            if (!TextUtils.isEmpty(userInfo)) {
                String[] parts = userInfo.split(":");
                userName = parts[0];
                if (parts.length > 1) {
                    password = parts[1];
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
        Fragment fragment = f().a("content");
        if (fragment instanceof FileBrowserFragment) {
            List<FtpEntry> entries = ((FileBrowserFragment) fragment).getSelectedItems();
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
        Fragment content = f().a("content");
        if (content instanceof FtpFileProvider) {
            FtpFileProvider fragment = (FtpFileProvider) content;
            List<FtpEntry> entries = fragment.getSelectedItems();
            Uri downloadDir = getDownloadDir();
            if (entries != null && entries.size() > 0
                    && downloadDir != null) {
                Collections.sort(entries, new FtpEntry.EntryComparator());
                FtpEntry dir = new FtpEntry(downloadDir, true);
                long taskId = TaskManager.getInstance().download(entries, dir);
                if (taskId > 0) {
                    TaskProgressDialog.newBuilder(this, f())
                            .setTaskId(taskId)
                            .a(2)
                            .a("download_task")
                            .c();
                }
            }
            fragment.setSelectionMode(false);
        }
    }

    private void startUploads() {
        Fragment content = f().a("content");
        if (content instanceof MediaStoreFragment) {
            MediaStoreFragment fragment = (MediaStoreFragment) content;
            List<FtpEntry> entries = fragment.getSelectedItems();
            Uri uploadUri = getUploadUri();
            if (entries != null && entries.size() > 0
                    && uploadUri != null) {
                Collections.sort(entries, new FtpEntry.EntryComparator());
                FtpEntry dir = new FtpEntry(uploadUri, true);
                long taskId = TaskManager.getInstance().upload(entries, dir);
                if (taskId > 0) {
                    TaskProgressDialog.newBuilder(this, f())
                            .setTaskId(taskId)
                            .a(1)
                            .a("upload_task")
                            .c();
                }
            }
            fragment.setSelectionMode(false);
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
        RemoteController h = AppState.getRemoteService();
        if (h != null && h.isReady()) {
            String sharedFolder = h.getTitle();
            if (sharedFolder != null) {
                return Uri.withAppendedPath(Uri.parse(sharedFolder), "Upload");
            }
        }
        return null;
    }

    private void toggleMultiSelect() {
        Fragment fragment = f().a("content");
        if (fragment != null) {
            if (fragment instanceof FileBrowserFragment) {
                ((FileBrowserFragment) fragment).setSelectionMode(true);
            } else if (fragment instanceof FileListFragment) {
                ((FileListFragment) fragment).setFavoriteMode(true);
            }
        }
    }

    private void refresh() {
        Fragment fragment = f().a("content");
        if (fragment instanceof FileBrowserFragment) {
            ((FileBrowserFragment) fragment).reload();
        }
    }

    private void initViews() {
        fab = (FloatingActionButton) findViewById(AppResources.ElementIds.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(this);

        final View layout = findViewById(AppResources.ElementIds.menuLayout);
        menuViews = new View[10];
        menuViews[0] = layout.findViewById(AppResources.ElementIds.favourite);
        menuViews[1] = layout.findViewById(AppResources.ElementIds.image);
        menuViews[2] = layout.findViewById(AppResources.ElementIds.video);
        menuViews[3] = layout.findViewById(AppResources.ElementIds.audio);
        menuViews[4] = layout.findViewById(AppResources.ElementIds.document);
        menuViews[5] = layout.findViewById(AppResources.ElementIds.internalSDCard);
        menuViews[6] = layout.findViewById(AppResources.ElementIds.externalSDCard);
        menuViews[7] = layout.findViewById(AppResources.ElementIds.computer);
        menuViews[8] = layout.findViewById(AppResources.ElementIds.note);
        menuViews[9] = layout.findViewById(AppResources.ElementIds.syncClassroom);

        int openElementId = getSavedFileType();
        if (AppResources.ElementIds.favourite != openElementId
                && AppResources.ElementIds.image != openElementId
                && AppResources.ElementIds.video != openElementId
                && AppResources.ElementIds.audio != openElementId
                && AppResources.ElementIds.document != openElementId) {
            openElementId = AppResources.ElementIds.favourite;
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
            final TextView ebookView = (TextView) layout.findViewById(AppResources.ElementIds.ebook);
            ebookView.setVisibility(View.VISIBLE);
            ebookView.setText(AppState.sessionId);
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
        return prefs.getInt("file_type", AppResources.ElementIds.favourite);
    }

    @Override
    public void onSelectionStart(FileBrowserFragment fragment) {
        hasSelection = true;
        g().f();
    }

    @Override
    public void onFavoriteAdded(FileListFragment fragment) {
        hasSelection = true;
    }

    @Override
    public void onDownloadComplete(BaseTask task) {
        final FtpDownloadTask downloadTask = (FtpDownloadTask) task;
        final File file = downloadTask.detachClient();
        final Snackbar snackbar = Snackbar.make(
                findViewById(android.R.id.content),
                AppResources.StringIds.rentevio__download_successful, Snackbar.LENGTH_LONG);
        if (file.exists()) {
            snackbar.setAction(AppResources.StringIds.rentevio__action_open, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (file.isDirectory()) {
                        for (View view : menuViews) {
                            if (view.getId() == AppResources.ElementIds.internalSDCard) {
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
        snackbar.f();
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
    public boolean onUriSelected(Uri uri) {
        if (getIntent().getBooleanExtra("open_file", false)) {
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
    public boolean onFolderLongClick(View v, FolderItem item) {
        // 已连接时，长按图片文件进入拖放模式
        if (AppState.vendorBuild && !hasSelection && isConnected() && "image/*".equals(FileUtils.getMimeType(item.getName()))) {
            senderView.setVisibility(View.VISIBLE);

            View iconView = v.findViewById(AppResources.ElementIds.icon);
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

            View iconView = v.findViewById(AppResources.ElementIds.image);
            ClipData.Item clipItem = new ClipData.Item(Uri.fromFile(file));
            ClipData clipData = new ClipData(file.getName(), new String[]{"text/uri-list"}, clipItem);
            iconView.startDrag(clipData, new View.DragShadowBuilder(iconView), null, 0);

            return true;
        }
        return false;
    }

    @Override
    public void onSelectionEnd(FileBrowserFragment fragment) {
        hasSelection = false;
        g().f();
    }

    @Override
    public void onFavoriteRemoved(FileListFragment fragment) {
        hasSelection = false;
    }

    @Override
    public void onUploadComplete(BaseTask task) {
        if (AppState.isDebugMode()) {
            final FtpUploadTask uploadTask = (FtpUploadTask) task;
            final String[] links = uploadTask.detachClient();
            if (links != null) {
                final Context context = getApplicationContext();
                Intent intent = new Intent("com.rentevio.ik.Share.files");
                intent.putExtra("urls", links);
                context.sendBroadcast(intent);
            }
        }
        Snackbar.make(findViewById(android.R.id.content), AppResources.StringIds.rentevio__upload_successful, Snackbar.LENGTH_SHORT).f();
    }

    @Override
    public void onDownloadCancel(BaseTask task) {
        Snackbar.make(findViewById(android.R.id.content), AppResources.StringIds.rentevio__download_canceled, Snackbar.LENGTH_SHORT).f();
    }

    @Override
    public void onUploadCancel(BaseTask task) {
        Snackbar.make(findViewById(android.R.id.content), AppResources.StringIds.rentevio__upload_canceled, Snackbar.LENGTH_SHORT).f();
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
            View view = v;
            int elementId = view.getId();
            if (getSavedFileType() != elementId) {
                showCategoryId(elementId);
                selectType(view);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppState.ensureDocumentDir();

        prefs = getPreferences(0);
        localStorage = getIntent().getBooleanExtra("local_storage", false);
        selectFiles = getIntent().getBooleanExtra("select_files", false);
        RemoteController h = AppState.getRemoteService();
        connected = h != null && h.isReady();

        setContentView(AppResources.LayoutIds.rentevio__activity_file_viewer);

        Toolbar toolbar = (Toolbar) findViewById(AppResources.ElementIds.toolbar);
        a(toolbar);

        g().a(true);

        senderView = findViewById(AppResources.ElementIds.sender);
        senderView.setVisibility(View.GONE);
        senderView.setOnDragListener(this);

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(AppResources.MenuIds.rentevio__menu_file_viewer, menu);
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
                RemoteController h = AppState.getRemoteService();
                if (h != null) {
                    h.sendUri(uri);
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
        } else if (id == AppResources.ElementIds.action_refresh) {
            refresh();
            return true;
        } else if (id == AppResources.ElementIds.action_multi_select) {
            toggleMultiSelect();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final int elementId = getSavedFileType();

        MenuItem refreshItem = menu.findItem(AppResources.ElementIds.action_refresh);
        if (refreshItem != null) {
            refreshItem.setVisible(!hasSelection && AppResources.ElementIds.favourite != elementId);
        }

        MenuItem multiSelectItem = menu.findItem(AppResources.ElementIds.action_multi_select);
        if (multiSelectItem != null) {
            if (hasSelection) {
                multiSelectItem.setVisible(false);
                if (selectFiles) {
                    fab.setImageResource(AppResources.IconIds.rentevio__ic_action_done);
                } else if (AppResources.ElementIds.syncClassroom == elementId || AppResources.ElementIds.note == elementId
                        || AppResources.ElementIds.computer == elementId) {
                    fab.setImageResource(AppResources.IconIds.rentevio__ic_download);
                } else {
                    fab.setImageResource(AppResources.IconIds.rentevio__ic_upload);
                }
                fab.setVisibility(View.VISIBLE);
            } else {
                multiSelectItem.setVisible(AppResources.ElementIds.favourite != elementId
                        && isConnected());
                fab.setVisibility(View.GONE);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
