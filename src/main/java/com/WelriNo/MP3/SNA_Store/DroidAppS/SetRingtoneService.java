/*
 * Runs one job per intent on the IntentService worker thread. onHandleIntent picks the sound type;
 * copy resolves the source and hands the stream to save; addToMediaStore finds or makes the
 * MediaStore row. That row's content URI then becomes the system default. The default changes only
 * after the copy and the MediaStore entry both succeed. Any IOException or RuntimeException along
 * the way becomes the ERROR broadcast instead.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound: copies it (an asset
 * of the playlist's folder, or a remote file fetched over HTTP) into the public folder of that
 * kind, adds it to the MediaStore with the matching flag and makes it the default of its type.
 * The outcome goes out as RINGTONE_SET, or ERROR with a message, to the screens' receivers.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.WelriNo.MP3.SNA_Store.DroidAppS.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    /**
     * These limits apply to the HTTP fetch in copy: 15 s to connect and 30 s per read. A silent
     * server therefore ends in an IOException rather than holding the worker thread.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // item supplies the uri to copy and the title for the MediaStore row; the error path also
        // reads item.title to build its message.
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra means a ringtone. Any value other than the three types is rejected
        // by publicFolder, and that rejection is reported as ERROR.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        // RuntimeException is caught alongside IOException, so an IllegalArgumentException from
        // publicFolder or a failing resolver or cast is reported to the screens instead of
        // escaping the worker thread.
        try {
            // Arguments are evaluated before copy is called, so publicFolder runs first: a bad
            // type or an uncreatable folder fails before anything is read or downloaded.
            final File file = copy(item, folder, publicFolder(type));
            // The default has to be a content URI, so the copy must be in the MediaStore before it
            // can be made the default of its type.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item, type));
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // Every failure is reported the same way; only the message text tells the causes
            // apart.
            result = new Intent(ACTION_ERROR);
            // getMessage may be null, and String.valueOf turns that into the text "null" so the
            // format always gets a string.
            result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_set_sound,
                    item.title, String.valueOf(e.getMessage())));
        }
        // An intent matches a receiver's filter only when the filter lists all of the intent's
        // categories, so receivers of this result must register CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // LocalBroadcastManager delivers only to receivers registered in this process, never to
        // other apps.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The public folder that holds sounds of the type, created when missing. */
    private static File publicFolder(final int type) throws IOException {
        final String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                name = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        // This is the shared, per-type folder on external storage, the same path for every app.
        final File dir = Environment.getExternalStoragePublicDirectory(name);
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists; mkdirs also fails when storage is not writable.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return dir;
    }

    /** Copies the track into the folder under its own file name and gives the copy. */
    private File copy(final AudioItem item, final String folder, final File dir) throws IOException {
        final String path = item.isDownloadable() ? Uri.parse(item.uri).getPath() : item.uri;
        // lastIndexOf gives -1 when there is no slash, so the whole path becomes the name; a path
        // ending in a slash gives an empty name.
        final String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
        final File file = new File(dir, name.length() > 0 ? name : item.title);
        if (!item.isDownloadable()) {
            // The asset path is folder + "/" + uri when a folder is given, else uri alone; save
            // closes the asset stream.
            save(getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri), file);
            return file;
        }
        // The result is cast to HttpURLConnection, so a URL whose connection is neither HTTP nor
        // HTTPS throws ClassCastException, which onHandleIntent reports as an error.
        final HttpURLConnection http = (HttpURLConnection) new URL(item.uri).openConnection();
        try {
            // The timeouts must be set before getResponseCode, which is what opens the connection
            // and sends the request.
            http.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            http.setReadTimeout(READ_TIMEOUT_MILLIS);
            // Any status other than 200, such as 404 or 500, ends as an IOException naming the
            // code and URL, and nothing is written.
            final int code = http.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + item.uri);
            }
            save(http.getInputStream(), file);
            return file;
        } finally {
            // disconnect runs after save has drained the body, and also when the status check or
            // the copy throws.
            http.disconnect();
        }
    }

    /** Writes the stream to the file and closes it; a copy cut short is deleted. */
    private static void save(final InputStream in, final File file) throws IOException {
        try {
            // If the output file cannot be opened, the catch still runs and the outer finally
            // still closes in.
            final OutputStream out = new FileOutputStream(file);
            try {
                // The copy works in 8 KiB chunks; count tells how much of the buffer each read
                // filled, and -1 marks the end of the stream.
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // The partial file is deleted so a failed copy leaves nothing in the public folder,
            // then the exception is rethrown for onHandleIntent to report.
            file.delete();
            throw e;
        } finally {
            // in is closed on success and on failure alike, so callers pass a freshly opened
            // stream and must not reuse it.
            in.close();
        }
    }

    /**
     * Gives the file's MediaStore entry, flagged as a sound of the type only: the entry the file
     * already has (from an earlier copy or a media scan), else a new one.
     */
    private Uri addToMediaStore(final File file, final AudioItem item, final int type) throws IOException {
        final String path = file.getAbsolutePath();
        // For example, "tone.mp3" gives "mp3"; an extension the map does not know leaves mimeType
        // null.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three type flags is true, chosen by type; IS_MUSIC is false so the
        // copy is not listed among music.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final ContentResolver resolver = getContentResolver();
        // DATA holds the file path, so the lookup finds a row by absolute path. Only _ID is
        // fetched, since that is all the row's URI needs.
        final Cursor cursor = resolver.query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null);
        // A null cursor is treated like an empty one, and a new row is inserted below.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final Uri uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                    // The update rewrites title, size, MIME type and all flags, so a row made by a
                    // media scan loses its music flag and takes this type's flag.
                    resolver.update(uri, values, null, null);
                    return uri;
                }
            } finally {
                cursor.close();
            }
        }
        // insert returns null when the provider does not take the row. That becomes an
        // IOException, so the default is left unchanged.
        final Uri uri = resolver.insert(table, values);
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }
}
