/*
 * IntentService that writes a registered cache map to disk. Each start first enters the foreground
 * with a low-importance notification. Then, on the worker thread, it looks the map up by FILENAME
 * and saves it to the app's files folder. The result returns as a local broadcast whose action is
 * BROADCAST_BASE plus SAVED, CANCELLED or ERROR. foregroundNotification is shared with
 * AudioCacheUpdater.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's files. Broadcasts
 * SAVED, CANCELLED when no map is registered under the name, or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST_BASE = "com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheSaver.broadcast";
    private static final String EXTRA_FILENAME = "com.WelriNo.MP3.SNA_Store.DroidAppS.extra.FILENAME";
    /** AudioCacheService's channel, made here too in case this service runs first. */
    private static final String CHANNEL_ID = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The quiet notification the saver and the updater run in the foreground with. They are
     * started with startForegroundService, so each start must reach startForeground within seconds.
     */
    static Notification foregroundNotification(final Context context) {
        // Channels exist only from Android O. Creating a channel with an id that already exists
        // does not make a second one, so every call can do it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // NotificationCompat ignores the channel id below O.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread for every start, before the intent is queued, so the
        // startForeground deadline is kept even while earlier intents are still being handled.
        startForeground(R.id.audio_cache_save_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = ".SAVED";
        // With no map registered under the name there is nothing to write, and the file is left as
        // it was.
        if (cache == null) {
            result = ".CANCELLED";
        } else {
            try {
                cache.save(getFileStreamPath(filename));
            } catch (IOException e) {
                result = ".ERROR";
            }
        }
        final Intent broadcast = new Intent(BROADCAST_BASE + result).putExtra(EXTRA_FILENAME, filename);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
