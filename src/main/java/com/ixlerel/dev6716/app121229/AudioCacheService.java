/*
 * Runs an Android service that tracks audio URLs and their locally cached files in an
 * AudioCacheMap. It drives separate loader, saver, downloader and updater services through
 * intents. Commands arrive through onStartCommand or the public methods, and results come back as
 * local broadcasts that four inner receivers handle: they update item states, the pending-key set
 * and the foreground notification, then re-broadcast AudioCache events to the rest of the app. A
 * static registry maps cache filenames to maps, so switching files can reuse or merge maps already
 * in memory. Each download handed to FileDownloader raises activeDownloadCount; finishDownload
 * lowers it, and at zero it saves pending changes and leaves the foreground.
 */
package com.ixlerel.dev6716.app121229;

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

/**
 * The cache field is null only after onDestroy, since every other assignment stores a new or
 * registered map. That is why the forwarding methods below test it and fall back to false, an
 * empty string or an empty item.
 */
public class AudioCacheService extends Service implements CacheServiceApi {

    /**
     * Used as the first constructor argument of every AudioCacheMap this class builds: in the
     * field initializer, in onCreate and in setCurrentFile.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Handles FileDownloader results. Each action needs a non-empty FROM_URI. It acts on the
     * current map when the broadcast's AUDIO_CACHE_FILENAME equals currentFilename or when the
     * current map already holds the URL. DOWNLOADED is also forwarded to AudioCacheUpdater when
     * the download belongs to another cache file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.AUDIO_CACHE_FILENAME");

            // False when the extra is missing. startDownload tags each download with the file
            // current at that moment, so a download started before a file switch fails this test
            // afterwards.
            boolean isCurrentFile = (filename != null && filename.equals(AudioCacheService.this.currentFilename));

            if ("com.ixlerel.dev6716.app121229.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String originalUrl = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI");
                if (originalUrl != null && originalUrl.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cache.contains(originalUrl)) {
                        String targetPath = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.TO_PATH");
                        AudioCacheService.this.cache.setState(originalUrl, CacheItem.CacheState.DOWNLOADING);
                        // Marking the key pending here lets the later DOWNLOADED, CANCELLED or
                        // ERROR broadcast for the same URL call finishDownload. The key lives in a
                        // set, so a repeated DOWNLOADING broadcast adds nothing.
                        AudioCacheService.this.addPendingKey(originalUrl);
                        AudioCacheService.this.broadcastDownloading(originalUrl, targetPath);
                    }
                }
            }
            // FILE DOWNLOADED
            if ("com.ixlerel.dev6716.app121229.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String originalUrl = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI");
                if (originalUrl != null && originalUrl.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cache.contains(originalUrl)) {
                        String targetPath = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.TO_PATH");
                        // Both the downloaded flag and the state are written. statusListener,
                        // which is installed on this map, is what advances lastChangeTime, and
                        // that time decides whether saveIfChanged writes the file.
                        AudioCacheService.this.cache.setDownloaded(originalUrl, true);
                        AudioCacheService.this.cache.setState(originalUrl, CacheItem.CacheState.DOWNLOADED);
                        // Autoplay runs before the DOWNLOADED broadcast. A cancelled PendingIntent
                        // is caught and ignored, and the rest of the handling goes on.
                        boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Read before removePendingKey, which would otherwise make
                        // isPendingDownload false. A download for the current file counts as
                        // pending, so it always reaches finishDownload.
                        boolean pendingDownload = isCurrentFile || AudioCacheService.this.isPendingDownload(originalUrl);
                        AudioCacheService.this.removePendingKey(originalUrl);
                        AudioCacheService.this.broadcastDownloaded(originalUrl, targetPath);
                        if (pendingDownload) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    // Download belongs to another cache file. Where the current map took it above,
                    // its autoplay has run, so the updater gets none of the request's extras.
                    if (!isCurrentFile) {
                        // startSetDownloaded drops the request when the filename, URL or path is
                        // empty, so a broadcast without AUDIO_CACHE_FILENAME is not forwarded
                        // anywhere.
                        String targetPath = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.TO_PATH");
                        AudioCacheService.this.startSetDownloaded(filename, originalUrl, targetPath,
                                AudioCacheService.this.cache.contains(originalUrl) ? null : intent);
                    }
                }
            }
            // FILE DOWNLOAD PROGRESS
            if ("com.ixlerel.dev6716.app121229.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String originalUrl = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI");
                if (originalUrl != null && originalUrl.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cache.contains(originalUrl)) {
                        // Missing byte counts default to 0. The int casts keep only the low 32
                        // bits, so the bar tracks correctly only below 2,147,483,648 bytes. For
                        // example, 1,500,000 of 3,000,000 bytes shows half.
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev6716.app121229.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev6716.app121229.extra.TOTAL_BYTES", 0L);
                        String targetPath = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.TO_PATH");
                        String name = "";
                        if (targetPath != null) {
                            // Only the file name is shown: a TO_PATH of dir/sub/b.mp3 gives b.mp3.
                            name = lastPathSegment(targetPath);
                        }
                        // The builder is shared and mutated, so the text and progress set here
                        // stay on it for later builds, such as the one in startDownload, which
                        // resets only the text.
                        NotificationCompat.Builder builder = AudioCacheService.this.getNotificationBuilder();
                        Notification notification = builder.setContentText(name).setProgress(
                                (int) (totalBytes), (int) (progressBytes), false).build();
                        // Posting under the same id that startForeground used updates that
                        // notification in place instead of adding a second one.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // FILE DOWNLOAD CANCELLED
            if ("com.ixlerel.dev6716.app121229.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String originalUrl = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI");
                if (originalUrl != null && originalUrl.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cache.contains(originalUrl)) {
                        // A cancelled download gets no DOWNLOADED broadcast. The key is dropped
                        // and finishDownload runs only for the current file or a pending key, so
                        // unrelated broadcasts do not lower the count.
                        AudioCacheService.this.cache.setState(originalUrl, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile || AudioCacheService.this.isPendingDownload(originalUrl)) {
                            AudioCacheService.this.removePendingKey(originalUrl);
                            AudioCacheService.this.finishDownload();
                        }
                    }
                }
            }

            // FILE DOWNLOAD ERROR
            if ("com.ixlerel.dev6716.app121229.FileDownloader.broadcast.ERROR".equals(action)) {
                String originalUrl = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI");
                if (originalUrl != null && originalUrl.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cache.contains(originalUrl)) {
                        AudioCacheService.this.cache.setState(originalUrl, CacheItem.CacheState.ERROR);
                        // The ERROR_MESSAGE text is re-sent in the FILE extra of the service's
                        // ERROR broadcast. A missing or empty message sends FILE as an empty
                        // string instead.
                        String filePath = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.ERROR_MESSAGE");
                        if (filePath != null && filePath.length() > 0) {
                            AudioCacheService.this.broadcastErrorMessage(filePath);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (isCurrentFile || AudioCacheService.this.isPendingDownload(originalUrl)) {
                            AudioCacheService.this.removePendingKey(originalUrl);
                            AudioCacheService.this.finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results only for pendingSaveFilename, so results for any other name
     * are ignored. Each outcome clears pendingSaveFilename, which lets startSaver accept that name
     * again, and then loads queuedFilename if it is non-empty.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // SAVED
            if ("com.ixlerel.dev6716.app121229.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFilename)) {
                    // Only a confirmed save advances lastSaveTime. A cancelled or failed save
                    // therefore leaves hasUnsavedChanges true, and the next saveIfChanged tries
                    // again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSave(filename);
                    AudioCacheService.this.pendingSaveFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        // loadFile clears queuedFilename itself when the names match. The
                        // assignment after it clears it in every case, including when loadFile
                        // skipped because that file was already loading.
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
            // CANCELLED
            if ("com.ixlerel.dev6716.app121229.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.pendingSaveFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
            // ERROR
            if ("com.ixlerel.dev6716.app121229.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.pendingSaveFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingSaveFilename = "";
                    if (AudioCacheService.this.queuedFilename != null && AudioCacheService.this.queuedFilename.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFilename);
                        AudioCacheService.this.queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. The MERGE_AND_DELETE extra tells apart a plain load of the
     * current file from a load started by mergeCacheFile. Both paths read the loaded map from the
     * static registry by filename rather than from the intent.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // LOADED
            if ("com.ixlerel.dev6716.app121229.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev6716.app121229.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // mergeAndDelete returns false for the current file or for a name with no
                        // registered map. In that case no LOADED broadcast is sent and
                        // lastChangeTime stays as it was.
                        boolean result = AudioCacheService.this.mergeAndDelete(filename);
                        if (result) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoad(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        // merge=true folds the map that was current during the load into the
                        // registered map, if the registry now holds a different one. Entries added
                        // while the load ran are kept that way.
                        AudioCacheService.this.setCurrentFile(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFilename)) {
                            AudioCacheService.this.queuedFilename = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoad(filename);
                        AudioCacheService.this.pendingLoadFilename = "";
                    }
                }
            }
            // CANCELLED
            else if ("com.ixlerel.dev6716.app121229.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.pendingLoadFilename = "";
                }
            }
            // FILE NOT FOUND
            else if ("com.ixlerel.dev6716.app121229.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev6716.app121229.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing file from a merge load is flagged in preferences, so
                    // mergeCacheFile will not ask the loader for it again.
                    markFileNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingLoadFilename = "";
                }
            }
            // ERROR
            else if ("com.ixlerel.dev6716.app121229.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev6716.app121229.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without a broadcast; only a plain load of
                // the pending file reports ERROR.
                if (!mergeAndDelete && filename != null && filename.equals(AudioCacheService.this.pendingLoadFilename)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.pendingLoadFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished under another cache file. The
     * URL comes from KEY rather than FROM_URI, and every action ignores an empty key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // SAVED: the item was marked as downloaded; start autoplay if requested
            // and report the download.
            if ("com.ixlerel.dev6716.app121229.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String originalUrl = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.KEY");
                if (originalUrl == null || originalUrl.length() <= 0) {
                    return;
                }
                String targetPath = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.PATH");
                boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", false);

                if (autoPlay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // DOWNLOADED is broadcast in both branches, but only a pending key calls
                // finishDownload. When the current map also held the URL, FileDownloaderReceiver
                // has already removed the key, so this path only broadcasts.
                if (AudioCacheService.this.isPendingDownload(originalUrl)) {
                    AudioCacheService.this.removePendingKey(originalUrl);
                    AudioCacheService.this.broadcastDownloaded(originalUrl, targetPath);
                    AudioCacheService.this.finishDownload();
                } else {
                    AudioCacheService.this.broadcastDownloaded(originalUrl, targetPath);
                }
                return;
            }

            // CANCELLED / ERROR: drop the pending key and release the foreground state.
            if ("com.ixlerel.dev6716.app121229.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String originalUrl = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.KEY");
                if (originalUrl != null && originalUrl.length() > 0
                        && AudioCacheService.this.isPendingDownload(originalUrl)) {
                    AudioCacheService.this.removePendingKey(originalUrl);
                    AudioCacheService.this.finishDownload();
                }
                return;
            }

            if ("com.ixlerel.dev6716.app121229.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String originalUrl = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.KEY");
                if (originalUrl != null && originalUrl.length() > 0
                        && AudioCacheService.this.isPendingDownload(originalUrl)) {
                    AudioCacheService.this.removePendingKey(originalUrl);
                    AudioCacheService.this.finishDownload();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind wraps this service in a new ServiceBinder.
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all have unbound.
     */
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Creates the notification channel, makes sure a map exists with statusListener attached, and
     * registers the four receivers. Each receiver is registered only when its field is null, so
     * one instance never registers the same receiver twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Android O requires a Notification Channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance, with lights, vibration and badge off, keeps the repeated progress
            // updates quiet. VISIBILITY_SECRET hides them on the lock screen.
            int importance = NotificationManager.IMPORTANCE_LOW;
            String id = CHANNEL_ID;
            // Create the channel for the notification
            NotificationChannel mChannel =
                    new NotificationChannel(id, name, importance);

