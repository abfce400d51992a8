/*
 * Stand-in for Android's MediaStore provider and the phone's gallery, which Robolectric doesn't
 * have.
 *
 * It answers the `media` authority over a folder of image files: the system property
 * relens.gallery, default target/gallery. Every .jpg/.jpeg/.png/.webp file below the folder is a
 * row of content://media/external/images/media (ids are handed out as files are first seen;
 * "... DESC" in the sort order lists the newest first). openFile reads and writes the files.
 * insert makes <folder>/<relative_path>/<_display_name>, copying the file named by _data when the
 * app wrote one itself, so saved images land as files in the folder. Other media paths (e.g.
 * thumbnails) answer an empty cursor.
 *
 * In a Robolectric test:
 *   Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
 */
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GalleryProvider extends ContentProvider {

    private final Map<Long, File> files = new LinkedHashMap<>();
    private long nextId = 1;

    /** The gallery folder. */
    public static File folder() {
        return new File(System.getProperty("relens.gallery", "target/gallery"));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[] {
                MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_ADDED,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        if (!isImages(uri)) {
            return cursor;
        }
        scan(folder());
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, File> e : files.entrySet()) {
            if (e.getValue().isFile() && (uri.getPathSegments().size() < 4
                    || uri.getLastPathSegment().equals(String.valueOf(e.getKey())))) {
                ids.add(e.getKey());
            }
        }
        ids.sort(Comparator.comparingLong((Long id) -> files.get(id).lastModified()).thenComparing(id -> id));
        if (sortOrder != null && sortOrder.trim().toUpperCase().endsWith("DESC")) {
            Collections.reverse(ids);
        }
        for (long id : ids) {
            File f = files.get(id);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = value(columns[i], id, f);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Files already in the folder get their ids first.
        scan(folder());
        String relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        File dir = relativePath != null ? new File(folder(), relativePath) : folder();
        File f = new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        String data = values.getAsString(MediaStore.MediaColumns.DATA);
        try {
            dir.mkdirs();
            if (data != null) {
                Files.copy(Paths.get(data), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                f.createNewFile();
            }
        } catch (IOException e) {
            // MediaStore, too, answers a failed insert with null.
            return null;
        }
        long id = nextId++;
        files.put(id, f);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = isImages(uri) ? files.get(ContentUris.parseId(uri)) : null;
        if (f == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public synchronized String getType(Uri uri) {
        File f = isImages(uri) && uri.getPathSegments().size() == 4 ? files.get(ContentUris.parseId(uri)) : null;
        return f != null ? mimeType(f) : null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /** content://media/<volume>/images/media[/<id>] */
    private static boolean isImages(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() >= 3 && segments.get(1).equals("images") && segments.get(2).equals("media");
    }

    /** Gives each image file below dir that has no id yet the next one, in name order. */
    private void scan(File dir) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        Arrays.sort(list);
        for (File f : list) {
            if (f.isDirectory()) {
                scan(f);
            } else if (mimeType(f) != null && !files.containsValue(f)) {
                files.put(nextId++, f);
            }
        }
    }

    private static Object value(String column, long id, File f) {
        switch (column) {
            case MediaStore.MediaColumns._ID:
                return id;
            case MediaStore.MediaColumns.DISPLAY_NAME:
                return f.getName();
            case MediaStore.MediaColumns.MIME_TYPE:
                return mimeType(f);
            case MediaStore.MediaColumns.DATE_ADDED:
            case MediaStore.MediaColumns.DATE_MODIFIED:
                return f.lastModified() / 1000;
            case MediaStore.MediaColumns.SIZE:
                return f.length();
            case MediaStore.MediaColumns.DATA:
                return f.getAbsolutePath();
            default:
                return null;
        }
    }

    private static String mimeType(File f) {
        String name = f.getName().toLowerCase();
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        return name.endsWith(".webp") ? "image/webp" : null;
    }
}
