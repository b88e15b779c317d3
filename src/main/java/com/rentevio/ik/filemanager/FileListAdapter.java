/*
 * Shows a folder's entries as RecyclerView rows, each with an icon, a name, a size or child count,
 * a selection checkbox and a favourite toggle. setItems copies a list into the adapter, and
 * bindItem fills a row from it. bindItem also stores the row's position as the tag of both the row
 * and its favourite view, and onClick and onLongClick read that tag back. Favourite taps go to
 * FavoriteStore, while other taps go to the fragment when it implements the AdapterView item click
 * or long-click listener. selectionMode and checkboxHidesDirs decide which rows show the checkbox
 * and the favourite toggle.
 */
package com.rentevio.ik.filemanager;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.rentevio.skyworthled.teacher.R;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件列表适配器
 */
final class FileListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
    private boolean favouriteEnabled;
    private boolean altLayout;
    private List<FolderItem> items = new ArrayList<>();
    /**
     * Held softly, so once it is cleared, icons stop loading and clicks and long clicks are no
     * longer forwarded.
     */
    private SoftReference<Fragment> listenerRef;

    private boolean selectionMode;
    /**
     * When set, directory rows hide their checkbox in selection mode.
     */
    private boolean checkboxHidesDirs;

    FileListAdapter(Fragment listener, boolean favouriteEnabled, boolean altLayout) {
        this.listenerRef = new SoftReference<>(listener);
        this.favouriteEnabled = favouriteEnabled;
        this.altLayout = altLayout;
    }

    /**
     * Picks the unit by strict greater-than, so 1024 bytes prints "1024 B", 1536 prints "1.5 KB"
     * and 2621440 prints "2.50 MB"; zero and negative sizes print "0 B".
     */
    private static String formatSize(long size) {
        if (size > 1048576L) {
            return String.format("%.2f MB", size / 1024f / 1024f);
        } else if (size > 1024) {
            return String.format("%.1f KB", size / 1024f);
        } else if (size > 0) {
            return String.format("%d B", (int) size);
        }
        return "0 B";
    }

    public FolderItem getItem(int pos) {
        return items.get(pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public FileViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Both click listeners are set once per inflated view, with the adapter itself as
        // listener; the row is later identified by its tag, not by the holder.
        final View view = View.inflate(parent.getContext(), getAltLayout() ? R.layout.rentevio__item_file_info2 : R.layout.rentevio__item_file_info, null);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        FileViewHolder holder = new FileViewHolder(view);
        holder.favouriteView.setOnClickListener(this);
        return holder;
    }

    /**
     * Applies to an already bound row the same checkbox and favourite rules as bindItem, relying
     * on the position tag bindItem stored on the row.
     */
    void bindCheckAndFavourite(View itemView) {
        int pos = (Integer) itemView.getTag();
        FolderItem item = items.get(pos);
        CheckBox checkBox = itemView.findViewById(R.id.checkbox);
        if (selectionMode) {
            checkBox.setChecked(item.isSelected());
            checkBox.setVisibility(checkboxHidesDirs && item.isDirectory() ? View.GONE : View.VISIBLE);
        } else {
            checkBox.setVisibility(View.GONE);
        }
        View favouriteView = itemView.findViewById(R.id.favourite);
        // The favourite toggle appears only for files, only outside selection mode, and only when
        // enabled in the constructor.
        if (favouriteEnabled && !selectionMode && !item.isDirectory()) {
            favouriteView.setVisibility(View.VISIBLE);
            favouriteView.setActivated(FavoriteStore.getInstance().isFavorite(item));
        } else {
            favouriteView.setVisibility(View.GONE);
        }
    }

    public void bindItem(FileViewHolder holder, int pos) {
        final FolderItem item = items.get(pos);
        holder.itemView.setTag(pos);
        // The favourite view gets the same position tag, so onClick can find the item from either
        // view.
        holder.favouriteView.setTag(holder.itemView.getTag());
        holder.nameView.setText(item.getName());

        final Fragment listener = listenerRef.get();
        if (listener != null) {
            // 设置图标
            int iconRes = FileUtils.iconForItem(item);
            RequestOptions opts = new RequestOptions().placeholder(iconRes).error(iconRes).centerCrop();
            // 根据最后修改时间生成一个校验串 modifiedTime
            if (R.drawable.rentevio__icon_image == iconRes ||
                    R.drawable.rentevio__icon_video == iconRes || R.drawable.rentevio__icon_mp4 == iconRes) {
                if (item.lastModified > 0) {
                    // The signature keys Glide's cache on lastModified, so a changed file gets a
                    // new thumbnail instead of the cached one; with no known time the default key
                    // is used.
                    opts = opts.signature(new MediaStoreSignature("", item.lastModified, 0));
                }
                Glide.with(listener).load(item.getDisplayUri()).apply(opts).into(holder.icon);
            } else {
                // Other types just show their type icon, loaded through Glide so it replaces any
                // earlier request on a recycled view.
                Glide.with(listener).load(com.rentevio.common.util.ResourceUtils.getResource(holder.icon.getContext(), iconRes)).apply(opts).into(holder.icon);
            }
        }
        // 设置信息
        holder.infoView.setText(item.isDirectory() ?
                (item.childCount > 0 ? String.valueOf(item.childCount) : "") :
                formatSize(item.size));

        if (selectionMode) {
            holder.checkBox.setChecked(item.isSelected());
            holder.checkBox.setVisibility(checkboxHidesDirs && item.isDirectory() ? View.GONE : View.VISIBLE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
        }
        if (favouriteEnabled && !selectionMode && !item.isDirectory()) {
            holder.favouriteView.setVisibility(View.VISIBLE);
            holder.favouriteView.setActivated(FavoriteStore.getInstance().isFavorite(item));
        } else {
            holder.favouriteView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<FolderItem> items) {
        this.items.clear();
        // Copies the given list, so later changes to the caller's list do not reach the adapter
        // until setItems is called again.
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((FileViewHolder) holder, position);
    }

    void setCheckboxHidesDirs(boolean checkboxHidesDirs) {
        this.checkboxHidesDirs = checkboxHidesDirs;
    }

    boolean getCheckboxHidesDirs() {
        return checkboxHidesDirs;
    }

    void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Rebinds every row, since checkbox and favourite visibility both depend on selectionMode.
        notifyDataSetChanged();
    }

    boolean getAltLayout() {
        return altLayout;
    }

    @Override
    public void onClick(View v) {
        int pos = (Integer) v.getTag();
        // Drops clicks whose tag no longer fits the list, for example after clearItems emptied it
        // before the row was rebound.
        if (pos < items.size()) {
            // 收藏
            if (v.getId() == R.id.favourite) {
                FolderItem favoriteItem = items.get(pos);
                // Flips the view's activated state and then the stored favourite, so the icon
                // updates without a rebind.
                if (v.isActivated()) {
                    v.setActivated(false);
                    FavoriteStore.getInstance().removeFavorite(favoriteItem);
                } else {
                    v.setActivated(true);
                    FavoriteStore.getInstance().addFavorite(favoriteItem);
                }
                return;
            }
            // 打开
            Fragment listener = listenerRef.get();
            if (listener != null) {
                // The AdapterView argument is null; listeners get only the view, position and item
                // id.
                if (listener instanceof AdapterView.OnItemClickListener) {
                    ((AdapterView.OnItemClickListener) listener)
                            .onItemClick(null, v, pos, getItemId(pos));
                }
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        int pos = (Integer) v.getTag();
        if (pos < items.size()) {
            Fragment listener = listenerRef.get();
            if (listener != null) {
                if (listener instanceof AdapterView.OnItemLongClickListener) {
                    ((AdapterView.OnItemLongClickListener) listener)
                            .onItemLongClick(null, v, pos, getItemId(pos));
                }
            }
        }
        // Returns true even when no listener handled it, so a long press never also fires a click.
        return true;
    }

    static class FileViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView nameView;
        private TextView infoView;
        private CheckBox checkBox;
        private View favouriteView;

        FileViewHolder(View itemView) {
            super(itemView);
            this.icon = itemView.findViewById(R.id.icon);
            this.nameView = itemView.findViewById(R.id.name);
            this.infoView = itemView.findViewById(R.id.info);
            this.checkBox = itemView.findViewById(R.id.checkbox);
            // The checkbox takes neither clicks nor focus, so taps reach the row's click listener
            // and the checked state comes only from the item during binding.
            this.checkBox.setClickable(false);
            this.checkBox.setFocusable(false);
            this.favouriteView = itemView.findViewById(R.id.favourite);
        }
    }
}
