package com.rentevio.ik.filemanager;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreFragment extends FileBrowserFragment {
    @Override
    protected boolean shouldLoadAsync() {
        return false;
    }

    @Override
    protected boolean isCategoryMode() {
        return true;
    }

    @Override
    protected FileFilter createFileFilter(String rootUri) {
        MediaFileFilter fileFilter;
        // The category root picks the extension list, and those filters accept files only. Any
        // other root gets a filter with no extension list that still accepts directories.
        if ("image/*".equals(rootUri)) {
            fileFilter = new MediaFileFilter(FileUtils.imageExtensions);
        } else if ("audio/*".equals(rootUri)) {
            fileFilter = new MediaFileFilter(FileUtils.audioExtensions);
        } else if ("video/*".equals(rootUri)) {
            fileFilter = new MediaFileFilter(FileUtils.videoExtensions);
        } else if ("document/*".equals(rootUri)) {
            fileFilter = new MediaFileFilter(FileUtils.documentExtensions);
        } else {
            return new MediaFileFilter();
        }

        fileFilter.setFilesOnly(true);
        return fileFilter;
    }

    @Override
    public ArrayList<FtpEntry> getSelectedFiles() {
        String path = getCurrentPath();
        // Absolute paths are ordinary browsing and use the parent's selection unchanged. Only
        // category roots, which do not start with the separator, are expanded.
        if (path == null || path.startsWith(File.separator)) {
            return super.getSelectedFiles();
        }

        final ArrayList<FtpEntry> list = new ArrayList<>();
        final ArrayList<FtpEntry> nodes = super.getSelectedFiles();
        FileFilter filter = getFileFilter();

        for (FtpEntry node : nodes) {
            if (!node.isDirectory()) {
                list.add(node);
                continue;
            }
            // The folder is listed with the current category filter. A null result, from an
            // unreadable path or a non-directory, is skipped.
            File[] files = new File(node.getUri().getPath()).listFiles(filter);
            if (files == null) {
                continue;
            }
            for (File file : files) {
                if (!file.isFile()) {
                    continue;
                }
                if (!file.exists()) {
                    continue;
                }
                FtpEntry item = new FtpEntry(Uri.fromFile(file), false);
                // Each file expanded from a folder carries that folder's tag.
                item.setTag(node.getTag());
                list.add(item);
            }
        }
        return list;
    }

    /**
     * 列出分类下的文件夹，其它路径交给父类处理
     */
    @Override
    protected List<FolderItem> loadFiles(String uri) {
        final FragmentActivity activity = getActivity();

        // Marks category roots. Only they may collapse a single folder into its contents.
        boolean handled = true;
        final List<FolderItem> tagTree;
        if (uri.equals("image/*")) {
            // Codes 0 to 3 select the image, video, audio and document branches of
            // `loadMediaFolders`.
            tagTree = loadMediaFolders(activity, 0);
        } else if (uri.equals("video/*")) {
            tagTree = loadMediaFolders(activity, 1);
        } else if (uri.equals("audio/*")) {
            tagTree = loadMediaFolders(activity, 2);
        } else if (uri.equals("document/*")) {
            tagTree = loadMediaFolders(activity, 3);
        } else {
            tagTree = super.loadFiles(uri);
            handled = false;
        }

        // 只有一个文件夹时直接列出该文件夹的内容
        if (handled && tagTree.size() == 1) {
            final FolderItem tag = tagTree.get(0);
            if (tag.isDirectory()) {
                return super.loadFiles(tag.getUri().getPath());
            }
        }

        return tagTree;
    }

    /**
     * Takes a null extension list to mean that any visible file is accepted.
     */
    private static class MediaFileFilter implements FileFilter {
        private final String[] extensions;
        private boolean filesOnly;

        public MediaFileFilter() {
            this(null);
        }

        public MediaFileFilter(String[] filter) {
            extensions = filter;
        }

        public void setFilesOnly(boolean filesOnly) {
            this.filesOnly = filesOnly;
        }

        public static boolean isHiddenFile(File file) {
            // A directory containing `.nomedia` is hidden, as is any file or directory whose name
            // starts with a dot.
            if (file.isDirectory() && new File(file, ".nomedia").exists()) {
                return true;
            }

            String name = file.getName();
            return name.startsWith(".");
        }

        @Override
        public boolean accept(File file) {
            if (!file.exists()) {
                return false;
            }

            if (isHiddenFile(file)) {
                return false;
            }

            // Directories pass only when `filesOnly` is false, and the four category filters set
            // it to true.
            if (file.isDirectory()) {
                return !filesOnly;
            }

            if (extensions != null) {
                String extension = FileUtils.getExtension(file.getName());
                return FileUtils.contains(extensions, extension);
            }

            return true;
        }
    }

    /**
     * Queries the Files table for four document MIME types and groups the hits by parent folder.
     * Each folder's count comes from scanning that folder on disk for visible files with document
     * extensions, not from the number of query rows. Folders that end with a count of zero are
     * dropped. `lastModified` is never set here, so the comparator orders these folders by name.
     */
    private static List<FolderItem> loadDocumentFolders(Context context) {
        final List<FolderItem> root = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.MediaColumns.DATA},
                "(mime_type='application/pdf' or mime_type='application/msword' " +
                        "or mime_type='application/mspowerpoint' or mime_type='application/vnd.ms-excel')",
                null,
                MediaStore.MediaColumns.SIZE + " DESC");
        // A null cursor yields an empty list.
        if (cursor == null) {
            return root;
        }

        Map<File, FolderItem> map = new HashMap<>();
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            do {
                String path = cursor.getString(index);
                if (path == null) {
                    // Inside a do-while, `continue` jumps to the `moveToNext()` condition, so
                    // skipped rows still advance the cursor.
                    continue;
                }

                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }

                file = file.getParentFile();
                // 按所在文件夹分组，统计其中的文档数量
                if (map.get(file) == null) {
                    FolderItem tag = new FolderItem(Uri.fromFile(file), true);
                    map.put(file, tag);
                    File[] documents = file.listFiles();
                    if (documents != null) {
                        for (int i = 0; i < documents.length; ++i) {
                            String name = documents[i].getName();
                            if (!documents[i].isFile()) {
                                continue;
                            }
                            String extension = FileUtils.getExtension(name);
                            if (!FileUtils.contains(FileUtils.documentExtensions, extension)) {
                                continue;
                            }
                            if (name.startsWith(".")) {
                                continue;
                            }
                            tag.childCount++;
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        for (FolderItem tag : map.values()) {
            if (tag.childCount > 0) {
                root.add(tag);
            }
        }

        Comparator<FolderItem> comparator = new FolderItem.FolderComparator();
        Collections.sort(root, comparator);
        return root;
    }

    /**
     * Codes 0, 1 and 2 query images, video and audio. Any other code goes to the document query.
     */
    private static List<FolderItem> loadMediaFolders(Context context, int tag) {
        final List<FolderItem> root = new ArrayList<>();

        // 查询文件路径
        Cursor cursor;
        if (tag == 0) {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.ImageColumns.DATA},
                    null, null, null);
        } else if (tag == 1) {
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Video.VideoColumns.DATA},
                    null, null, null);
        } else if (tag == 2) {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.AudioColumns.DATA},
                    null, null, null);
        } else {
            return loadDocumentFolders(context);
        }

        // A null cursor leaves the list empty. Otherwise the grouped folders are sorted, and the
        // cursor is closed afterwards.
        if (cursor != null) {
            Collection<FolderItem> tagTree = collectFolders(cursor);
            root.addAll(tagTree);

            Comparator<FolderItem> comparator = new FolderItem.FolderComparator();
            Collections.sort(root, comparator);
            cursor.close();
        }

        return root;
    }

    /**
     * Groups rows by parent folder, keyed by `File`, and counts only rows whose file still exists.
     * For example, three rows in one folder, one of them deleted, give a count of 2.
     */
    private static Collection<FolderItem> collectFolders(Cursor cursor) {
        final Map<File, FolderItem> root = new HashMap<>();
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

            do {
                String path = cursor.getString(index);
                if (path == null) {
                    continue;
                }

                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }

                file = file.getParentFile();
                // 按所在文件夹分组计数
                FolderItem item = root.get(file);
                if (item == null) {
                    item = new FolderItem(Uri.fromFile(file), true);
                    root.put(file, item);
                }

                item.childCount++;
            } while (cursor.moveToNext());
        }

        return root.values();
    }
}
