package com.rentevio.ik.filemanager;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.rentevio.remote.AppResources;
import com.rentevio.remote.BaseFragment;
import com.rentevio.remote.RemoteController;

import java.io.File;

/**
 * 显示收藏夹的Fragment
 */
public class FileListFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        com.avast.android.dialogs.c.c_2 {
    private android.support.v7.app.a_2 actionBar;
    private FavoritesAdapter adapter;

    /**
     * Counts the 144dp columns that fit beside the menu. Example: width 1920 px at density 2.0
     * gives itemWidth 288; with a 320 px menu, (1920 - 320) / 288 = 5 columns.
     */
    private int computeColumnCount() {
        Resources res = r();
        DisplayMetrics dm = res.getDisplayMetrics();
        int itemWidth = Math.round(144.0F * dm.density);
        int menuHeight = res.getDimensionPixelSize(AppResources.DimenIds.rentevio__menu_min_width);
        return (dm.widthPixels - menuHeight) / itemWidth;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = q();

        GridLayoutManager lm = new GridLayoutManager(activity, computeColumnCount());
        lm.b(GridLayoutManager.VERTICAL);

        // The adapter exists only after this runs, so the menu, back and controller callbacks that
        // use it expect the view to have been created.
        adapter = new FavoritesAdapter(this);

        RecyclerView view = (RecyclerView) inflater.inflate(AppResources.LayoutIds.rentevio__recyclerview, container, false);
        view.setLayoutManager(lm);
        view.setAdapter(adapter);
        return view;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        d(true);
    }

    @Override
    public void a(Menu menu) {
        super.a(menu);

        MenuItem menuItem = menu.findItem(AppResources.ElementIds.action_clear);
        if (menuItem != null) {
            // Clear all is hidden while in selection mode.
            menuItem.setVisible(!adapter.isSelectionMode());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(AppResources.MenuIds.rentevio__menu_favorites, menu);

        FragmentActivity activity = q();
        if (activity != null && activity instanceof android.support.v7.app.c_2) {
            android.support.v7.app.c_2 appCompatActivity = (android.support.v7.app.c_2) activity;
            // The action bar is kept only when the host is an android.support.v7.app.c_2.
            // Otherwise dismissActionMode does nothing.
            actionBar = appCompatActivity.g();
        }
    }

    @Override
    protected void onControllerChanged(RemoteController controller) {
        super.onControllerChanged(controller);

        // Rebinds every item when the controller changes.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean a(MenuItem item) {
        int id = item.getItemId();

        if (AppResources.ElementIds.action_clear == id) {
            // Clearing asks for confirmation first. The store is emptied later in c(int), which
            // acts only when it is handed action_clear.
            com.avast.android.dialogs.b.a_2.a_3 builder = (com.avast.android.dialogs.b.a_2.a_3) com.avast.android.dialogs.b.a_2.a(q(), s())
                    .b(android.R.string.dialog_alert_title)
                    .c(AppResources.StringIds.rentevio__message_clear_favorites)
                    .d(android.R.string.ok)
                    .a(this, AppResources.ElementIds.action_clear);
            builder.c();
            return true;
        }

        return super.a(item);
    }

    @Override
    public boolean onBackPressed() {
        if (adapter.isSelectionMode()) {
            // Back first leaves selection mode and is consumed. Only a press outside selection
            // mode reaches the base class.
            setFavoriteMode(false);
            return true;
        }
        return super.onBackPressed();
    }

    public void setFavoriteMode(boolean on) {
        // When the mode is unchanged nothing happens, including no listener call and no action
        // mode dismissal.
        if (adapter.isSelectionMode() != on) {
            if (on) {
                adapter.setSelectionMode(true);
                FragmentActivity activity = q();
                if (activity instanceof FavoriteListener) {
                    ((FavoriteListener) activity).onFavoriteAdded(this);
                }
            } else {
                adapter.setSelectionMode(false);
                FragmentActivity activity = q();
                if (activity instanceof FavoriteListener) {
                    ((FavoriteListener) activity).onFavoriteRemoved(this);
                }
            }

            // Runs on both transitions, entering and leaving.
            dismissActionMode();
        }
    }

    @Override
    public void c(int which) {
        if (which == AppResources.ElementIds.action_clear) {
            FavoriteStore store = FavoriteStore.getInstance();
            store.clear();

            adapter.notifyDataSetChanged();
        }
    }

    private void dismissActionMode() {
        if (actionBar != null) {
            actionBar.f();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 移除
        if (adapter.isSelectionMode()) {
            // In selection mode a tap removes that favorite instead of opening it.
            adapter.removeFavorite(position);
            return;
        }

        String path = adapter.getItem(position).path;
        File file = new File(path);

        // A missing file shows a short notice and is not opened. Its entry stays in favorites.
        if (file.exists()) {
            Context context = view.getContext();

            // Taps look up the open listener on the tapped view's context, while long clicks use
            // the activity.
            if (context instanceof FileOpenListener) {
                ((FileOpenListener) context).onFileOpen(file);
            }
        } else {
            // 文件不存在提示
            View contentView = q().findViewById(android.R.id.content);
            // Without a content view no notice is shown.
            if (contentView == null) {
                return;
            }
            Snackbar.make(contentView, AppResources.StringIds.rentevio__file_not_found, Snackbar.LENGTH_SHORT).f();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (!adapter.isSelectionMode()) {
            final FragmentActivity activity = q();
            if (activity != null && activity instanceof FileLongClickListener) {
                File file = new File(adapter.getItem(position).path);
                // When the activity handles the long click itself, selection mode is not entered.
                if (((FileLongClickListener) activity).onFileLongClick(view, file)) {
                    return true;
                }
            }

            setFavoriteMode(true);
        }

        // Always consumed, even when already in selection mode.
        return true;
    }

    public interface FileOpenListener {
        void onFileOpen(File file);
    }

    public interface FileLongClickListener {
        boolean onFileLongClick(View view, File file);
    }

    public interface FavoriteListener {
        void onFavoriteAdded(FileListFragment fragment);
        void onFavoriteRemoved(FileListFragment fragment);
    }
}
