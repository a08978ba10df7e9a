/*
 * Builds the lists the library grid shows and keeps the grid's selection and thumbnails. refresh
 * calls listAll, which reads the open document's pages, the search index's results, or the current
 * folder with its cloud placeholders and cloud roots; refresh then filters the result by name and
 * hands the new lists to the main thread. getView binds each item to a GalleryItemView with a
 * bitmap from getThumbnail, which caches decoded bitmaps by path. The selection is a set of files
 * changed through setSelected and updateSelection, and each change notifies both the grid and the
 * state listener. saveState lets go of the screen, and release lets go of everything.
 */
package com.evvonix.scanwritr;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evvonix.scanwritr.dragndrop.AbxDraggableGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.dropbox.DropboxManager;
import app.dropbox.FileTransferUtils;
import cloud.GDriveManager;
import document.DocumentPages;
import index.FolderIndex;
import ocr.OcrDatabase;

/**
 * The library grid's adapter (AppUtils.currentDocument): the pages of the open document, or the
 * documents and sub-folders of the current folder (in a cloud folder also the placeholders of
 * what is only in the cloud; at the top also the shown cloud folders),
 * sorted as pref_sort_by says ("Name", "NameDesc", "Date", "DateDesc" with the folders first, or
 * "Custom", the folder's .index.twd order), or in the ".search" folder the indexed documents that
 * match the query by name or text. The query also filters a folder's items by name. Its
 * selection is kept by file, so a reload keeps what is still listed.
 */
public class ScanDocument extends BaseAdapter {
    public Context context;
    public AbxDraggableGridView grid;
    /** The query (the screen's search text) the items were listed with; "" lists everything. */
    public String listedQuery = "";
    public int itemWidth;
    public int columns;
    /** Everything listed before the query's filter, and the items shown. */
    public List<File> allFiles = new ArrayList<>();
    public List<File> items = new ArrayList<>();
    /**
     * File.equals compares paths, so the new File objects a reload makes still match the old
     * selection. The set has no order; getSelectedFiles gives the grid's order.
     */
    public final Set<File> selected = new HashSet<>();
    public String highlightedPath;
    /** The last search's results, kept until the query changes or setSearchResults drops them. */
    public List<File> searchResults;
    public String searchQuery;
    public View.OnClickListener stateChangeListener;
    public View.OnClickListener itemClickListener;
    /**
     * Holds up to 200 bitmaps keyed by absolute path, counted by entry rather than by size; the
     * least recently used one is dropped first.
     */
    public final LruCache<String, Bitmap> thumbnails = new LruCache<>(200);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ScanDocument(Context context, AbxDraggableGridView grid, String query, int columnWidth, int columns) {
        setGridSize(columnWidth, columns);
        // rescan true makes a screen that is just being built run its search anew.
        refresh(context, grid, query, true);
    }

    /** The width of a column (an item's width), and the number of columns. */
    public void setGridSize(int columnWidth, int columns) {
        this.itemWidth = columnWidth;
        this.columns = columns;
    }

    public String getQuery() {
        return listedQuery;
    }

    /** The grid shown after the screen was made again (a turn of the device). */
    public void bindTo(Context context, AbxDraggableGridView grid) {
        this.context = context;
        this.grid = grid;
    }

