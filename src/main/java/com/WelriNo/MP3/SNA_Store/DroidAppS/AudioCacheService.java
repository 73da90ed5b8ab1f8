/*
 * Keeps one in-memory AudioCacheMap as the current cache, named by currentName, and serves reads,
 * downloads, deletes, saves and loads on it, both through bound-client calls and through start
 * intents. Downloads go to FileDownloader tagged with currentName. FileDownloaderReceiver then
 * updates item status, the pendingDownloads set and the activeDownloads counter, which keeps the
 * service in the foreground until the last tracked download ends and then saves if anything
 * changed. Saves and loads are delegated to AudioCacheSaver and AudioCacheLoader by file name, and
 * the maps travel through the static cacheRegistry. pendingSaveName and pendingLoadName drop
 * duplicate requests until the matching receiver sees a result. Every outcome is re-sent as a
 * process-local broadcast under this service's own action strings.
 */
package com.WelriNo.MP3.SNA_Store.DroidAppS;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"WeakerAccess", "unused"})
public class AudioCacheService extends Service implements AudioCacheInterface {
  private static final String TAG = "AudioCacheService";
  private static final String CHANNEL_ID = "audio_cache";
  // Prefix shared by the start actions accepted in onStartCommand and by this service's outgoing
  // broadcasts, so listeners must use these exact strings.
  private static final String BASE_ACTION =
      "com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCache";
  private static final String ACTION_SAVE_CACHE =
      BASE_ACTION + ".action.SAVE_CACHE";
  private static final String ACTION_LOAD_CACHE =
      BASE_ACTION + ".action.LOAD_CACHE";
  private static final String ACTION_SET_ITEM =
      BASE_ACTION + ".action.SET_ITEM";
  // These broadcasts go through LocalBroadcastManager, so only receivers registered in this
  // process see them.
  private static final String BROADCAST_BASE =
      BASE_ACTION + ".broadcast";
  private static final String BROADCAST_SAVED =
      BROADCAST_BASE + ".SAVED";
  private static final String BROADCAST_LOADED =
      BROADCAST_BASE + ".LOADED";
  private static final String BROADCAST_CANCELLED =
      BROADCAST_BASE + ".CANCELLED";
  private static final String BROADCAST_ERROR =
      BROADCAST_BASE + ".ERROR";
  private static final String BROADCAST_STATUS =
      BROADCAST_BASE + ".STATUS_CHANGE";
  private static final String BROADCAST_DOWNLOADING =
      BROADCAST_BASE + ".DOWNLOADING";
  private static final String BROADCAST_DOWNLOADED =
      BROADCAST_BASE + ".DOWNLOADED";
  private static final String BROADCAST_DELETED =
      BROADCAST_BASE + ".DELETED";
  private static final String BROADCAST_ALREADY_IN_CACHE =
      BROADCAST_BASE + ".ALREADY_IN_CACHE";
  // The same extra keys are put on intents to FileDownloader, AudioCacheSaver, AudioCacheLoader
  // and AudioCacheUpdater and read back from their broadcasts, so both sides must agree on the
  // strings.
  private static final String EXTRA_BASE =
      "com.WelriNo.MP3.SNA_Store.DroidAppS.extra";
  private static final String EXTRA_ONLY_IF_CHANGED =
      EXTRA_BASE + ".ONLY_IF_CHANGED";
  private static final String EXTRA_ERROR_MESSAGE =
      EXTRA_BASE + ".ERROR_MESSAGE";
  private static final String EXTRA_FILE = EXTRA_BASE + ".FILE";
  private static final String EXTRA_FILENAME = EXTRA_BASE + ".FILENAME";
  private static final String EXTRA_KEY = EXTRA_BASE + ".KEY";
  private static final String EXTRA_PATH = EXTRA_BASE + ".PATH";
  private static final String EXTRA_STATUS = EXTRA_BASE + ".STATUS";
  private static final String EXTRA_FROM_URI = EXTRA_BASE + ".FROM_URI";
  private static final String EXTRA_TO_PATH = EXTRA_BASE + ".TO_PATH";
  private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_BASE + ".AUDIO_CACHE_FILENAME";
  private static final String EXTRA_ACCEPT_HEADER = EXTRA_BASE + ".ACCEPT_HEADER";
  private static final String EXTRA_TIMESTAMP = EXTRA_BASE + ".TIMESTAMP";
  private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_BASE + ".UNACCEPTABLE_MIME_TYPES";
  private static final String EXTRA_MERGE_AND_DELETE = EXTRA_BASE + ".MERGE_AND_DELETE";
  private static final String EXTRA_PROGRESS_BYTES = EXTRA_BASE + ".PROGRESS_BYTES";
  private static final String EXTRA_TOTAL_BYTES = EXTRA_BASE + ".TOTAL_BYTES";
  private static final String ACTION_START = BASE_ACTION + ".action.START";
  private static final String ACTION_DOWNLOAD = BASE_ACTION + ".action.DOWNLOAD";
  private static final String ACTION_DELETE = BASE_ACTION + ".action.DELETE";
  private static final String EXTRA_OVERWRITE = EXTRA_BASE + ".OVERWRITE";
  private static final String EXTRA_AUTOPLAY = EXTRA_BASE + ".AUTOPLAY";
  private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_BASE + ".AUTOPLAY_INTENT";
  // Passed as the first constructor argument to every AudioCacheMap this service creates.
  private static final int DEFAULT_CACHE_SIZE = 1024;
  // Null until the first registerCache call creates it; being static, its entries outlive any one
  // service instance, including across onDestroy.
  private static Map<String, AudioCacheMap> cacheRegistry;
  @SuppressWarnings("unused")
  static int getDefaultCacheSize() {
    return DEFAULT_CACHE_SIZE;
  }
  // Optional second listener; cacheStatusListener forwards each change to it when it is non-null.
  private StatusListener statusListener;
  // Attached to every map this service adopts, so a delete reported by AudioCacheMap becomes a
  // DELETED broadcast on success or an ERROR broadcast carrying a localized message naming the
  // file on failure.
  private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
    @Override
    public final void onDeleteResult(String key, String filename, boolean succeeded) {
      if (succeeded) {
        broadcastDeleted(key, filename);
      } else {
        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filename));
      }
    }
  };
  // Empty means no cache file is selected yet; setCurrentFile treats that case by merging into the
  // new file instead of saving first.
  private String currentName = "";
  @SuppressWarnings("FieldCanBeLocal")
  private String queuedName = "";
  // Unnamed map used before any file is chosen; its items are merged into the first file picked
  // through setCurrentFile.
  private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
  // Wall-clock millis of the last item change, compared with lastSaveTime; for example, a change
  // at 1000 and a save at 900 make hasChangedSinceSave true.
  private long lastChangeTime;
  // Set only when the saver reports SAVED, so cancelled or failed saves still leave the cache
  // counted as changed.
  private long lastSaveTime;
  // Name of the save currently in flight; a second request for the same name is dropped until a
  // result for it arrives, and "" means none.
  private String pendingSaveName;
  // Name of the load currently in flight; the same duplicate rule as pendingSaveName applies to
  // startLoader.
  private String pendingLoadName;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  // Stores a "notfound_"+filename flag in this service's private preferences file; apply() writes
  // in the background, and null or empty names are ignored.
  private static void markNotFound(Context context, String filename) {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putBoolean("notfound_" + filename, true);
          editor.apply();
        }
      }
    }
  }
  // False for null or empty names or when no flag was stored; loadAndMerge uses it to skip files
  // the loader already reported as missing.
  private static boolean isNotFound(Context context, String filename) {
    boolean result = false;
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
      if (prefs != null) {
        result = prefs.getBoolean("notfound_" + filename, false);
      }
    }
    return result;
  }
  // Keys (download URIs) whose downloads this service is tracking; it is set back to null whenever
  // it empties, addPending recreates it, and isPending accepts the null state.
  private Set<String> pendingDownloads;
  // Built once and reused so that every progress update replaces the same foreground notification.
  private NotificationCompat.Builder notificationBuilder;
  LocalBroadcastManager localBroadcastManager;
  private NotificationManager notificationManager;
  // Number of tracked downloads keeping the service in the foreground; each tracked finish, cancel
  // or error lowers it, and it is clamped at zero.
  private int activeDownloads;
  // Each call counts one more active download; a caller that then starts none ends it again with
  // endForegroundNotification.
  private void startForegroundNotification(Notification notification) {
    activeDownloads++;
    startForeground(R.id.audio_download_notification, notification);
  }
  // Example: with two downloads running the count goes 2 to 1 and the notification stays; the next
  // call reaches 0 and stopForeground(true) removes it.
  private void endForegroundNotification() {
    activeDownloads--;
    if (activeDownloads <= 0) {
      activeDownloads = 0;
      stopForeground(true);
    }
  }
  // Stamping lastChangeTime on every status change is what makes the next saveIfChanged write the
  // cache; the change is then broadcast and forwarded.
  private StatusListener cacheStatusListener = new StatusListener() {
    @Override
    public final void onStatusChanged(String key, CacheItem.Status status) {
      lastChangeTime = System.currentTimeMillis();
      broadcastStatusChange(key, status);
      if (statusListener != null) {
        statusListener.onStatusChanged(key, status);
      }
    }
  };
  // Null or empty keys are ignored; a null cache removes the entry instead of storing null, which
  // ConcurrentHashMap would reject.
  public static void registerCache(String key, AudioCacheMap cache) {
    if (key != null && key.length() > 0) {
      if (cacheRegistry == null) {
        cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (cacheRegistry != null) {
        if (cache != null) {
          cacheRegistry.put(key, cache);
        } else {
          cacheRegistry.remove(key);
        }
      }
    }
  }
  // Returns null for an empty key, before any registration, or for an unregistered name.
  public static AudioCacheMap getCache(String key) {
    AudioCacheMap result = null;
    if (key != null && key.length() > 0) {
      if (cacheRegistry != null) {
        result = cacheRegistry.get(key);
      }
    }
    return result;
  }
  // The map is registered under the key before the saver starts, and only the name travels in the
  // intent, so the map is reached by name through the registry; null maps or empty names start
  // nothing.
  private void startSaver(String key, AudioCacheMap cache) {
    if (key != null && key.length() > 0) {
      if (cache != null) {
        if (!key.equals(pendingSaveName)) {
          Intent intent = new Intent(this, AudioCacheSaver.class);
          registerCache(key, cache);
          intent.putExtra(EXTRA_FILENAME, key);
          pendingSaveName = key;
          // On Android O and later a service started with startForegroundService must call
          // startForeground soon after it starts.
          ContextCompat.startForegroundService(this, intent);
        }
      }
    }
  }
  // The loaded map is not returned here; the result arrives later as a LOADED broadcast handled by
  // AudioCacheLoaderReceiver.
  final void startLoader(String key) {
    if (key != null && key.length() > 0) {
      if (!key.equals(pendingLoadName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, key);
        pendingLoadName = key;
        startService(intent);
        if (key.equals(queuedName)) {
          queuedName = "";
        }
      }
    }
  }
  // With no registered map for the key, an empty one is created, registered and filled by starting
  // a load; otherwise the registered map is adopted, its callbacks are re-attached, and with
  // saveLast the current items are merged into it. currentCache and currentName change at once, so
  // calls made before a load finishes act on the new map.
  private void switchCache(String key, boolean saveLast) {
    AudioCacheMap newCache = getCache(key);
    if (newCache == null) {
      newCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
      newCache.statusListener = cacheStatusListener;
      registerCache(key, newCache);
      startLoader(key);
    } else {
      newCache.deleteCallback = deleteCallback;
      newCache.statusListener = cacheStatusListener;
      if (saveLast) {
        if (currentCache != null && newCache != currentCache) {
          newCache.mergeFrom(currentCache);
        }
      }
    }
    currentCache = newCache;
    currentName = key;
  }
  // Each broadcast helper adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
  // category to match.
  final void broadcastLoaded(String key) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, key);
    localBroadcastManager.sendBroadcast(intent);
  }
  private void broadcastSaved(String key) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, key);
    localBroadcastManager.sendBroadcast(intent);
  }
  final void broadcastCancelled(String key) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, key);
    localBroadcastManager.sendBroadcast(intent);
  }
  // Carries an empty EXTRA_FILE and no message, so listeners cannot tell which file or item
  // failed.
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILE, "");
    localBroadcastManager.sendBroadcast(intent);
  }
  final void broadcastErrorMessage(String key, String message) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    intent.putExtra(EXTRA_FILE, key);
    localBroadcastManager.sendBroadcast(intent);
  }
  // status must not be null, as name() is called on it.
  private void broadcastStatusChange(String key, CacheItem.Status status) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_STATUS);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILE, key);
    localBroadcastManager.sendBroadcast(intent);
  }
  // The download helpers use the item key as EXTRA_FROM_URI and the local file path as
  // EXTRA_TO_PATH.
  final void broadcastDownloaded(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  }
  private void broadcastDownloading(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADING);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  }
  // Called with the item key and either the AudioCacheMap filename or the full path, depending on
  // which delete path reported it.
  final void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  }
  private void broadcastAlreadyInCache(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    localBroadcastManager.sendBroadcast(intent);
  }
  private boolean hasChangedSinceSave() {
    return lastChangeTime > lastSaveTime;
  }
  // Adding a key already present leaves the set unchanged, as with any Set.
  private void addPending(String key) {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<String>();
    }
    pendingDownloads.add(key);
  }
  // Saves under currentName; while that is empty, startSaver ignores the request.
  private void saveIfChanged() {
    if (hasChangedSinceSave()) {
      startSaver(currentName, currentCache);
    }
  }
  // The name may differ from currentName, which writes the current items into another file, as
  // ACTION_SAVE_CACHE allows.
  private void saveCache(String key) {
    startSaver(key, currentCache);
  }
  // Registering first keeps the outgoing map reachable by its name after setCurrentFile switches
  // to another one.
  private void saveCurrent() {
    registerCache(currentName, currentCache);
    saveCache(currentName);
  }
  // CHANNEL_ID must already exist on Android O and later, which onCreate ensures; setOnlyAlertOnce
  // keeps repeated progress updates from alerting again.
  private NotificationCompat.Builder getNotificationBuilder() {
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
              .setContentTitle(getString(R.string.status_downloading))
              .setCategory(NotificationCompat.CATEGORY_SERVICE)
              .setSmallIcon(android.R.drawable.stat_sys_download)
              .setTicker("")
              .setOnlyAlertOnce(true)
              .setOngoing(true)
              .setShowWhen(false);
    }
    return notificationBuilder;
  }
  // Matches FileDownloader results to this service: isRightFile is true when the cache name echoed
  // in EXTRA_AUDIO_CACHE_FILENAME (set by startDownload) equals currentName; other results count
  // only when currentCache holds the key.
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
      boolean isRightFile = filename != null && filename.equals(currentName);
      // This branch has no return, but the later branches test other actions, so none of them runs
      // for DOWNLOADING.
      if (FileDownloader.BROADCAST_DOWNLOADING.equals(action)) {
        String key = intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0) {
          if (isRightFile || currentCache.contains(key)) {
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            currentCache.setStatus(key, CacheItem.Status.DOWNLOADING);
            addPending(key);
            broadcastDownloading(key, toPath);
          }
        }
      }
      if (FileDownloader.BROADCAST_DOWNLOADED.equals(action)) {
        String key = intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0) {
          if (isRightFile || currentCache.contains(key)) {
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            // The file-present flag is set before the DOWNLOADED status, so a listener reacting to
            // the status sees the item as cached.
            currentCache.setFlag(key, true);
            currentCache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // A cancelled PendingIntent is ignored, so autoplay failing does not stop the
            // bookkeeping below.
            if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
              PendingIntent autoplayIntent =
                  intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
              if (autoplayIntent != null) {
                try {
                  autoplayIntent.send();
                } catch (PendingIntent.CanceledException ignore) { }
              }
            }
            // Evaluated before the key is removed from the set, because isPending would be false
            // afterwards.
            boolean pending = isRightFile || isPending(key);
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, toPath);
            // Only tracked downloads lower the counter; when it reaches zero the cache is saved if
            // changed before the notification is removed.
            if (pending) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
          // Downloads that belong to another cache file are stored through AudioCacheUpdater.
          if (!isRightFile) {
            // Reached for results tagged with another cache file, even when currentCache held the
            // key; the item is then stored through AudioCacheUpdater with the original extras plus
            // the cache name, key and path.
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            if (filename != null && !filename.isEmpty() &&
                key != null && !key.isEmpty() &&
                toPath != null && !toPath.isEmpty()) {
              Intent itemIntent = new Intent(
                  "com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                  getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                itemIntent.putExtras(intent.getExtras());
              }
              itemIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
              itemIntent.putExtra(EXTRA_KEY, key);
              itemIntent.putExtra(EXTRA_PATH, toPath);
              ContextCompat.startForegroundService(AudioCacheService.this, itemIntent);
            }
          }
        }
        return;
      }
      // The notification text is the last path segment: "/dir/song.mp3" gives "song.mp3", a path
      // with only backslashes such as "dir\\a.mp3" gives "a.mp3", and a path with no separator is
      // used whole.
      if (FileDownloader.BROADCAST_PROGRESS.equals(action)) {
        String key = intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0) {
          if (isRightFile || currentCache.contains(key)) {
            long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
            long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
            String toPath = intent.getStringExtra(EXTRA_TO_PATH);
            String shortName = "";
            if (toPath != null) {
              int slash = toPath.lastIndexOf('/');
              if (slash < 0) {
                slash = toPath.lastIndexOf('\\');
              }
              if (slash >= 0) {
                shortName = toPath.substring(slash + 1);
              } else {
                shortName = toPath;
              }
            }
            // Both byte counts are cast to int for setProgress, and a missing total arrives as 0.
            Notification notification =
                getNotificationBuilder()
                    .setContentText(shortName)
                    .setProgress((int)total, (int)progress, false)
                    .build();
            // Using the foreground notification's id replaces that notification rather than adding
            // a new one.
            notificationManager.notify(R.id.audio_download_notification, notification);
          }
        }
        return;
      }
      // Same pending and counter bookkeeping as DOWNLOADED, without setting the file flag or
      // sending a DOWNLOADED broadcast.
      if (FileDownloader.BROADCAST_CANCELLED.equals(action)) {
        String key = intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0) {
          if (isRightFile || currentCache.contains(key)) {
            currentCache.setStatus(key, CacheItem.Status.CANCELLED);
            boolean pending = isRightFile || isPending(key);
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            if (pending) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
        return;
      }
      // A non-empty message from the downloader is forwarded with the item key; otherwise the
      // generic error without a file name is sent.
      if (FileDownloader.BROADCAST_ERROR.equals(action)) {
        String key = intent.getStringExtra(EXTRA_FROM_URI);
        if (key != null && key.length() > 0) {
          if (isRightFile || currentCache.contains(key)) {
            currentCache.setStatus(key, CacheItem.Status.ERROR);
            String message =
                intent.getStringExtra(EXTRA_ERROR_MESSAGE);
            if (message != null && message.length() > 0) {
              Intent errorIntent = new Intent();
              errorIntent.setAction(BROADCAST_ERROR);
              errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
              errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
              errorIntent.putExtra(EXTRA_FILE, key);
              localBroadcastManager.sendBroadcast(errorIntent);
            } else {
              broadcastError();
            }
            boolean pending = isRightFile || isPending(key);
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            if (pending) {
              activeDownloads--;
              if (activeDownloads <= 0) {
                activeDownloads = 0;
                saveIfChanged();
                stopForeground(true);
              }
            }
          }
        }
        return;
      }
    }
  }
  // Reacts only to results for the name in pendingSaveName; any outcome clears it so the same name
  // can be saved again, and then starts a queued load.
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(pendingSaveName)) {
          lastSaveTime = System.currentTimeMillis();
          broadcastSaved(filename);
          pendingSaveName = "";
          if (queuedName != null && queuedName.length() > 0) {
            startLoader(queuedName);
            queuedName = "";
          }
        }
      } else if ("com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        String filename =
            intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(pendingSaveName)) {
          broadcastCancelled(filename);
          pendingSaveName = "";
          if (queuedName != null && queuedName.length() > 0) {
            startLoader(queuedName);
            queuedName = "";
          }
        }
      } else if ("com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        String filename =
            intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(pendingSaveName)) {
          broadcastError();
          pendingSaveName = "";
          if (queuedName != null && queuedName.length() > 0) {
            startLoader(queuedName);
            queuedName = "";
          }
        }
      }
    }
  }
  // Handles both plain loads started by startLoader and merge loads from loadAndMerge, told apart
  // by EXTRA_MERGE_AND_DELETE.
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.length() > 0) {
          boolean mergeAndDelete =
              intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
          if (mergeAndDelete) {
            boolean mergedDeleted = false;
            if (filename != null && filename.length() > 0) {
              // Merge loads only apply to another file: its registered map takes in the current
              // items and becomes currentCache, but is re-registered under currentName, so
              // currentName stays the same while the old file's contents join it.
              if (!filename.equals(currentName)) {
                AudioCacheMap newCache = getCache(filename);
                if (newCache != null) {
                  newCache.deleteCallback = deleteCallback;
                  newCache.statusListener = cacheStatusListener;
                  if (newCache != currentCache) {
                    if (currentCache != null) {
                      newCache.mergeFrom(currentCache);
                    }
                  }
                  currentCache = newCache;
                  registerCache(currentName, currentCache);
                  {
                    // getFileStreamPath resolves the name in the app's private files directory;
                    // FileCheckTask runs on that path and its boolean result is not used.
                    File file = getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                      FileCheckTask deleteTask =
                          new FileCheckTask(new FileCheckTask.FileCheckCallback() {
                            @Override public void onResult(boolean deleted) { }
                          });
                      deleteTask.execute(path);
                    }
                  }
                  // Marking the merged file as not found and dropping its registry entry keeps
                  // loadAndMerge from loading it a second time.
                  markNotFound(AudioCacheService.this, filename);
                  if (cacheRegistry != null) {
                    cacheRegistry.remove(filename);
                  }
                  mergedDeleted = true;
                }
              }
            }
            // lastChangeTime is bumped so the merged result is written by the next saveIfChanged.
            if (mergedDeleted) {
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else {
            // A plain load is applied only if its name is still current; switchCache looks the
            // name up in the registry again and merges the items collected while loading into the
            // map found there.
            if (filename.equals(currentName)) {
              switchCache(filename, true);
              if (filename.equals(queuedName)) {
                queuedName = "";
              }
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
              pendingLoadName = "";
            }
          }
        }
      } else if ("com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(pendingLoadName)) {
          broadcastCancelled(filename);
          pendingLoadName = "";
        }
      } else if ("com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete =
            intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (mergeAndDelete) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(pendingLoadName)) {
            broadcastError();
            pendingLoadName = "";
          }
        }
      } else if ("com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete =
            intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // Errors in merge loads produce no broadcast.
        if (!mergeAndDelete) {
          if (filename != null && filename.equals(pendingLoadName)) {
            broadcastError();
            pendingLoadName = "";
          }
        }
      }
    }
  }
  // Results from the AudioCacheUpdater handoff; SAVED sends a DOWNLOADED broadcast either way, but
  // only keys tracked in pendingDownloads lower the counter and may trigger the save and end of
  // the foreground state.
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        String key = intent.getStringExtra(EXTRA_KEY);
        if (key != null && key.length() > 0) {
          String path = intent.getStringExtra(EXTRA_PATH);
          if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
            PendingIntent autoplayIntent =
                intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            if (autoplayIntent != null) {
              try {
                autoplayIntent.send();
              } catch (PendingIntent.CanceledException ignore) { }
            }
          }
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            broadcastDownloaded(key, path);
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        String key = intent.getStringExtra(EXTRA_KEY);
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      } else if ("com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        String key = intent.getStringExtra(EXTRA_KEY);
        if (key != null && key.length() > 0) {
          if (isPending(key)) {
            if (pendingDownloads != null) {
              pendingDownloads.remove(key);
              if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
              }
            }
            activeDownloads--;
            if (activeDownloads <= 0) {
              activeDownloads = 0;
              saveIfChanged();
              stopForeground(true);
            }
          }
        }
      }
    }
  }
  // Service methods.
  @Override
  public IBinder onBind(Intent intent) {
    // Returning true from onUnbind makes the system call onRebind when clients bind again.
    return new AudioServiceBinder<AudioCacheService>(this);
  }

  // Registers each of the four local receivers only once, and resets the pending save and load
  // names when their receivers are registered.
  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager =
        (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O on; this one is low importance, hidden on
    // the lock screen, with no badge, lights or vibration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel =
          new NotificationChannel(
              CHANNEL_ID,
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      notificationChannel.setShowBadge(false);
      notificationChannel.enableLights(false);
      notificationChannel.enableVibration(false);
      notificationManager.createNotificationChannel(notificationChannel);
    }
    // The field initializer already made a map, so this mainly replaces one set to
    // AudioCacheMap.EMPTY; the status listener is attached in both cases.
    if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
      currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteCallback);
    }
    currentCache.statusListener = cacheStatusListener;
    if (downloaderReceiver == null) {
      IntentFilter filter =
          new IntentFilter(FileDownloader.BROADCAST_DOWNLOADED);
      filter.addAction(FileDownloader.BROADCAST_DOWNLOADING);
      filter.addAction(FileDownloader.BROADCAST_PROGRESS);
      filter.addAction(FileDownloader.BROADCAST_CANCELLED);
      filter.addAction(FileDownloader.BROADCAST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver, filter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
              "com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.SAVED");
      filter.addAction(
          "com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.CANCELLED");
      filter.addAction(
          "com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheSaver.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, filter);
        pendingSaveName = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
              "com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.LOADED");
      filter.addAction(
          "com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      filter.addAction(
          "com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.CANCELLED");
      filter.addAction(
          "com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheLoader.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, filter);
        pendingLoadName = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter filter =
          new IntentFilter(
              "com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.SAVED");
      filter.addAction(
          "com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.CANCELLED");
      filter.addAction(
          "com.WelriNo.MP3.SNA_Store.DroidAppS.AudioCacheUpdater.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, filter);
      }
    }
  }
  // Each start intent must carry an action. ACTION_START and ACTION_SET_ITEM do nothing beyond
  // starting the service.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (action.equals(ACTION_START)) {
    }
    else if (action.equals(ACTION_SAVE_CACHE)) {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // An empty filename falls back to currentName; if both are empty, the saver or loader start
      // is ignored.
      if ((filename == null || filename.length() == 0) &&
          (currentName != null && currentName.length() > 0)) {
        filename = currentName;
      }
      boolean onlyIfChanged =
          intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
      // Example: with onlyIfChanged true, a change at 1000 and a last save at 1200 skip the save;
      // with it false the save always starts.
      if (!onlyIfChanged || hasChangedSinceSave()) {
        saveCache(filename);
      }
    }
    else if (action.equals(ACTION_LOAD_CACHE)) {
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      if ((filename == null || filename.length() == 0) &&
          (currentName != null && currentName.length() > 0)) {
        filename = currentName;
      }
      startLoader(filename);
    }
    else if (action.equals(ACTION_SET_ITEM)) {
    }
    else if (action.equals(ACTION_DOWNLOAD)) {
      String key = intent.getStringExtra(EXTRA_FROM_URI);
      boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
      boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
      PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
      startDownload(key, overwrite, autoplay, autoplayIntent);
    }
    else if (action.equals(ACTION_DELETE)) {
      String key = intent.getStringExtra(EXTRA_FROM_URI);
      deleteItem(key);
    }
    // Do not restart.
    return START_NOT_STICKY;
  }
  @Override public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    return true;
  }

  // Receivers are unregistered first so no result arrives while the service shuts down;
  // saveIfChanged then starts a save whose map stays reachable through the registry after
  // currentCache is set to null.
  @Override
  public void onDestroy() {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      pendingSaveName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      pendingLoadName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    // Detaching the callbacks stops a map still held in the registry from calling into this
    // destroyed service.
    if (currentCache != null) {
      currentCache.statusListener = null;
      currentCache.deleteCallback = null;
    }
    currentCache = null;
    super.onDestroy();
  }
  @Override public void onLowMemory() {
    super.onLowMemory();
  }
  // key must not be null. Example: with currentName "" the first key adopts the unnamed map's
  // items; with "a" current, switching to "b" saves "a" first and does not merge; repeating "b"
  // does nothing.
  public final void setCurrentFile(String key) {
    if (key.length() > 0) {
      if (currentCache != null) {
        if (key.equals(currentName)) {
          return;
        }
        if (currentName == null || currentName.length() <= 0) {
          switchCache(key, true);
          return;
        }
        saveCurrent();
      }
      switchCache(key, false);
    }
  }
  public final String getCurrentPath() {
    if (currentCache != null) {
      return currentCache.getDirectory();
    }
    return "";
  }
  public final CacheItem getItem(String key) {
    if (currentCache != null) {
      return currentCache.getItem(key);
    }
    return CacheItem.empty();
  }
  public final boolean hasItem(String key) {
    if (currentCache != null) {
      return currentCache.contains(key);
    }
    return false;
  }
  public final boolean isCached(String key) {
    if (currentCache != null) {
      return currentCache.isCached(key);
    }
    return false;
  }
  public final String getItemPath(String key) {
    if (currentCache != null) {
      return currentCache.getPath(key);
    }
    return "";
  }
  // The key is not used; every item shares the directory of the current cache.
  public final String getItemDirectory(String key) {
    if (currentCache != null) {
      return currentCache.getDirectory();
    }
    return "";
  }
  public final void setItemFlag(
      String key,
      boolean exists) {
    if (currentCache != null) {
      currentCache.setFlag(key, exists);
    }
  }
  public final void setItemStatus(
      String key,
      CacheItem.Status status) {
    if (currentCache != null) {
      currentCache.setStatus(key, status);
    }
  }
  public final void setItemSize(
      String key,
      int size) {
    if (currentCache != null) {
      currentCache.setSize(key, size);
    }
  }
  public final void setItemSizeAndStatus(
      String key,
      int size,
      CacheItem.Status status) {
    if (currentCache != null) {
      currentCache.setSizeAndStatus(key, size, status);
    }
  }
  // Skips the current file and names already flagged as not found; no duplicate check like
  // pendingLoadName applies, and the result is handled by the merge branch of
  // AudioCacheLoaderReceiver.
  public final void loadAndMerge(String key) {
    if (key.length() > 0) {
      if (!isNotFound(this, key)) {
        if (!key.equals(currentName)) {
          Intent intent = new Intent(this, AudioCacheLoader.class);
          intent.putExtra(EXTRA_FILENAME, key);
          intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
          startService(intent);
        }
      }
    }
  }
  // False for a null key or when no downloads are tracked.
  final boolean isPending(String key) {
    return
        pendingDownloads != null && key != null && pendingDownloads.contains(key);
  }
  public final boolean download(String key) {
    return startDownload(key, false, false, null);
  }
  // Returns true for a key already pending (without counting it again), for an item already cached
  // with its file present, or when a download is started; otherwise false. The foreground count is
  // raised first and undone on every path that starts nothing.
  public final boolean startDownload(
      String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
    if (isPending(key)) {
      return true;
    }
    startForegroundNotification(getNotificationBuilder().setContentText("").build());
    boolean starting = false;
    if (currentCache != null && key != null && key.length() > 0) {
      // Unless overwrite is set, a cached item whose file is present becomes READY and is reported
      // as already in cache instead of downloaded again.
      if (!overwrite && currentCache.isCached(key)) {
        String toPath = currentCache.getPath(key);
        File file = new File(toPath);
        if (file.exists()) {
          currentCache.setStatus(key, CacheItem.Status.READY);
          broadcastAlreadyInCache(key, toPath);
          endForegroundNotification();
          return true;
        }
      }
      // No download starts when NetworkPolicy disallows it, and the method then returns false.
      if (NetworkPolicy.isAllowed()) {
        currentCache.setStatus(key, CacheItem.Status.QUEUED);
        // The directory is created before the downloader writes into it; the mkdirs result is not
        // checked.
        new File(currentCache.getDirectory()).mkdirs();
        String filename = currentCache.generateFileName(key);
        currentCache.setFileName(key, filename);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, key);
        String toPath = currentCache.getPath(key);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The current file name goes with the request so FileDownloaderReceiver can set
        // isRightFile when the result comes back.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentName);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if (autoplayIntent != null) {
          intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        // The caller's overwrite flag only affects the cached check above; the downloader is
        // always sent false.
        intent.putExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptable = new ArrayList<String>();
        // Asks the downloader to reject responses whose MIME type is text/html.
        unacceptable.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptable);
        startService(intent);
        addPending(key);
        starting = true;
      }
    }
    if (!starting) {
      endForegroundNotification();
    }
    return starting;
  }
  // Only QUEUED or DOWNLOADING items are cancelled; the cleanup happens when FileDownloader
  // answers with its CANCELLED broadcast.
  public final void cancelDownload(String key) {
    if (currentCache != null) {
      if (key != null && key.length() > 0) {
        CacheItem.Status status = currentCache.getStatus(key);
        if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
          Intent intent =
              new Intent(FileDownloader.ACTION_CANCEL,
                  null, getApplicationContext(), FileDownloader.class);
          intent.putExtra(EXTRA_FROM_URI, key);
          intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
          intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentName);
          startService(intent);
        }
      }
    }
  }
  // Returns true once a cached item is found, before the file is gone; deletion runs in
  // FileCheckTask and its result arrives in the callback. A file already missing just resets the
  // flag and status to READY without a broadcast.
  public final boolean deleteItem(final String key) {
    boolean result = false;
    if (currentCache != null) {
      if (key != null && key.length() > 0) {
        if (NetworkPolicy.isAllowed()) {
          if (currentCache.isCached(key)) {
            final String path = currentCache.getPath(key);
            if (path != null && path.length() > 0) {
              File file = new File(path);
              if (file.exists()) {
                FileCheckTask deleteTask =
                    new FileCheckTask(new FileCheckTask.FileCheckCallback() {
                      // The callback runs later and uses whichever map is currentCache at that
                      // time.
                      @Override public void onResult(boolean deleted) {
                        if (deleted) {
                          currentCache.setFlag(key, false);
                          currentCache.setStatus(key, CacheItem.Status.READY);
                          broadcastDeleted(key, path);
                        } else {
                          broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                      }
                    });
                deleteTask.execute(path);
              } else {
                currentCache.setFlag(key, false);
                currentCache.setStatus(key, CacheItem.Status.READY);
              }
            }
            result = true;
          }
        }
      }
    }
    return result;
  }
}
