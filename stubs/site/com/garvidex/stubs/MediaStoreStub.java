/*
 * Stands in for Android's MediaStore provider (authority "media"), which Robolectric lacks: one
 * SQLite table of rows whose files lie on disk under the device's shared storage
 * (Environment.getExternalStorageDirectory(), e.g. Movies/GarviDex/clip.mp4). It does what the app
 * asks of it: inserts into the Video, Audio, Downloads and Files collections (Video and Audio take
 * only video/ and audio/ MIME types), a row's file opened for writing
 * or reading, updates of the pending flag and of the display name (which renames the file), deletes
 * (with the file), and queries of the Files collection, which leave pending rows out as the platform
 * does. The media type comes from the MIME type; size and date added are filled in when a row stops
 * being pending. Tests and the start install it with register(), as the system does on a device.
 */
package com.garvidex.stubs;

import static android.provider.MediaStore.Files.FileColumns.DATA;
import static android.provider.MediaStore.Files.FileColumns.DATE_ADDED;
import static android.provider.MediaStore.Files.FileColumns.DISPLAY_NAME;
import static android.provider.MediaStore.Files.FileColumns.IS_PENDING;
import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE;
import static android.provider.MediaStore.Files.FileColumns.MIME_TYPE;
import static android.provider.MediaStore.Files.FileColumns.RELATIVE_PATH;
import static android.provider.MediaStore.Files.FileColumns.SIZE;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileNotFoundException;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

public class MediaStoreStub extends ContentProvider {
    private SQLiteDatabase db;
    private File root;

    /**
     * Installs the provider under "media" and has StatFs report, for the shared storage, the real
     * free space of the disk its files are written to.
     */
    public static MediaStoreStub register() {
        MediaStoreStub store = Robolectric.setupContentProvider(MediaStoreStub.class, MediaStore.AUTHORITY);
        int total = (int) Math.min(Integer.MAX_VALUE, store.root.getTotalSpace() / ShadowStatFs.BLOCK_SIZE);
        int free = (int) Math.min(Integer.MAX_VALUE, store.root.getUsableSpace() / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(store.root, total, free, free);
        return store;
    }

    @Override
    public boolean onCreate() {
        root = Environment.getExternalStorageDirectory();
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + DISPLAY_NAME + " TEXT, "
            + MIME_TYPE + " TEXT, " + RELATIVE_PATH + " TEXT, " + IS_PENDING + " INTEGER DEFAULT 0, "
            + MEDIA_TYPE + " INTEGER, " + SIZE + " INTEGER DEFAULT 0, " + DATE_ADDED + " INTEGER DEFAULT 0, "
            + DATA + " TEXT)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String mime = values.getAsString(MIME_TYPE);
        // As on the platform, the Video and Audio collections take only their own kind of MIME type.
        String kind = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
        if ((kind.equals("video") || kind.equals("audio")) && mime != null && !mime.startsWith(kind + "/")) {
            throw new IllegalArgumentException("MIME type " + mime + " cannot be inserted into " + uri);
        }
        String dir = values.getAsString(RELATIVE_PATH).replaceAll("/*$", "/");
        String name = values.getAsString(DISPLAY_NAME);
        // As on the platform, a name taken in the folder gets " (1)", " (2)"… before its extension.
        int dot = name.lastIndexOf('.') > 0 ? name.lastIndexOf('.') : name.length();
        File file = new File(root, dir + name);
        for (int n = 1; file.exists() || DatabaseUtils.queryNumEntries(db, "files", DATA + " = ?",
            new String[] {file.getPath()}) > 0; n++) {
            file = new File(root, dir + name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
        }
        row.put(RELATIVE_PATH, dir);
        row.put(DISPLAY_NAME, file.getName());
        row.put(DATA, file.getPath());
        row.put(MEDIA_TYPE, mime == null ? MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
            : mime.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
            : mime.startsWith("audio/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO
            : mime.startsWith("image/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
            : mime.equals("text/vtt") ? MediaStore.Files.FileColumns.MEDIA_TYPE_SUBTITLE
            : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
        return ContentUris.withAppendedId(uri, db.insert("files", null, row));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = path(uri);
        if (path == null) throw new FileNotFoundException(uri.toString());
        new File(path).getParentFile().mkdirs();
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String path = path(uri);
        if (path == null) return 0;
        ContentValues row = new ContentValues(values);
        File file = new File(path);
        if (values.containsKey(DISPLAY_NAME)) {
            File renamed = new File(file.getParentFile(), values.getAsString(DISPLAY_NAME));
            if (file.exists() && !file.renameTo(renamed)) return 0;
            file = renamed;
            row.put(DATA, file.getPath());
        }
        if (Integer.valueOf(0).equals(values.getAsInteger(IS_PENDING))) {
            row.put(SIZE, file.length());
            row.put(DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        return db.update("files", row, "_id = ?", id(uri));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String path = path(uri);
        if (path == null) return 0;
        new File(path).delete();
        return db.delete("files", "_id = ?", id(uri));
    }

    /** The Files collection, or one row of any collection; pending rows stay hidden. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String where = IS_PENDING + " = 0" + (selection == null ? "" : " AND (" + selection + ")");
        String[] args = selectionArgs == null ? new String[0] : selectionArgs;
        if (isRow(uri)) {
            where += " AND _id = ?";
            args = java.util.Arrays.copyOf(args, args.length + 1);
            args[args.length - 1] = uri.getLastPathSegment();
        }
        return db.query("files", projection, where, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return column(uri, MIME_TYPE);
    }

    private static boolean isRow(Uri uri) {
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().matches("\\d+");
    }

    private static String[] id(Uri uri) {
        return new String[] {String.valueOf(ContentUris.parseId(uri))};
    }

    /** The file of the row [uri] names, or null when there is no such row. */
    private String path(Uri uri) {
        return column(uri, DATA);
    }

    private String column(Uri uri, String name) {
        if (!isRow(uri)) return null;
        try (Cursor c = db.query("files", new String[] {name}, "_id = ?", id(uri), null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
