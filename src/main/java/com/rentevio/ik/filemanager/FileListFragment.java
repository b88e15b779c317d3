/*
 * Shows the favorites in a grid whose column count depends on screen width. It receives item taps
 * and long presses forwarded from `FavoritesAdapter`. A long press is offered to the host activity
 * first; if the activity does not claim it, selection mode starts. In selection mode each tap
 * removes an entry, the back key leaves the mode, and the clear-all menu item is hidden. Clearing
 * all favorites is a two-step flow: the menu opens a confirmation dialog targeted at this fragment
 * with `action_clear` as request code, and `onPositiveButtonClicked` then empties the store. The
 * host activity hears about file opens, long presses and mode changes through the three nested
 * listener interfaces.
 */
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

import com.rentevio.skyworthled.teacher.R;
import com.rentevio.remote.BaseFragment;
import com.rentevio.remote.RemoteController;

import java.io.File;

/**
 * 显示收藏夹的Fragment
 */
public class FileListFragment extends BaseFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        com.avast.android.dialogs.iface.IPositiveButtonDialogListener {
    /**
     * Null until `onCreateOptionsMenu` has found an AppCompat host.
     */
    private android.support.v7.app.ActionBar actionBar;
    /**
     * Created in `onCreateView`. The menu, back and click handlers all dereference it, so they
     * assume the view has been created.
     */
    private FavoritesAdapter adapter;

    /**
     * Counts the 144dp columns that fit beside the menu. Example: width 1920 px at density 2.0
     * gives itemWidth 288; with a 320 px menu, (1920 - 320) / 288 = 5 columns. A narrower screen
     * still gets one.
     */
    private int computeColumnCount() {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        int itemWidth = Math.round(144.0F * dm.density);
        int menuWidth = res.getDimensionPixelSize(R.dimen.rentevio__menu_min_width);
        return Math.max(1, (dm.widthPixels - menuWidth) / itemWidth);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        // The column count is computed once per view creation and not updated while the view
        // exists.
        GridLayoutManager lm = new GridLayoutManager(activity, computeColumnCount());
        lm.setOrientation(GridLayoutManager.VERTICAL);

        // The adapter keeps only a soft reference to this fragment, for routing item clicks back
        // here.
        adapter = new FavoritesAdapter(this);

        // Not attached to the container here, because the fragment framework attaches the returned
        // view itself.
        RecyclerView view = (RecyclerView) inflater.inflate(R.layout.rentevio__recyclerview, container, false);
        view.setLayoutManager(lm);
        view.setAdapter(adapter);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, `onCreateOptionsMenu` and `onPrepareOptionsMenu` are never invoked
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem menuItem = menu.findItem(R.id.action_clear);
        if (menuItem != null) {
            // Clear-all is hidden while entries are being removed one by one. `dismissActionMode`
            // invalidates the menu after each mode change, so this runs again.
            menuItem.setVisible(!adapter.isSelectionMode());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.rentevio__menu_favorites, menu);

        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof android.support.v7.app.AppCompatActivity) {
            android.support.v7.app.AppCompatActivity appCompatActivity = (android.support.v7.app.AppCompatActivity) activity;
            // The action bar is kept only when the host is an AppCompatActivity.
            // Otherwise dismissActionMode does nothing.
            actionBar = appCompatActivity.getSupportActionBar();
        }
    }

    @Override
    protected void onControllerChanged(RemoteController controller) {
        super.onControllerChanged(controller);

        // After the base class handles the new controller, every item is rebound.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (R.id.action_clear == id) {
            // Clearing asks for confirmation first. The store is emptied later in onPositiveButtonClicked(int), which
            // acts only when it is handed action_clear.
            com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder builder = (com.avast.android.dialogs.fragment.SimpleDialogFragment.SimpleDialogBuilder) com.avast.android.dialogs.fragment.SimpleDialogFragment.createBuilder(getActivity(), getFragmentManager())
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(R.string.rentevio__message_clear_favorites)
                    .setPositiveButtonText(android.R.string.ok)
                    .setTargetFragment(this, R.id.action_clear);
            builder.show();
            // Consumes the menu selection; the actual clearing waits for the dialog's positive
            // button.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves selection mode and consumes the press. Only outside the mode does the
        // base class handle it.
        if (adapter.isSelectionMode()) {
            setFavoriteMode(false);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Does nothing when already in the requested mode. Otherwise it flips the adapter, tells a
     * `FavoriteListener` host (`onFavoriteAdded` when turning on, `onFavoriteRemoved` when turning
     * off), and refreshes the menu.
     */
    public void setFavoriteMode(boolean on) {
        if (adapter.isSelectionMode() != on) {
            if (on) {
                adapter.setSelectionMode(true);
                FragmentActivity activity = getActivity();
                if (activity instanceof FavoriteListener) {
                    ((FavoriteListener) activity).onFavoriteAdded(this);
                }
            } else {
                adapter.setSelectionMode(false);
                FragmentActivity activity = getActivity();
                if (activity instanceof FavoriteListener) {
                    ((FavoriteListener) activity).onFavoriteRemoved(this);
                }
            }

            // Invalidates the options menu so the clear-all item's visibility matches the new
            // mode.
            dismissActionMode();
        }
    }

    @Override
    public void onPositiveButtonClicked(int which) {
        // Positive clicks from dialogs with any other request code are ignored.
        if (which == R.id.action_clear) {
            FavoriteStore store = FavoriteStore.getInstance();
            store.clearFavorites();

            // The store has been emptied, so every item is rebound.
            adapter.notifyDataSetChanged();
        }
    }

    private void dismissActionMode() {
        if (actionBar != null) {
            actionBar.invalidateOptionsMenu();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 移除
        if (adapter.isSelectionMode()) {
            // In selection mode a tap removes the entry instead of opening it, and the mode stays
            // on for further removals.
            adapter.removeFavorite(position);
            return;
        }

        String path = adapter.getItem(position).path;
        File file = new File(path);

        // An existing file is handed to the context only if it implements `FileOpenListener`;
        // otherwise the tap has no effect. A missing file shows a short snackbar instead.
        if (file.exists()) {
            Context context = view.getContext();

            if (context instanceof FileOpenListener) {
                ((FileOpenListener) context).onFileOpen(file);
            }
        } else {
            // 文件不存在提示
            View contentView = getActivity().findViewById(android.R.id.content);
            // Without a content view there is nowhere to anchor the snackbar, so the tap is
            // dropped silently.
            if (contentView == null) {
                return;
            }
            Snackbar.make(contentView, R.string.rentevio__file_not_found, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press during selection mode changes nothing but is still reported as handled.
        if (!adapter.isSelectionMode()) {
            final FragmentActivity activity = getActivity();
            if (activity != null && activity instanceof FileLongClickListener) {
                File file = new File(adapter.getItem(position).path);
                // The host activity can claim the long press by returning true, and in that case
                // selection mode is not entered.
                if (((FileLongClickListener) activity).onFileLongClick(view, file)) {
                    return true;
                }
            }

            setFavoriteMode(true);
        }

        return true;
    }

    public interface FileOpenListener {
        void onFileOpen(File file);
    }

    /**
     * Returning true means the host handled the long press and the fragment will not enter
     * selection mode.
     */
    public interface FileLongClickListener {
        boolean onFileLongClick(View view, File file);
    }

    /**
     * `onFavoriteAdded` is called when selection mode turns on, and `onFavoriteRemoved` when it
     * turns off.
     */
    public interface FavoriteListener {
        void onFavoriteAdded(FileListFragment fragment);
        void onFavoriteRemoved(FileListFragment fragment);
    }
}
