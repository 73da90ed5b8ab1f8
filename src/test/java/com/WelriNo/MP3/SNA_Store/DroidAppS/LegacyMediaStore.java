package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store as the app (targetSdk 28, so legacy storage) uses it: a row keeps the
 * file path (_data) the app gives, and is found by its id or by that path. Robolectric's own
 * media store answers as for newer apps and refuses _data.
 */
public final class LegacyMediaStore extends ContentProvider {

    /**
     * Row n of the list carries id n + 1, so the first insert gets id 1; nothing ever removes a
     * row, so an id keeps naming the same row.
     */
    private final List<ContentValues> rows = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        // Stores a copy of the values, so later changes to the caller's ContentValues leave the
        // row as it was at insert time.
        rows.add(new ContentValues(values));
        // The new size is the new row's id: after two inserts the third returns the uri with id 3
        // appended.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {
        // Turns the uri's id back into a list index; an id outside 1..size throws instead of
        // returning 0. The count is 1 whatever the selection says.
        rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
        return 1;
    }

    /** Rows of the uri's id, else the rows whose _data is the one selection argument. */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        final String last = uri.getLastPathSegment();
        final MatrixCursor cursor = new MatrixCursor(projection);
        for (int id = 1; id <= rows.size(); id++) {
            final ContentValues row = rows.get(id - 1);
            // A last segment of digits only selects by id. Any other uri compares the first
            // selection argument with each row's _data, so a path query must pass exactly that
            // argument.
            if (TextUtils.isDigitsOnly(last) ? Integer.parseInt(last) == id
                    : selectionArgs[0].equals(row.getAsString(MediaStore.MediaColumns.DATA))) {
                final Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    // _ID is never stored in the row; it is rebuilt from the row's position, so it
                    // always matches the id insert returned.
                    final Object value = MediaStore.MediaColumns._ID.equals(projection[i]) ? id : row.get(projection[i]);
                    // Boolean values become 1 or 0, the form SQLite gives flag columns, so callers
                    // reading them with getInt get a number.
                    values[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }
}
