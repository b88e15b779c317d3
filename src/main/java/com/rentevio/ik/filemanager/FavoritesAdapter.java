/*
 * Shows the favorites from `FavoriteStore` as grid items, each with a name, a selection marker and
 * a thumbnail or file-type icon loaded through Glide. Taps and long presses on an item view are
 * passed back to the owning `FileListFragment` along with the item's position. The position comes
 * from the view tag set during binding. `FileListFragment` toggles the selection-mode flag, which
 * shows or hides the markers on every item. Removal goes through the store by position and then
 * rebinds the whole list.
 */
package com.rentevio.ik.filemanager;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;
import com.rentevio.common.util.ResourceUtils;
import com.rentevio.skyworthled.teacher.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.List;

final class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.ItemViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Held softly so the adapter does not keep the fragment alive. Once it is cleared, binding
     * stops after the title and marker, and clicks are ignored.
     */
    private SoftReference<FileListFragment> listenerRef;
    /**
     * Fetched once in the constructor. Positions passed to `getItem` and read from view tags index
     * into this list.
     */
    private List<FavoriteStore.Favorite> favorites;
    private boolean selectionMode;

    FavoritesAdapter(FileListFragment listener) {
        listenerRef = new SoftReference<>(listener);
        favorites = FavoriteStore.getInstance().getFavorites();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each created view gets this adapter as its click and long-click listener once. Recycled
        // views keep those listeners and only have their tag refreshed on each bind.
        final View view = View.inflate(parent.getContext(), R.layout.rentevio__item_favorite, null);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        FavoriteStore.Favorite item = favorites.get(position);

        final View view = holder.itemView;
        // Re-set on every bind so a recycled view reports its current position to `onClick` and
        // `onLongClick`, not a stale one.
        view.setTag(position);

        // 编辑模式下显示的标记
        holder.icon.setVisibility(selectionMode ? View.VISIBLE : View.INVISIBLE);

        // 名称
        holder.title.setText(item.name);

        // 加载缩略图或文件类型图标
        final FileListFragment listener = listenerRef.get();
        // Glide is bound to the fragment, so without it the thumbnail request is skipped and the
        // view keeps whatever image it had.
        if (listener == null) {
            return;
        }

        // One icon id serves three purposes: it is the placeholder, the error image, and the
        // switch that decides whether the file itself is decoded.
        int resId = FileUtils.getIconForExtension(FileUtils.getExtension(item.path));

        RequestOptions options = new RequestOptions().placeholder(resId).error(resId).centerCrop();

        RequestBuilder<Drawable> request;
        // For image and video icons, the real file is loaded. The signature carries the file's
        // last-modified time, so rewriting the file changes the cache key. For example, a time of
        // 1000 becoming 2000 forces a fresh decode instead of reusing the old thumbnail.
        if (R.drawable.rentevio__icon_image == resId
                || R.drawable.rentevio__icon_video == resId
                || R.drawable.rentevio__icon_mp4 == resId
                ) {
            File file = new File(item.path);
            options = options.signature(new MediaStoreSignature("", file.lastModified(), 0));
            request = Glide.with(listener).load(file).apply(options);
        } else {
            // Other file types only show the type icon, resolved from the resource id.
            request = Glide.with(listener).load(ResourceUtils.getResource(holder.thumbnail.getContext(), resId)).apply(options);
        }
        request.into(holder.thumbnail);
    }

    public void removeFavorite(int position) {
        // The adapter position is used directly as the store index, then every item is rebound.
        FavoriteStore.getInstance().removeFavoriteAt(position);
        notifyDataSetChanged();
    }

    void setSelectionMode(boolean selectionMode) {
        // Notifies only on an actual change, so repeated calls with the same value do not rebind
        // the list.
        if (this.selectionMode != selectionMode) {
            this.selectionMode = selectionMode;
            notifyDataSetChanged();
        }
    }

    boolean isSelectionMode() {
        return selectionMode;
    }

    public FavoriteStore.Favorite getItem(int position) {
        return favorites.get(position);
    }

    @Override
    public int getItemCount() {
        return favorites.size();
    }

    @Override
    public void onClick(View v) {
        final FileListFragment listener = listenerRef.get();
        if (listener != null) {
            // The tag written in `onBindViewHolder` gives the position. The `AdapterView` argument
            // is null because no `AdapterView` exists here.
            int position = (int) v.getTag();
            listener.onItemClick(null, v, position, getItemId(position));
        }
    }

    @Override
    public boolean onLongClick(View v) {
        final FileListFragment listener = listenerRef.get();
        if (listener != null) {
            int position = (int) v.getTag();
            listener.onItemLongClick(null, v, position, getItemId(position));
            // The press is consumed only when the fragment is still alive. Otherwise `false`
            // leaves it unhandled.
            return true;
        }
        return false;
    }

    /**
     * Finds the thumbnail, marker icon and title views once per created item view, so binding does
     * not search for them again.
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbnail;
        ImageView icon;
        TextView title;

        ItemViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.image);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            title = (TextView) itemView.findViewById(R.id.text);
        }
    }
}
