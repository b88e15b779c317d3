/*
 * Holds one browser entry: a URI, a name taken from its last path segment, a directory flag, a
 * selection flag, and public size, time and child-count fields filled in by callers. An optional
 * display URI can stand in for the real one when shown. Equality goes by URI. The nested
 * comparator puts directories first, then newest first when both times are known, and falls back
 * to name order.
 */
package com.rentevio.ik.filemanager;

import android.net.Uri;

import java.util.Comparator;

public final class FolderItem {
    private Uri uri;
    private String name;
    private boolean selected;
    private boolean directory;
    public long lastModified;
    public long size;
    public int childCount;
    private Uri displayUri;

    public FolderItem(Uri uri, boolean directory) {
        this.uri = uri;
        this.name = uri.getLastPathSegment();
        this.directory = directory;

        // A URI with no last segment, such as a bare root, gets an empty name so name comparison
        // never sees null.
        if (name == null) {
            name = "";
        }
    }

    public Uri getUri() {
        return uri;
    }

    public void setDisplayUri(Uri uri) {
        this.displayUri = uri;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Falls back to the real URI when no display URI has been set.
     */
    public Uri getDisplayUri() {
        return displayUri != null ? displayUri : uri;
    }

    @Override
    public boolean equals(Object o) {
        // Matches another item or a bare `Uri` by the URI alone, ignoring name, flags and counts.
        if (o instanceof FolderItem) {
            return ((FolderItem) o).uri.equals(uri);
        }
        if (o instanceof Uri) {
            return o.equals(uri);
        }
        return super.equals(o);
    }


    public static class FolderComparator implements Comparator<FolderItem> {
        @Override
        public int compare(FolderItem f1, FolderItem f2) {
            // Only the sign of these ±1000 values matters to sorting.
            if (f1.directory && !f2.directory) {
                return -1000;
            }

            if (!f1.directory && f2.directory) {
                return 1000;
            }

            // Times are compared only when both are positive, newest first: 200 against 100 gives
            // -1000. If either time is 0, the items are ordered by name.
            if (f1.lastModified > 0 && f2.lastModified > 0) {
                if (f1.lastModified > f2.lastModified) {
                    return -1000;
                }

                if (f1.lastModified < f2.lastModified) {
                    return 1000;
                }

                return 0;
            }

            return f1.name.compareTo(f2.name);
        }
    }
}