            // Set the Notification Channel for the Notification Manager.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(mChannel);
        }

        // The field initializer has already built a map, so it is replaced only if it is null or
        // is the shared AudioCacheMap.EMPTY instance; that check compares by identity.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
        }
        // The constructor takes only the delete listener, so the status listener is attached
        // afterwards. setCurrentFile and mergeAndDelete do the same for every map they adopt.
        this.cache.statusListener = this.statusListener;

        if (this.downloaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.ixlerel.dev6716.app121229.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev6716.app121229.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ixlerel.dev6716.app121229.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev6716.app121229.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev6716.app121229.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.ixlerel.dev6716.app121229.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev6716.app121229.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev6716.app121229.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // The guard starts empty. Result broadcasts compare their filename to it with
                // equals, so no result matches until startSaver sets a name.
                this.pendingSaveFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.ixlerel.dev6716.app121229.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev6716.app121229.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ixlerel.dev6716.app121229.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev6716.app121229.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.pendingLoadFilename = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter;
            filter = new IntentFilter("com.ixlerel.dev6716.app121229.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ixlerel.dev6716.app121229.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev6716.app121229.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches command intents by action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename
     * when FILENAME is missing or empty, and START and SET_ITEM do nothing. START_NOT_STICKY means
     * the system does not restart the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev6716.app121229.AudioCache.action.START")) {
        } else if (action.equals("com.ixlerel.dev6716.app121229.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            // With ONLY_IF_CHANGED, the save runs only if a change was recorded after the last
            // confirmed save. Without it, the save always starts, subject to startSaver's own
            // checks.
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev6716.app121229.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveFile(filename);
            }
        } else if (action.equals("com.ixlerel.dev6716.app121229.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && this.currentFilename != null && this.currentFilename.length() > 0) {
                filename = this.currentFilename;
            }
            this.loadFile(filename);
        } else if (action.equals("com.ixlerel.dev6716.app121229.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ixlerel.dev6716.app121229.AudioCache.action.DOWNLOAD")) {
            String originalUrl = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev6716.app121229.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY_INTENT");
            // The result is ignored. A missing FROM_URI makes startDownload return false without
            // doing anything.
            this.startDownload(originalUrl, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.ixlerel.dev6716.app121229.AudioCache.action.DELETE")) {
            String originalUrl = intent.getStringExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI");
            this.deleteCache(originalUrl);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // called if running out of memory
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Unregisters each receiver and clears the pending save and load names, so results arriving
     * later are not handled here. It then starts a save if there are unsaved changes; startSaver
     * registers the map statically under currentFilename before the cache field is cleared.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.pendingSaveFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.pendingLoadFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // Note: save only if there are unsaved changes.
        this.saveIfChanged();
        if (this.cache != null) {
            // The map may stay in the static registry after this service is gone; clearing its
            // listeners stops it from keeping a reference to this instance.
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    /**
     * Each of these setters writes to whichever map is current when it is called, so after a file
     * switch, updates for the old file's URLs land in the new map.
     */
    @Override
    public void setEntrySize(String originalUrl, int size) {
        if (this.cache != null) {
            this.cache.setSize(originalUrl, size);
        }
    }

    public final void setEntrySizeAndState(String originalUrl, int size, CacheItem.CacheState state) {
        if (this.cache != null) {
            this.cache.setSizeAndState(originalUrl, size, state);
        }
    }

    @Override
    public void setEntryFlag(String originalUrl, boolean status) {
        if (this.cache != null) {
            this.cache.setDownloaded(originalUrl, status);
        }
    }

    @Override
    public void setEntryState(String originalUrl, CacheItem.CacheState state) {
        if (this.cache != null) {
            this.cache.setState(originalUrl, state);
        }
    }

    // Loads another cache file to merge it into the current one, unless it was already found missing.
    public final void mergeCacheFile(String filename) {
        // filename must not be null; an empty name does nothing.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(AUDIO_CACHE_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                // The flag key is the notfound_ prefix followed by the filename, the same key
                // markFileNotFound writes. Missing preferences count as not found being false.
                notFound = prefs.getBoolean(PREF_FILENOTFOUND_PLAYLIST_PREFIX + filename, false);
            }
            // The current file is never merged into itself; mergeAndDelete applies the same rule
            // when the load result arrives.
            if (!notFound && !filename.equals(this.currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixlerel.dev6716.app121229.extra.FILENAME", filename);
                intent.putExtra("com.ixlerel.dev6716.app121229.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switching away from a named file registers and saves the old map first, then switches with
     * merge=false, so the old entries stay with the old file. With no current file yet, merge=true
     * folds the unnamed map into the new file's map if one is registered. Example: from an empty
     * name, switching to a uses merge=true; switching from a to b registers and saves a, then uses
     * merge=false.
     */
    @Override
    public void changeCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    registerCache(this.currentFilename, this.cache);
                    this.saveFile(this.currentFilename);
                } else {
                    this.setCurrentFile(filename, true);
                    return;
                }
            }
            this.setCurrentFile(filename, false);
        }
    }

    /**
     * With no registered map, it registers a fresh empty map and starts a load; the LOADED handler
     * later calls back with merge=true. A registered map is reused, with this service's listeners
     * reattached, because onDestroy may have cleared them.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap filenameCache = getRegisteredCache(filename);
        if (filenameCache == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
            this.cache.statusListener = this.statusListener;
            registerCache(filename, this.cache);
            this.loadFile(filename);
        } else {
            filenameCache.deleteListener = this.deleteListener;
            filenameCache.statusListener = this.statusListener;
            if (merge && this.cache != null && filenameCache != this.cache) {
                filenameCache.mergeFrom(this.cache);
            }
            this.cache = filenameCache;
        }
        this.currentFilename = filename;
    }

    /**
     * Folds the current map into the map loaded for another file, then adopts the merged map under
     * currentFilename. It deletes the other file's stored copy, flags it not found and removes it
     * from the registry. Returns true only when a non-current filename has a registered map.
     * registerCache ignores an empty currentFilename.
     */
    private boolean mergeAndDelete(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.currentFilename)) {
            AudioCacheMap mergeableCache = getRegisteredCache(filename);
            if (mergeableCache != null) {
                if (mergeableCache != null) {
                    mergeableCache.deleteListener = this.deleteListener;
                    mergeableCache.statusListener = this.statusListener;
                    if (mergeableCache != this.cache && this.cache != null) {
                        mergeableCache.mergeFrom(this.cache);
                    }
                    this.cache = mergeableCache;
                    registerCache(this.currentFilename, this.cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // Deletion runs in FileDeleteTask, and its outcome is not checked.
                File cacheFile = getFileStreamPath(filename);
                String cacheFilePath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        public void onDeleted(boolean success) {
                        }
                    });
                    deleteTask.execute(new String[]{cacheFilePath});
                }
                // Flagging the file stops mergeCacheFile from requesting the deleted file again.
                markFileNotFound(this, filename);
                if (filename != null && filename.length() > 0 && AudioCacheService.cacheRegistry != null) {
                    AudioCacheService.cacheRegistry.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the static registry lazily. A null map removes the entry, and a null or empty
     * filename does nothing. ConcurrentHashMap rejects null keys and values, which these checks
     * keep out.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.cacheRegistry == null) {
                AudioCacheService.cacheRegistry = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.cacheRegistry != null) {
                if (cache != null) {
                    AudioCacheService.cacheRegistry.put(filename, cache);
                }
                else {
                    AudioCacheService.cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Static, so registered maps outlive a single service instance within the process and are
     * shared by every instance. It stays null until the first registerCache call.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Returns null for a null or empty name, before anything is registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getRegisteredCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.cacheRegistry != null) {
                cache = AudioCacheService.cacheRegistry.get(filename);
            }
        }
        return cache;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * later read in this process sees the flag straight away.
     */
    private static void markFileNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AUDIO_CACHE_PREFS, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(PREF_FILENOTFOUND_PLAYLIST_PREFIX + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheLoader unless this same file is already loading. The guard is set before
     * startService, so repeated calls are ignored until a result clears it. A different filename
     * replaces the guard, after which CANCELLED, FILE_NOT_FOUND and ERROR results for the earlier
     * file no longer match.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.pendingLoadFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixlerel.dev6716.app121229.extra.FILENAME", filename);
            this.pendingLoadFilename = filename;
            startService(intent);

            if (filename.equals(this.queuedFilename)) {
                this.queuedFilename = "";
            }
        }
    }

    /**
     * Always saves the map that is current now, so callers must call it before switching maps, as
     * changeCurrentFile does.
     */
    private void saveFile(String filename) {
        this.startSaver(filename, this.cache);
    }

    /**
     * Saves under currentFilename; startSaver drops the request when no file is current.
     * lastSaveTime moves only when the saver later reports SAVED.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            System.currentTimeMillis();
            this.startSaver(this.currentFilename, this.cache);
        }
    }

    /**
     * Example: a change at 1000 and a confirmed save at 900 give true; after a SAVED at 1200 it is
     * false until the next status change. Both times start at 0, so nothing counts as unsaved
     * before the first change.
     */
    private boolean hasUnsavedChanges() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Registers the map under filename before starting the saver, and starts the saver as a
     * foreground service through ContextCompat. A request for the filename already being saved is
     * dropped, not queued, so changes made during a save wait for the next request.
     */
    private void startSaver(final String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(pendingSaveFilename)) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
                registerCache(filename, cache);
                intent.putExtra("com.ixlerel.dev6716.app121229.extra.FILENAME", filename);
                pendingSaveFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * A URL that is already pending returns true with no other effect. Only a download handed to
     * FileDownloader enters the foreground and raises activeDownloadCount, and finishDownload lowers
     * it again when that download ends.
     */
    public boolean startDownload(String originalUrl, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
        if (this.isPendingDownload(originalUrl)) {
            return true;
        }

        if (this.cache == null) {
            return false;
        }
        if (originalUrl != null && originalUrl.length() > 0) {
            // Without overwrite, a cached entry whose file still exists is reported as
            // ALREADY_IN_CACHE and marked READY. If the file has gone, the code falls through and
            // downloads it again.
            if (!overwrite) {
                if (this.cache.isCached(originalUrl)) {
                    String path = this.cache.getPath(originalUrl);
                    File file = new File(path);
                    if (file.exists()) {
                        this.cache.setState(originalUrl, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(originalUrl, path);
                        return true;
                    }
                }
            }

            // With caching disabled, nothing is started and false is returned.
            if (CachePrefs.isCacheEnabled())
            {
                this.cache.setState(originalUrl, CacheItem.CacheState.QUEUED);
                File cacheDir = new File(this.cache.getDirectory());
                cacheDir.mkdirs();
                // TO_PATH is read from the map after setFileName, so the downloader writes to the
                // path the map now records for this URL.
                String cacheFilename = this.cache.createFileName(originalUrl);
                this.cache.setFileName(originalUrl, cacheFilename);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", originalUrl);
                intent.putExtra("com.ixlerel.dev6716.app121229.extra.TO_PATH", this.cache.getPath(originalUrl));
                String acceptedContent = "audio/*";
                intent.putExtra("com.ixlerel.dev6716.app121229.extra.ACCEPT_HEADER", acceptedContent);
                intent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY", autoPlay);
                // The receivers compare this tag with currentFilename when results come back, to
                // decide between the current map and AudioCacheUpdater.
                intent.putExtra("com.ixlerel.dev6716.app121229.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                intent.putExtra("com.ixlerel.dev6716.app121229.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ixlerel.dev6716.app121229.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the caller's flag only decides
                // whether the cache check above is skipped.
                intent.putExtra("com.ixlerel.dev6716.app121229.extra.OVERWRITE", false);
                ArrayList<String> mimeTypesToExclude = new ArrayList<>();
                mimeTypesToExclude.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev6716.app121229.extra.UNACCEPTABLE_MIME_TYPES", mimeTypesToExclude);
                // Each call that reaches this point raises activeDownloadCount by one, entering
                // the foreground before the downloader starts. One finishDownload is expected when
                // the download ends. The key is added last; a DOWNLOADING broadcast adding it
                // again changes nothing.
                NotificationCompat.Builder builder = this.getNotificationBuilder();
                Notification notification = builder.setContentText("").build();
                startForegroundNotification(notification);
                startService(intent);
                this.addPendingKey(originalUrl);
                return true;
            }
        }
        return false;
    }

    // Marks a download as done in another cache file through AudioCacheUpdater.
    private void startSetDownloaded(String filename, String originalUrl, final String targetPath, Intent intent) {
        if (filename == null || filename.isEmpty()) {
            return;
        }
        if (originalUrl == null || originalUrl.isEmpty()) {
            return;
        }
        if (targetPath == null || targetPath.isEmpty()) {
            return;
        }

        // When the original downloader extras are given, they are copied first, so the three puts
        // after them override any extras with the same names.
        Intent updaterIntent = new Intent("com.ixlerel.dev6716.app121229.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        if (intent != null) {
            updaterIntent.putExtras(intent.getExtras());
        }
        updaterIntent.putExtra("com.ixlerel.dev6716.app121229.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.ixlerel.dev6716.app121229.extra.KEY", originalUrl);
        updaterIntent.putExtra("com.ixlerel.dev6716.app121229.extra.PATH", targetPath);
        // Started as a foreground service, like the saver.
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Returns an empty string when the map is gone.
     */
    public String getCacheDirectory() {
        String dir = "";
        if (this.cache != null) {
            dir = this.cache.getDirectory();
        }
        return dir;
    }

    /**
     * Uses the last forward slash if there is one, otherwise the last backslash. dir/a.mp3 gives
     * a.mp3, a.mp3 stays as it is, and a trailing slash gives an empty string.
     */
    private static String lastPathSegment(String path) {
        if (path == null) return "";
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
            pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
            path = path.substring(pos + 1);
        }
        return path;
    }

    /**
     * Asks FileDownloader to cancel only while the item is QUEUED or DOWNLOADING. The state and
     * pending key change when the CANCELLED broadcast returns, not here.
     */
    public void cancelDownload(String originalUrl) {
        if (this.cache == null) {
            return;
        }
        if (originalUrl != null && originalUrl.length() > 0) {
            CacheItem.CacheState state = this.cache.getState(originalUrl);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ixlerel.dev6716.app121229.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", originalUrl);
                intent.putExtra("com.ixlerel.dev6716.app121229.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev6716.app121229.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true for a URL cached in the current map while caching is enabled, even though the
     * file is deleted later in the background. A cached entry with an empty path returns true
     * without changing the item.
     */
    public boolean deleteCache(final String originalUrl)
    {
        if (this.cache == null) {
            return false;
        }
        if (originalUrl != null && originalUrl.length() > 0) {
            if (CachePrefs.isCacheEnabled()) {
                if (this.cache.isCached(originalUrl)) {
                    final String path = this.cache.getPath(originalUrl);
                    if (path == null || path.length() <= 0) {
                        return true;
                    }
                    File file = new File(path);
                    boolean exists = file.exists();
                    if (exists) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    // The callback reads the cache field when it runs, so after a
                                    // file switch it updates whichever map is current at that
                                    // time.
                                    cache.setDownloaded(originalUrl, false);
                                    cache.setState(originalUrl, CacheItem.CacheState.READY);
                                    broadcastDeleted(originalUrl, path);
                                } else {
                                    broadcastErrorMessage(originalUrl, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(new String[]{path});
                    } else {
                        this.cache.setDownloaded(originalUrl, false);
                        this.cache.setState(originalUrl, CacheItem.CacheState.READY);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public CacheItem getCacheItem(String originalUrl) {
        if (this.cache != null) {
            return this.cache.getItem(originalUrl);
        }
        // Returns CacheItem.empty() instead of null, so callers can read the item without a null
        // check.
        return CacheItem.empty();
    }

    /**
     * This lookup and the three below return false or an empty string when the map is gone.
     */
    public boolean isKnown(String originalUrl) {
        if (this.cache != null) {
            return this.cache.contains(originalUrl);
        }
        return false;
    }

    public boolean isCached(String originalUrl) {
        if (this.cache != null) {
            return this.cache.isCached(originalUrl);
        }
        return false;
    }

    public String getCachedPath(String originalUrl) {
        if (this.cache != null) {
            return this.cache.getPath(originalUrl);
        }
        return "";
    }

    public String getCacheFileName(String originalUrl) {
        if (this.cache != null) {
            return this.cache.getFileName(originalUrl);
        }
        return "";
    }

    /**
     * A plain request: no overwrite, no autoplay and no autoplay intent.
     */
    final public boolean download(String originalUrl)
    {
        return this.startDownload(originalUrl, false, false, null);
    }

    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Both times come from System.currentTimeMillis(). lastChangeTime is set by statusListener and
     * by loader results; lastSaveTime is set only by a confirmed save.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /**
     * An empty currentFilename means no cache file is selected. queuedFilename names a load to run
     * once the pending save reports back.
     */
    private String currentFilename = "";
    private String queuedFilename = "";
    /**
     * These guards reject duplicate saves or loads of the same file and filter which result
     * broadcasts are handled.
     */
    private String pendingSaveFilename;
    private String pendingLoadFilename;
    /**
     * statusListener forwards each status change to this listener when it is set.
     */
    private CacheStatusListener listener;

    /**
     * URLs whose download outcome this service is waiting for. The set is null when empty, which
     * removePendingKey restores.
     */
    private Set<String> pendingKeys;
    /**
     * Number of downloads in the foreground. finishDownload clamps it so it never drops below
     * zero.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for every progress update.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            Context context = AudioCacheService.this.getApplicationContext();
            // setOnlyAlertOnce and setOngoing stop repeated progress updates from alerting again
            // and keep the notification from being swiped away while downloads run.
            this.notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentTitle(AudioCacheService.this.getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Calling startForeground again with the same id updates the notification, so overlapping
     * downloads share one notification while the count records each of them.
     */
    private void startForegroundNotification(Notification notification) {
        this.activeDownloadCount++;
        AudioCacheService.this.startForeground(R.id.audio_download_notification, notification);
    }

    private void addPendingKey(String key) {
        if (this.pendingKeys == null) {
            // Created lazily on the first key and discarded again when the last key is removed.
            this.pendingKeys = new ArraySet<>();
        }
        this.pendingKeys.add(key);
    }

    private void removePendingKey(String key) {
        if (this.pendingKeys != null) {
            this.pendingKeys.remove(key);
            if (this.pendingKeys.isEmpty()) {
                this.pendingKeys = null;
            }
        }
    }

    /**
     * Example: two downloads raise the count to 2. The first end lowers it to 1 and nothing else
     * happens. The second reaches 0, saves if there are unsaved changes, and removes the
     * notification through stopForeground(true).
     */
    private void finishDownload() {
        this.activeDownloadCount--;
        if (this.activeDownloadCount <= 0) {
            this.activeDownloadCount = 0;
            this.saveIfChanged();
            AudioCacheService.this.stopForeground(true);
        }
    }

    /**
     * A null URL or a missing pending set gives false.
     */
    final boolean isPendingDownload(String originalUrl) {
        return (this.pendingKeys != null && originalUrl != null && this.pendingKeys.contains(originalUrl));
    }

    /**
     * Every outgoing event goes through the local broadcast manager, so only receivers in this app
     * process get it. Each carries the DEFAULT category that this service's own filters also list.
     */
    protected void broadcastDownloading(String originalUrl, String targetPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6716.app121229.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", originalUrl);
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.TO_PATH", targetPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String originalUrl, String targetPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6716.app121229.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", originalUrl);
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.TO_PATH", targetPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String originalUrl, String targetPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6716.app121229.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", originalUrl);
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.TO_PATH", targetPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSave(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6716.app121229.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String originalUrl, String targetPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6716.app121229.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.FROM_URI", originalUrl);
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.TO_PATH", targetPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoad(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6716.app121229.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6716.app121229.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The generic ERROR broadcast carries an empty FILE extra. The overloads below put a message
     * in FILE, or put the URL in FILE and the text in ERROR_MESSAGE.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6716.app121229.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    protected void broadcastErrorMessage(final String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6716.app121229.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.FILE", errorMessage);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String originalUrl, final String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6716.app121229.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.FILE", originalUrl);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Given to every map this class creates or adopts. It turns onFileDeleted results into a
     * DELETED broadcast or an error message naming the path.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {

        @Override
        public void onFileDeleted(String originalUrl, String targetPath, boolean result) {
            if(result){
                broadcastDeleted(originalUrl, targetPath);
            }else{
                broadcastErrorMessage(originalUrl, getString(R.string.unable_to_delete_file, targetPath));
            }
        }
    };

    /**
     * Declared after deleteListener because field initializers run in order; declared earlier, it
     * would receive a null listener. statusListener comes later, so onCreate attaches it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);

    /**
     * Every status change from the map counts as unsaved, is re-broadcast as STATUS_CHANGE, and is
     * passed to listener when one is set.
     */
    private CacheStatusListener statusListener = new CacheStatusListener(){

        @Override
        public void onStatusChanged(String filePath, CacheItem.CacheState cacheState) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(filePath, cacheState);

            if (listener != null) {
                listener.onStatusChanged(filePath, cacheState);
            }
        }
    };

    /**
     * STATUS carries the enum constant's name, for example DOWNLOADED, so receivers can parse it
     * back with valueOf.
     */
    protected void broadcastStatusChange(String filePath, CacheItem.CacheState status)
    {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev6716.app121229.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.STATUS", status.name());
        intent.putExtra("com.ixlerel.dev6716.app121229.extra.FILE", filePath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Private preferences file that holds the per-filename not-found flags.
     */
    private static final String AUDIO_CACHE_PREFS = "AudioCacheService";
    /**
     * Shared by the channel created in onCreate and the builder, so notifications post to that
     * channel.
     */
    private static final String CHANNEL_ID = "audio_cache";

    private static final String PREF_FILENOTFOUND_PLAYLIST_PREFIX = "notfound_";
}
