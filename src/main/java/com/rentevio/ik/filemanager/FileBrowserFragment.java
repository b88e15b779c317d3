/*
 * Lists a directory's entries in a RecyclerView, lets the user open subdirectories, go back with
 * the Back key, and open files or check them in a multi-select mode. Every move goes through
 * navigateTo, which pushes the previous directory onto pathHistory and loads the listing through
 * loadFiles. The load runs either on the calling thread or in an AsyncTask, whose result waits in
 * pendingFiles until the fragment is resumed. The loading flag blocks any new navigation while a
 * background load runs. The selection is kept both in selectedFiles and in each item's selected
 * flag. When the host activity implements the three listener interfaces, it is told about opens,
 * long presses, selection changes, and entering or leaving multi-select.
 */
package com.rentevio.ik.filemanager;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.rentevio.skyworthled.teacher.R;
import com.rentevio.remote.AppState;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Base directory browser with a back-navigation history, optional multi-select and background
 * loading. Subclasses override isCategoryMode, createFileFilter, loadFiles and shouldLoadAsync.
 */
public abstract class FileBrowserFragment extends Fragment implements View.OnKeyListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private RecyclerView recyclerView;
    private boolean multiSelect;
    private FileListAdapter adapter;
    /**
     * Membership checks here (contains, remove) depend on FolderItem equality, because reloads
     * create new item instances. Synchronized, as an async load reads it off the main thread.
     */
    private List<FolderItem> selectedFiles = Collections.synchronizedList(new ArrayList<FolderItem>());
    /**
     * Directories visited before currentPath, oldest at the bottom. When not empty, element 0 is
     * the root the browser started from, which is what getRootPath reads.
     */
    private Stack<String> pathHistory = new Stack<>();
    private String currentPath;
    private ProgressBar progressBar;
    /**
     * True from onPreExecute to onPostExecute of a background load. navigateTo and Back do nothing
     * while it is set.
     */
    private boolean loading;
    /**
     * A listing that finished while isResumed() was false. onResume() applies it, and onDestroyView() drops it.
     */
    private List<FolderItem> pendingFiles;
    /**
     * Column count for the grid layout. Zero or less means the linear list. It is saved with the
     * instance state.
     */
    private int gridColumns;
    private FileFilter fileFilter;

    /**
     * The host activity gets the first chance: if it implements FileActionListener and returns
     * true from onFileOpen, the file is not opened here. Otherwise FileUtils.openUri opens it.
     */
    private void openFile(Context context, Uri uri) {
        FragmentActivity activity = getActivity();
        if (activity == null || ! (activity instanceof FileActionListener)
                || ! ((FileActionListener) activity).onFileOpen(uri)) {
            FileUtils.openUri(context, uri);
        }
    }

    private void handleItemLongPress(View itemView, FolderItem item) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof FileActionListener
                && ((FileActionListener) activity).onFileLongPress(itemView, item)) {
            return;
        }

        // When only files may be checked, a long press on a directory does nothing, matching
        // onItemClick.
        if (item.isDirectory() && adapter.getCheckboxHidesDirs()) return;

        // The selection becomes just this item, the others unchecked. setMultiSelect is a no-op if
        // multi-select is already on.
        setMultiSelect(true);
        clearSelection();
        item.setSelected(true);
        selectedFiles.add(item);
        notifySelectionChanged();
    }

    /**
     * An empty root falls back to the file-system separator. Without a usable initPath the browser
     * opens at the root with an empty history. If initPath is an existing directory other than the
     * root, the root is pushed first so Back goes from initPath straight to the root. For example,
     * root /sdcard and init /sdcard/DCIM/Camera give history [/sdcard] and current
     * /sdcard/DCIM/Camera.
     */
    private void setupList(String rootPath, String initPath, boolean multi, boolean onlySelectFile, int numberOfColumns) {
        if (TextUtils.isEmpty(rootPath)) {
            rootPath = File.separator;
        }

        // The filter is built once per setup from the root and reused by every later loadFiles
        // call, including those for subdirectories.
        fileFilter = createFileFilter(rootPath);

        adapter = new FileListAdapter(this, isCategoryMode(), numberOfColumns > 0);
        adapter.setCheckboxHidesDirs(onlySelectFile);

        multiSelect = multi;
        gridColumns = numberOfColumns;
        // Multi-select is entered here directly rather than through setMultiSelect, because
        // setMultiSelect does nothing while currentPath is still null, as it is before the first
        // navigateTo below.
        if (multiSelect) {
            adapter.setSelectionMode(true);
            FragmentActivity activity;
            if ((activity = getActivity()) instanceof MultiSelectListener) {
                ((MultiSelectListener) activity).onMultiSelectEntered(this);
            }
        } else {
            adapter.setSelectionMode(false);
        }

        LinearLayoutManager lm;
        // When the adapter reports the alternate layout, a grid with gridColumns spans per row is
        // used; otherwise a vertical list.
        if (adapter.getAltLayout()) {
            GridLayoutManager glm = new GridLayoutManager(getContext(), gridColumns);
            glm.setOrientation(GridLayoutManager.VERTICAL);
            lm = glm;
        } else {
            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            lm = llm;
        }

        recyclerView.setLayoutManager(lm);
        recyclerView.setAdapter(adapter);

        if (!TextUtils.isEmpty(initPath) && !initPath.equals(rootPath)) {
            File dir = new File(initPath);
            if (dir.exists() && dir.isDirectory()) {
                pathHistory.push(rootPath);
                navigateTo(initPath);
                return;
            }
        }

        navigateTo(rootPath);
    }

    /**
     * Returns 0, meaning the list layout, unless AppState.vendorBuild is set. Otherwise the screen
     * width minus the menu width is divided by a 144 dp item width, rounding down. At density 2.0
     * an item is 288 px, so a 1920 px screen with a 400 px menu gives 1520 / 288 = 5 columns. A
     * menu wider than the screen gives zero or a negative count, which also means list layout.
     */
    private int computeGridColumns() {
        if (!AppState.vendorBuild) {
            return 0;
        }

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        int itemWidth = Math.round(dm.density * 144);
        int menuWidth = res.getDimensionPixelSize(R.dimen.rentevio__menu_min_width);

        return (dm.widthPixels - menuWidth) / itemWidth;
    }

    private void notifySelectionChanged() {
        FragmentActivity activity;
        if ((activity = getActivity()) != null && activity instanceof SelectionListener) {
            ((SelectionListener) activity).onSelectionChanged(this);
        }
    }

    private String getRootPath() {
        // With no history the current directory is the root.
        if (pathHistory.empty()) return currentPath;

        return pathHistory.get(0);
    }

    private boolean isOnlySelectFile() {
        return adapter.getCheckboxHidesDirs();
    }

    private void setCurrentPath(String path) {
        currentPath = path;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the progress state and any listing that a background load could not show while
        // the fragment was not resumed.
        progressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        if (pendingFiles != null) {
            adapter.setItems(pendingFiles);
            pendingFiles = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain list manager is set first. setupList later replaces it with the grid or list
        // manager it picks, while the branch that reuses the existing adapter replaces it only for
        // the grid.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        FrameLayout frameLayout = new FrameLayout(getActivity());
        recyclerView = (RecyclerView) inflater.inflate(R.layout.rentevio__recyclerview, container, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setOnKeyListener(this);
        recyclerView.setFocusable(true);
        recyclerView.setFocusableInTouchMode(true);
        recyclerView.requestFocus();

        String rootPath = null;
        String initPath = null;
        boolean multi = false;
        boolean onlySelectFile = false;
        int numColumns = 0;

        // State comes from the saved instance state first, then from this instance's own fields if
        // a list was already set up, and otherwise from the arguments. A missing column count
        // falls back to computeGridColumns.
        if (savedInstanceState != null) {
            rootPath = savedInstanceState.getString("root_path");
            initPath = savedInstanceState.getString("init_path");
            multi = savedInstanceState.getBoolean("multi_select_mode", false);
            onlySelectFile = savedInstanceState.getBoolean("only_select_file", false);
            numColumns = savedInstanceState.getInt("columns", computeGridColumns());
            setupList(rootPath, initPath, multi, onlySelectFile, numColumns);
        } else if (currentPath != null && adapter != null) {
            // The view is recreated while the fragment keeps its adapter and path
            if (adapter.getAltLayout()) recyclerView.setLayoutManager(new GridLayoutManager(getContext(), gridColumns));
            recyclerView.setAdapter(adapter);
            // Reloads the current directory. The path equals currentPath, so no history entry is
            // pushed.
            navigateTo(currentPath);
        } else {
            Bundle args = getArguments();
            if (args != null) {
                rootPath = args.getString("root_path");
                initPath = args.getString("init_path");
                multi = args.getBoolean("multi_select_mode", false);
                onlySelectFile = args.getBoolean("only_select_file", false);
                numColumns = args.getInt("columns", computeGridColumns());
            }
            // With no arguments this runs with nulls and zero columns, which opens the file-system
            // root as a list.
            setupList(rootPath, initPath, multi, onlySelectFile, numColumns);
        }

        // The progress bar below is created after setupList has already started the first load.
        // This works because onPreExecute and onPostExecute touch the bar only when the fragment
        // is resumed, which it is not during onCreateView.
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayout.addView(recyclerView, clp);

        // Starts hidden; onResume() sets it from the loading flag.
        progressBar = new ProgressBar(getActivity());
        progressBar.setVisibility(View.INVISIBLE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        frameLayout.addView(progressBar, lp);

        return frameLayout;
    }

    /**
     * Does nothing before the first navigation (currentPath null) or when the mode is unchanged.
     * Leaving the mode clears the selection first, so the adapter and listeners see an empty
     * selection before the checkboxes are turned off.
     */
    public void setMultiSelect(boolean multi) {
        if (getCurrentPath() != null && multiSelect != multi) {
            if (multi) {
                multiSelect = true;
                adapter.setSelectionMode(true);
                FragmentActivity activity;
                if ((activity = getActivity()) instanceof MultiSelectListener) {
                    ((MultiSelectListener) activity).onMultiSelectEntered(this);
                }
            } else {
                multiSelect = false;
                clearSelection();
                adapter.setSelectionMode(false);
                FragmentActivity activity;
                if ((activity = getActivity()) instanceof MultiSelectListener) {
                    ((MultiSelectListener) activity).onMultiSelectExited(this);
                }
            }
        }
    }

    protected boolean isCategoryMode() {
        return false;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    /**
     * Reloads the current directory in place, leaving the history unchanged. It is ignored while a
     * load is running.
     */
    public void refresh() {
        String dir = getCurrentPath();
        if (dir != null) {
            navigateTo(dir);
        }
    }

    /**
     * Always notifies the listener and redraws the whole list, even when nothing was selected.
     */
    public void clearSelection() {
        for (FolderItem item : selectedFiles) {
            item.setSelected(false);
        }
        selectedFiles.clear();
        notifySelectionChanged();
        adapter.notifyDataSetChanged();
    }

    /**
     * Converts the selection into FtpEntry objects in selection order. Each entry carries the
     * item's size and stores childCount as its index, so a file item gives index 1.
     */
    public ArrayList<FtpEntry> getSelectedFiles() {
        ArrayList<FtpEntry> result = new ArrayList<>(selectedFiles.size());
        for (FolderItem item : selectedFiles) {
            FtpEntry entry = new FtpEntry(item.getUri(), item.isDirectory());
            entry.size = item.size;
            entry.index = item.childCount;
            result.add(entry);
        }
        return result;
    }

    /**
     * Null means loadFiles lists every entry without filtering.
     */
    protected FileFilter createFileFilter(String directoryPath) {
        return null;
    }

    public FileFilter getFileFilter() {
        return fileFilter;
    }

    /**
     * Runs on the AsyncTask's worker thread when shouldLoadAsync is true. A missing or unreadable
     * directory yields an empty list, not null. Each entry is checked against selectedFiles, so
     * items selected before a reload stay checked in the new instances. The result is sorted with
     * FolderComparator.
     */
    protected List<FolderItem> loadFiles(String directoryPath) {
        File dir = new File(directoryPath);
        File[] files = fileFilter != null ? dir.listFiles(fileFilter) : dir.listFiles();
        if (files == null || files.length == 0) {
            return new ArrayList<>();
        }

        List<FolderItem> fileList = new ArrayList<>();
        for (File file : files) {
            FolderItem item = new FolderItem(Uri.fromFile(file), file.isDirectory());
            item.size = file.length();
            item.setSelected(selectedFiles.contains(item));

            if (item.isDirectory()) {
                // Directories without visible entries are skipped
                File[] children = fileFilter != null ? file.listFiles(fileFilter) : file.listFiles();
                if (children != null) {
                    item.childCount = children.length;
                }
                if (item.childCount <= 0) continue;
            } else {
                // Files count as one child, and only files get lastModified.
                item.childCount = 1;
                item.lastModified = file.lastModified();
            }

            fileList.add(item);
        }

        Collections.sort(fileList, new FolderItem.FolderComparator());
        return fileList;
    }

    public String getCurrentPath() {
        return currentPath;
    }

    /**
     * Returns at once while a load runs, leaving currentPath and the history untouched. The old
     * directory is pushed only when moving to a different path, so reloading the same directory
     * does not grow the history. The async branch clears the list first, so the old listing is not
     * shown under the new path.
     */
    protected void navigateTo(String directoryPath) {
        if (loading) return;

        String cwd;
        if ((cwd = getCurrentPath()) != null && !cwd.equals(directoryPath)) {
            pathHistory.push(cwd);
        }
        setCurrentPath(directoryPath);
        if (shouldLoadAsync()) {
            adapter.clearItems();
            new AsyncTask<String, Void, List<FolderItem>>() {
                @Override
                protected List<FolderItem> doInBackground(String... params) {
                    return loadFiles(params[0]);
                }

                @Override
                protected void onPostExecute(List<FolderItem> result) {
                    // loading is cleared even when the fragment is not resumed, so a later
                    // navigation is not blocked. The listing itself then waits in pendingFiles for
                    // onResume.
                    loading = false;
                    if (result != null) {
                        if (FileBrowserFragment.this.isResumed()) {
                            progressBar.setVisibility(View.INVISIBLE);
                            adapter.setItems(result);
                            pendingFiles = null;
                        } else {
                            pendingFiles = result;
                        }
                    }
                }

                @Override
                protected void onPreExecute() {
                    loading = true;
                    if (FileBrowserFragment.this.isResumed()) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }.execute(directoryPath);
        } else {
            // The synchronous branch loads on the calling thread and never sets loading.
            List<FolderItem> fileList = loadFiles(directoryPath);
            if (fileList != null) {
                adapter.setItems(fileList);
                pendingFiles = null;
            }
        }
    }

    protected boolean shouldLoadAsync() {
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the root and the current directory are saved. After a restore, setupList rebuilds a
        // one-entry history, so Back from the restored directory goes straight to the root.
        outState.putString("root_path", getRootPath());
        outState.putString("init_path", getCurrentPath());
        outState.putBoolean("multi_select_mode", isMultiSelect());
        outState.putBoolean("only_select_file", isOnlySelectFile());
        outState.putInt("columns", gridColumns);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a listing that would otherwise be applied to a view that no longer exists.
        pendingFiles = null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FolderItem item = adapter.getItem(position);

        // In multi-select a tap toggles the item instead of opening it. Only the tapped row is
        // rebound, not the whole list.
        if (multiSelect) {
            if (item.isDirectory() && adapter.getCheckboxHidesDirs()) {
                return;
            }

            item.setSelected(!item.isSelected());
            if (item.isSelected()) {
                selectedFiles.add(item);
            } else {
                selectedFiles.remove(item);
            }
            notifySelectionChanged();
            adapter.bindCheckAndFavourite(view);
        } else {
            // Outside multi-select, directories are entered and files are opened.
            if (item.isDirectory()) {
                navigateTo(item.getUri().getPath());
            } else {
                openFile(view.getContext(), item.getUri());
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        FolderItem item = adapter.getItem(position);
        handleItemLongPress(view, item);
        // Always reports the long press as consumed, whether or not anything changed.
        return true;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Back is acted on when the key is released. It first leaves multi-select; otherwise it
        // goes back one directory. It is returned unhandled only when there is no history.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (multiSelect) {
                setMultiSelect(false);
                return true;
            } else if (!pathHistory.isEmpty()) {
                // Like every navigation, Back waits for a running load.
                if (loading) return true;
                // Both pops are needed because navigateTo pushes currentPath again. With history
                // [/r, /r/a] and current /r/a/b, dir becomes /r/a and currentPath becomes /r.
                // navigateTo then pushes /r back, leaving history [/r] and current /r/a. From a
                // one-entry history currentPath becomes null, so nothing is pushed.
                String dir = pathHistory.pop();
                setCurrentPath(pathHistory.isEmpty() ? null : pathHistory.pop());
                navigateTo(dir);
                return true;
            }
        }
        return false;
    }

    /**
     * Hooks the host activity may implement. Returning true means the activity handled the event,
     * and the fragment skips its own default.
     */
    public interface FileActionListener {
        boolean onFileOpen(Uri uri);
        boolean onFileLongPress(View view, FolderItem item);
    }

    public interface MultiSelectListener {
        void onMultiSelectEntered(FileBrowserFragment fragment);
        void onMultiSelectExited(FileBrowserFragment fragment);
    }

    public interface SelectionListener {
        void onSelectionChanged(FileBrowserFragment fileBrowserFragment);
    }
}
