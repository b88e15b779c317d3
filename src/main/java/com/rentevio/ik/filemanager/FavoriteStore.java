/*
 * Keeps a process-wide list of favorite folders, each a path plus a display name, and mirrors it
 * to a JSON array file named favorites in the app's files directory. The single instance is built
 * on the first getInstance call, which reads the file once. After that the in-memory list is the
 * source, and every call that changes it rewrites the whole file. Folders are matched by the path
 * of a FolderItem's URI, so through addFavorite a path is stored at most once.
 */
package com.rentevio.ik.filemanager;

import android.util.JsonWriter;

import com.rentevio.remote.AppState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FavoriteStore {
    private static FavoriteStore instance;
    private List<Favorite> favorites = new ArrayList<>();
    private File dataDir;
    private File favoritesFile;

    public static class Favorite {
        public String path;
        public String name;

        private Favorite(String path, String name) {
            this.path = path;
            this.name = name;
        }
    }

    /**
     * Runs once, inside getInstance's lock. AppState's application must already be available,
     * since the files directory comes from it.
     */
    private FavoriteStore() {
        dataDir = AppState.getApplication().getFilesDir();
        favoritesFile = new File(dataDir, "favorites");
        loadFavorites();
    }

    public static FavoriteStore getInstance() {
        if (instance == null) {
            synchronized (FavoriteStore.class) {
                if (instance == null) {
                    instance = new FavoriteStore();
                }
            }
        }
        return instance;
    }

    /**
     * A missing or zero-length file leaves the list empty. Otherwise the file is read into one
     * buffer sized from its length and parsed as an array of objects with path and name keys. A
     * parse failure before clear leaves the list as it was. A bad entry later in the array keeps
     * the entries read before it and drops the rest, and the error is only printed.
     */
    private void loadFavorites() {
        if (favoritesFile.exists() && favoritesFile.length() > 0) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(favoritesFile);
                byte[] buffer = new byte[(int) favoritesFile.length()];
                in.read(buffer);

                JSONArray jsonArray = new JSONArray(new String(buffer, "UTF-8"));
                favorites.clear();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    favorites.add(new Favorite(
                            obj.getString("path"),
                            obj.getString("name")
                    ));
                }
            } catch (IOException | JSONException ex) {
                ex.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Rewrites the file from scratch with the full list, e.g.
     * [{"path":"/sdcard/Music","name":"Music"}]. Write errors are printed and not reported to the
     * caller, so the in-memory list can be ahead of the file.
     */
    private void saveFavorites() {
        if (!dataDir.exists()) {
            dataDir.mkdirs();
        }

        OutputStreamWriter out = null;
        JsonWriter jsonWriter = null;

        try {
            out = new OutputStreamWriter(new FileOutputStream(favoritesFile), "UTF-8");
            jsonWriter = new JsonWriter(out);

            jsonWriter.beginArray();
            for (Favorite favorite : favorites) {
                jsonWriter.beginObject();
                jsonWriter.name("path").value(favorite.path);
                jsonWriter.name("name").value(favorite.name);
                jsonWriter.endObject();
            }
            jsonWriter.endArray();

        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (jsonWriter != null) {
                try {
                    jsonWriter.close();
                } catch (IOException ignored) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * An out-of-range index throws from List.remove before anything is written.
     */
    public synchronized void removeFavoriteAt(int index) {
        favorites.remove(index);
        saveFavorites();
    }

    public synchronized void addFavorite(FolderItem item) {
        // Adding a path that is already present does nothing and skips the write.
        for (Favorite favorite : favorites) {
            if (favorite.path.equals(item.getUri().getPath())) {
                return;
            }
        }

        favorites.add(new Favorite(item.getUri().getPath(), item.getName()));
        saveFavorites();
    }

    public synchronized void clearFavorites() {
        // Skips the write when the list is already empty.
        if (favorites.size() > 0) {
            favorites.clear();
            saveFavorites();
        }
    }

    public synchronized void removeFavorite(FolderItem item) {
        int idx = 0;
        for (Favorite favorite : favorites) {
            if (favorite.path.equals(item.getUri().getPath())) {
                favorites.remove(idx);
                saveFavorites();
                // The loop must stop right after remove, because continuing a for-each over a list
                // that was just modified throws ConcurrentModificationException. So only the first
                // matching entry is removed.
                break;
            }
            idx++;
        }
    }

    /**
     * Returns the store's own list, not a copy, so later add and remove calls show up in it.
     */
    public List<Favorite> getFavorites() {
        return favorites;
    }

    public synchronized boolean isFavorite(FolderItem item) {
        for (Favorite favorite : favorites) {
            if (favorite.path.equals(item.getUri().getPath())) {
                return true;
            }
        }
        return false;
    }
}