    /**
     * Lists the items again with query (the screen's search text); rescan false reuses the last
     * search's results for the same query. May run on a worker thread: the new items reach the
     * grid on the main thread.
     */
    public void refresh(Context context, AbxDraggableGridView grid, String query, boolean rescan) {
        bindTo(context, grid);
        // A null or blank query becomes "", which lists everything.
        final String filter = query == null ? "" : query.trim();
        final List<File> all = listAll(filter, rescan);
        final List<File> shown = new ArrayList<>();
        String lower = filter.toLowerCase(Locale.getDefault());
        for (File file : all) {
            // In the search folder the results already match the query by text, so the name filter
            // is skipped. Elsewhere an item stays when its display name contains the query,
            // ignoring case, so "inv" keeps "Invoice 3".
            if (lower.isEmpty() || searching() || AppUtils.getDisplayName(file).toLowerCase(Locale.getDefault()).contains(lower)) {
                shown.add(file);
            }
        }
        // The grid reads items and selected on the main thread, so the new lists and the pruned
        // selection are put in place there in one step, before the grid is told.
        Runnable apply = new Runnable() {
            @Override
            public void run() {
                listedQuery = filter;
                allFiles = all;
                items = shown;
                selected.retainAll(shown);
                notifyDataSetChanged();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            apply.run();
        } else {
            mainHandler.post(apply);
        }
    }

    public boolean searching() {
        // Only a folder view can be the search folder, so with a document open this is false.
        return !AppUtils.isDocumentOpen() && AppUtils.getCurrentRelativeFolder().equals(".search");
    }

    public List<File> listAll(String query, boolean rescan) {
        List<File> files = new ArrayList<>();
        if (AppUtils.isDocumentOpen()) {
            DocumentPages pages = AppUtils.getCurrentDocument();
            pages.reload();
            files.addAll(pages.getPages());
            return files;
        }
        if (searching()) {
            // The index is asked again only when rescan is true, when no results are kept, or when
            // the query is new; otherwise the kept results are reused. An empty query asks nothing
            // and lists nothing. Entries whose file is gone, or that are not documents, are
            // dropped.
            if (rescan || searchResults == null || !query.equals(searchQuery)) {
                List<File> found = new ArrayList<>();
                if (!query.isEmpty()) {
                    for (Object result : OcrDatabase.getInstance(context).search(query)) {
                        File file = (File) result;
                        if (file.exists() && AppUtils.isDocument(file)) {
                            found.add(file);
                        }
                    }
                }
                searchResults = found;
                searchQuery = query;
            }
            // The returned list is a new one, so changes made to it never reach the kept results.
            files.addAll(searchResults);
            return files;
        }
        File folder = new File(AppUtils.getCurrentFolderPath());
        List<File> children = new ArrayList<>(Arrays.asList(AppUtils.safeFiles(folder.listFiles())));
        if (FileTransferUtils.getActiveProvider() != null && FileTransferUtils.isInCloudFolder(folder)) {
            // The cloud folder's files that are only in the cloud, by their placeholders.
            for (File placeholder : AppUtils.safeFiles(new File(FileTransferUtils.getActiveProvider().getTempDirectory()).listFiles())) {
                // A placeholder is listed only when the folder has no local file of that name, so
                // a file that is already downloaded shows once. Names ending in -small.jpg are
                // left out.
                if (!new File(folder, placeholder.getName()).exists() && !placeholder.getName().endsWith("-small.jpg")) {
                    children.add(placeholder);
                }
            }
        }
        List<File> folders = new ArrayList<>();
        for (File file : children) {
            // Names that start with a dot, such as the folder's .index.twd, are never listed.
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (AppUtils.isFolder(file)) {
                folders.add(file);
            } else if (AppUtils.isDocument(file)) {
                files.add(file);
            }
        }
        // Any value that is not Custom and does not start with Date sorts by name. So does Custom
        // when there is no index.
        String sort = AppUtils.getStringPref("pref_sort_by", "Name");
        if (sort.equals("Custom") && AppUtils.getIndexDatabase() != null) {
            // The folder's own order puts its sub-folders among the documents.
            folders.addAll(files);
            files.clear();
        }
        // After this the folders come first, then the documents, each sorted. With Custom every
        // item is in folders and files is empty.
        sortFiles(folders, sort);
        sortFiles(files, sort);
        // At the top folder the shown cloud roots go first. Dropbox is inserted at 0 after Google
        // Drive, so it ends up before it.
        if (AppUtils.getCurrentRelativeFolder().isEmpty()) {
            if (GDriveManager.getInstance().isEnabled() && GDriveManager.getInstance().isFolderShown()) {
                folders.add(0, GDriveManager.getInstance().getRootDir());
            }
            if (DropboxManager.getInstance().isEnabled() && DropboxManager.getInstance().isFolderShown()) {
                folders.add(0, DropboxManager.getInstance().getRootDir());
            }
        }
        folders.addAll(files);
        return folders;
    }

    public void sortFiles(List<File> files, String sort) {
        if (sort.equals("Custom")) {
            FolderIndex index = AppUtils.getIndexDatabase();
            if (index != null) {
                final List<String> order = index.getEntries();
                // The list is sorted by name first, then by index position. Collections.sort is
                // stable, so every item missing from the index (counted as MAX_VALUE) stays in
                // name order at the end. With entries [b, a] and files a, b, c the result is b, a,
                // c.
                sortFiles(files, "Name");
                // Items the index doesn't list yet follow the listed ones, by name.
                Collections.sort(files, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        int ia = order.indexOf(a.getName()), ib = order.indexOf(b.getName());
                        return Integer.compare(ia < 0 ? Integer.MAX_VALUE : ia, ib < 0 ? Integer.MAX_VALUE : ib);
                    }
                });
                return;
            }
        }
        // The date comparison puts b's time before a's, so "Date" lists newest first and
        // "DateDesc" oldest first. Names compare ignoring case, so "Name" runs A to Z.
        final boolean byDate = sort.startsWith("Date");
        final boolean descending = sort.endsWith("Desc");
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                int result = byDate ? Long.compare(b.lastModified(), a.lastModified())
                        : AppUtils.getDisplayName(a).compareToIgnoreCase(AppUtils.getDisplayName(b));
                return descending ? -result : result;
            }
        });
    }

    public void setOnStateChangeListener(View.OnClickListener listener) {
        stateChangeListener = listener;
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        itemClickListener = listener;
    }

    /** The item shown highlighted (the file just made or the folder just left); null for none. */
    public void setHighlightedPath(String path) {
        highlightedPath = path;
        notifyDataSetChanged();
    }

    /**
     * The list is stored as given, and listAll reuses it while the query stays the same and no
     * rescan is asked. Passing null makes the next search run.
     */
    public void setSearchResults(List results) {
        searchResults = results;
    }

    /** The folder at path is left for its parent: there it is highlighted, nothing selected. */
    public void onLeaveFolder(String path) {
        // Only the fields change here; the grid sees them at the next refresh.
        selected.clear();
        highlightedPath = path;
    }

    /** The position of file among the items shown, -1 when it isn't shown. */
    public int getPosition(File file) {
        // File.equals compares path strings, so the lookup uses the absolute form of file.
        return items.indexOf(file.getAbsoluteFile());
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public File getItem(int position) {
        // An out-of-range position gives null rather than an exception, which isSelected and
        // setSelected rely on.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an item's id changes when it moves.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is bound again in full, so nothing of its last item remains.
        GalleryItemView view = convertView instanceof GalleryItemView ? (GalleryItemView) convertView
                : new GalleryItemView(parent.getContext());
        File file = items.get(position);
        // A document's pages are titled by their 1-based position, so position 0 shows "1"; other
        // items show their display name.
        String title = AppUtils.isDocumentOpen() ? String.valueOf(position + 1) : AppUtils.getDisplayName(file);
        view.bind(this, position, file, title, getThumbnail(file), selected.contains(file),
                file.getAbsolutePath().equals(highlightedPath), itemWidth);
        view.setOnClickListener(itemClickListener);
        return view;
    }

    /**
     * A folder shows the folder icon, a page its thumbnail (else its image), a document the
     * thumbnail of its first page (the first entry of its archive, kept in the thumbnails folder;
     * of a document only in the cloud, the one its provider downloaded); the empty thumbnail when
     * there is none.
     */
    public Bitmap getThumbnail(File file) {
        String path = file.getAbsolutePath();
        Bitmap bitmap = thumbnails.get(path);
        // A cached bitmap is returned before any file check, so a changed file keeps its old
        // picture until refreshItem removes it.
        if (bitmap != null) {
            return bitmap;
        }
        // The shared folder icon and the empty thumbnail are never cached.
        if (file.isDirectory()) {
            return AbxDraggableGridView.folderBitmap;
        }
        File thumbnail = AppUtils.isTwfFile(file) ? AppUtils.getThumbnailFile(file, false) : AppUtils.getThumbnailFile(file, true, true);
        // A cloud-only file uses the thumbnail its provider downloaded. A swrd file gets its
        // thumbnail taken from its archive when none exists or the existing one is older than the
        // document. Any other item without a thumbnail falls back to its image.
        if (FileTransferUtils.isCloudOnlyFile(file)) {
            thumbnail = new File(FileTransferUtils.getActiveProvider().getThumbPath(file));
        } else if (AppUtils.isSwrdFile(file) && (!thumbnail.exists() || thumbnail.lastModified() < file.lastModified())) {
            extractThumbnail(file, thumbnail);
        } else if (!thumbnail.exists()) {
            thumbnail = AppUtils.getImageFile(file, false, true);
        }
        if (thumbnail.exists()) {
            // The bitmap is decoded for the column width, but never under 64, so a grid not yet
            // measured (width 0) still gets a usable bitmap.
            bitmap = AppUtils.loadScaledBitmap(thumbnail.getAbsolutePath(), Math.max(itemWidth, 64));
        }
        // A missing or unreadable picture gives the empty thumbnail without caching it, so the
        // next bind tries again.
        if (bitmap == null) {
            return AbxDraggableGridView.emptyThumbBitmap;
        }
        thumbnails.put(path, bitmap);
        return bitmap;
    }

    public void extractThumbnail(File document, File thumbnail) {
        // Only the archive's first entry is used, and only if its name ends with -thumb.jpg.
        // Otherwise nothing is written, and getThumbnail loads an older thumbnail file if one
        // exists, or else falls back to the empty thumbnail. A read or write error is logged, not
        // thrown.
        try (ZipFile zip = new ZipFile(document)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            if (!entries.hasMoreElements()) {
                return;
            }
            ZipEntry first = entries.nextElement();
            if (!first.getName().endsWith("-thumb.jpg")) {
                return;
            }
            try (InputStream in = zip.getInputStream(first); OutputStream out = new FileOutputStream(thumbnail)) {
                AppUtils.copyStream(in, out);
            }
        } catch (Exception e) {
            AppUtils.logException(e);
        }
    }

    public List<File> getAllFiles() {
        return allFiles;
    }

    /** The selected items, in the grid's order. */
    public List<File> getSelectedFiles() {
        List<File> files = new ArrayList<>();
        // The loop walks items rather than the set, so the order is the grid's and selected files
        // that are no longer shown are left out.
        for (File file : items) {
            if (selected.contains(file)) {
                files.add(file);
            }
        }
        return files;
    }

    /** The pages of the selected items (a document's pages), in the grid's order: what an export takes. */
    public List<File> getPages() {
        List<File> pages = new ArrayList<>();
        for (File file : getSelectedFiles()) {
            pages.addAll(AppUtils.getFilesIn(file));
        }
        return pages;
    }

    public boolean isSelected(int position) {
        return selected.contains(getItem(position));
    }

    public List<Integer> getSelectedIndices() {
        List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (selected.contains(items.get(i))) {
                positions.add(i);
            }
        }
        return positions;
    }

    /** Selects or deselects the item at position (a tap on its check mark). */
    public void setSelected(int position, boolean checked) {
        File file = getItem(position);
        if (file == null) {
            return;
        }
        if (checked) {
            selected.add(file);
        } else {
            selected.remove(file);
        }
        notifyDataSetChanged();
        // The listener is called with a null view, so it must not use its argument.
        if (stateChangeListener != null) {
            stateChangeListener.onClick(null);
        }
    }

    public void selectAll() {
        updateSelection(items);
    }

    public void clearSelection() {
        updateSelection(new ArrayList<File>());
    }

    /** Exactly the listed files among the items are selected. */
    public void updateSelection(final List files) {
        // From the search's worker: on the main thread, after the items it listed.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateSelection(files);
                }
            });
            return;
        }
        selected.clear();
        // A null list selects nothing. Only files among the shown items are selected, so a stale
        // list cannot select hidden ones.
        if (files != null) {
            for (Object file : files) {
                if (items.contains(file)) {
                    selected.add((File) file);
                }
            }
        }
        notifyDataSetChanged();
        if (stateChangeListener != null) {
            stateChangeListener.onClick(null);
        }
    }

    /** Whether a selected item is of that kind (local or cloud, file or folder, ...). */
    public boolean hasKind(AppUtils.FileKind kind) {
        for (File file : getSelectedFiles()) {
            if (kindOf(file) == kind) {
                return true;
            }
        }
        return false;
    }

    public AppUtils.FileKind kindOf(File file) {
        // The checks run in order. Outside a cloud folder only file or folder matters. Inside one,
        // a folder comes first, then a cloud-only file, then a local copy that still needs
        // uploading, and anything else is a synced file.
        if (!FileTransferUtils.isInCloudFolder(file)) {
            return file.isDirectory() ? AppUtils.FileKind.LOCAL_DIRECTORY : AppUtils.FileKind.LOCAL_FILE;
        }
        if (file.isDirectory()) {
            return AppUtils.FileKind.CLOUD_DIRECTORY;
        }
        if (FileTransferUtils.isCloudOnlyFile(file)) {
            return AppUtils.FileKind.CLOUD_ONLY_FILE;
        }
        return FileTransferUtils.needsUpload(file) ? AppUtils.FileKind.CLOUD_LOCALLY_CHANGED_FILE : AppUtils.FileKind.CLOUD_FILE;
    }

    /** The item at path changed on disk: its thumbnail is made again. */
    public void refreshItem(String path) {
        thumbnails.remove(path);
        // The thumbnail file is deleted as well as the cached bitmap, so the thumbnail is made
        // again instead of the stale copy being read.
        AppUtils.getThumbnailFile(new File(path), false, true).delete();
        notifyDataSetChanged();
    }

    /** The grid shows nothing until the next refresh. */
    public void clearItems() {
        // The grid is not notified here.
        allFiles = new ArrayList<>();
        items = new ArrayList<>();
        selected.clear();
    }

    /**
     * The screen goes away while the items and the selection stay for the next one: the screen's
     * views and listeners are let go.
     */
    public void saveState() {
        // The thumbnails stay cached, so the next screen shows them without decoding them again.
        grid = null;
        context = null;
        stateChangeListener = null;
        itemClickListener = null;
    }

    /** Nothing is shown any more: the items, the selection and the thumbnails are let go. */
    public void release() {
        saveState();
        clearItems();
        // Only release empties the thumbnail cache.
        thumbnails.evictAll();
    }
}
