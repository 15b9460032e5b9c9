/*
 * Runs an Android service that holds an in-memory map of audio items tied to a named cache file,
 * and drives separate loader, saver, downloader and updater services through intents. Callers
 * reach it through onStartCommand actions or through the bound API. Results come back as local
 * broadcasts, which four inner receivers turn into cache status changes and re-broadcast under
 * AudioCache actions. The pieces share state: savingFilename and loadingFilename block a second
 * save or load of the same name, pendingDownloads and downloadingFiles track downloads in flight,
 * and lastChangeTime against lastSaveTime decides whether a save is due. When the last counted
 * download ends, the cache is saved if it changed and the foreground notification is removed.
 */
package com.torvevio.mayada.elhanawi.zrikaphone;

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
 * an android service that maintains a cache of audio items.<br/>
 * the following intents in AudioCache.action are supported:
 * - START: starts the service
 * - LOAD_CACHE: load the audio cache from a local file named in extra FILENAME
 * - SAVE_CACHE: save the audio cache into a local file named in extra FILENAME,
 *               only if it changed when extra ONLY_IF_CHANGED is set
 * - SET_ITEM: accepted, but ignored.
 * - DOWNLOAD: start downloading an audio file to the cache. This intent takes the following extras
 *             - FROM_URI: source URI to download from
 *             - OVERWRITE: download again even if the item is already cached
 *             - AUTOPLAY: send AUTOPLAY_INTENT once the download completes
 *             - AUTOPLAY_INTENT: optionally, an intent to send after download completes successfully.
 * - DELETE: delete a file from the cache and get it ready for re-download
 *
 * loading and saving of cache files is delegated to the AudioCacheLoader and AudioCacheSaver services,
 * downloading to the FileDownloader service. their broadcasts are received and handled by this class.
 * once all pending downloads have finished, the cache is saved if it has changed.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * initialization
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get a binder that wraps this very instance, so the AudioCacheApi methods
        // they call act on the same cache and state that the intent actions use.
        return new LocalBinder<>(this);
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Connectivity state is set up before anything else, because delete and startDownload
        // refuse to work while ConnectivityUtils.isValid is false.
        ConnectivityUtils.init(this);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The channel exists only on Android 8 and later. Its ID must match the one
        // getNotificationBuilder passes, or the download notifications have no channel to post to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "audio_cache";
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelId, channelName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer already built a map, so this only replaces a null or the shared
        // EMPTY instance. Either one would need a fresh map bound to deleteListener before any
        // status can change.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
            cache = new AudioCacheMap(deleteListener);
        // Without this listener, status changes would neither be broadcast nor stamp
        // lastChangeTime, so hasChanges would never become true and nothing would be saved.
        cache.statusListener = cacheListener;
        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and sets the field back to null, so no receiver is registered twice.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torvevio.mayada.elhanawi.zrikaphone.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.FileDownloader.broadcast.ERROR");
            // The AudioCache broadcasts sent by this class carry CATEGORY_DEFAULT, and every
            // helper filter lists the same category.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // An empty savingFilename means no save is in flight, so startSaver's duplicate check
            // does not block the first save.
            savingFilename = "";
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // An empty loadingFilename means no load is in flight. The loader receiver ignores
            // CANCELLED, FILE_NOT_FOUND and ERROR results for any other name.
            loadingFilename = "";
        }
        if (updaterReceiver == null)
        {
            // The updater reports on downloads recorded into a cache file that is not the current
            // one. Its receiver only settles the download bookkeeping kept here.
            IntentFilter filter = new IntentFilter("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    /**
     * an optional listener that is told about every status change.
     */
    private StatusListener statusListener;

    private LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Holds the start time of the last successful save, copied from saveStartTime when SAVED
     * arrives. It is zero until then, so the first status change makes hasChanges true.
     */
    private long lastSaveTime;
    /**
     * Stamped by cacheListener on each status change, and by the loader receiver after a load or a
     * merge.
     */
    private long lastChangeTime;
    /**
     * when the save in flight was started; a successful save is stamped with it.
     */
    private long saveStartTime;
    /**
     * Name of the cache file the saver is writing, or empty. startSaver refuses a second save of
     * the same name until a saver result for that name clears it.
     */
    private String savingFilename;
    /**
     * Name of the cache file the loader is reading, or empty. startLoad skips a repeat request for
     * this name.
     */
    private String loadingFilename;
    /**
     * A cache file to load once the save in flight ends. Each saver outcome starts that load and
     * clears this field, and startLoad clears it when it starts the same name itself.
     */
    private String pendingFilename = "";
    /**
     * Counts downloads started by startDownload that have not yet ended. The receivers decrement
     * it, clamp it at zero, and when it reaches zero they save and leave the foreground.
     */
    private int pendingDownloads;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the start notification and later progress updates all modify the
     * same notification content.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Source URIs with a download in flight, or null when there are none. isDownloading reads it
     * to skip duplicate requests and to decide which end events count against pendingDownloads.
     */
    private Set<String> downloadingFiles;

    /**
     * the audio caches in memory, by cache filename.
     */
    private static Map<String,AudioCacheMap> caches;
    /**
     * Name of the file the active cache belongs to, or empty. SAVE_CACHE and LOAD_CACHE fall back
     * to it, and each download is tagged with it so the receiver can tell its own downloads from
     * those of other cache files.
     */
    String currentFilename = "";
    /**
     * Maps stay shared across service instances in a static ConcurrentHashMap, which is created on
     * the first put. That map accepts no null values, which is why a null cache removes the entry
     * instead. Empty names are ignored.
     */
    public static void putCache(String filename, AudioCacheMap cache)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;
        if (caches == null)
            caches = new ConcurrentHashMap<>();
        if (cache != null)
            caches.put(filename, cache);
        else
            caches.remove(filename);
    }
    /**
     * Returns null for an empty name, before any put, or when nothing is stored under the name.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if ((filename == null) || (filename.length() <= 0))
            return null;
        if (caches == null)
            return null;
        return caches.get(filename);
    }

    /**
     * deletion handler for the audio cache.
     * it broadcasts whether a cache file was deleted or could not be deleted.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        // This same listener object is given to every map the service creates and is reattached in
        // switchCache and in the merge path. Deletions reported by a map therefore come out as
        // this service's DELETED or ERROR broadcasts.
        @Override
        public void onDeleteResult(String uri, String filepath, boolean deleted)
        {
            if (deleted)
            {
                broadcastDeleted(uri, filepath);
            }
            else
            {
                // The error text comes from a string resource with the file path inserted into it.
                String message = getString(R.string.unable_to_delete_file, filepath);
                broadcastErrorMessage(uri, message);
            }
        }
    };
    /**
     * the audio cache currently in use.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * a listener for all status changes happening in this object's AudioCache.
     */
    private StatusListener cacheListener = new StatusListener()
    {
        // Each status change in the active cache passes through here. It moves lastChangeTime,
        // which is what hasChanges compares, then goes out as a STATUS_CHANGE local broadcast with
        // the state's enum name and the item key, and last to the optional statusListener.
        @Override
        public void onStatusChanged(String uri, CacheItem.State status)
        {
            // remember when the cache last changed.
            lastChangeTime = System.currentTimeMillis();
            // fire an intent to notify listeners about this status change.
            Intent intent = new Intent();
            intent.setAction("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.STATUS", status.name());
            intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null)
                statusListener.onStatusChanged(uri, status);
        }
    };

    /**
     * Writes the active cache to currentFilename only if a status changed after the last
     * successful save started. With an empty currentFilename, startSaver returns and nothing
     * happens.
     */
    private void saveIfChanged()
    {
        if (hasChanges())
        {
            startSaver(currentFilename, cache);
        }
    }
    /**
     * Only the file name travels in the saver intent, so the cache is first published in the
     * static map under that name. Empty names and a null cache are ignored.
     */
    private void startSaver(String filename, AudioCacheMap cache)
    {
        if ((filename == null) || (filename.length() <= 0) || (cache == null))
            return;
        // A save of this name is already running. The request is dropped rather than queued, so
        // changes made now wait for a later saveIfChanged, after SAVED has moved lastSaveTime.
        if (filename.equals(this.savingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCache(filename, cache);
        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILENAME", filename);
        this.savingFilename = filename;
        // Stamped before the saver starts. Example: a change at time 100, a save starting at 200
        // and a change at 250; SAVED sets lastSaveTime to 200, and since 250 > 200 the later
        // change still counts as unsaved.
        this.saveStartTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, intent);
    }
    /**
     * The loader reports back through AudioCacheLoaderReceiver, which clears loadingFilename on
     * CANCELLED, on a normal FILE_NOT_FOUND or ERROR, and on LOADED for the current file. Until
     * then a repeat request for the same name is ignored.
     */
    final void startLoad(String filename)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;
        if (filename.equals(this.loadingFilename))
            return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILENAME", filename);
        this.loadingFilename = filename;
        // The loader is started with plain startService, unlike the saver and the updater, which
        // are started as foreground services.
        startService(intent);
        // The deferred load of this name is now running, so the saver receiver must not start it
        // again.
        if (filename.equals(this.pendingFilename))
            this.pendingFilename = "";
    }
    /**
     * Reads the per-file flag that markNotFound writes into the private "AudioCacheService"
     * preferences under the key "notfound_" plus the file name. An empty name or a missing flag
     * gives false.
     */
    static boolean isNotFound(Context context, String filename)
    {
        if (filename.length() <= 0)
            return false;
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings == null)
            return false;
        return settings.getBoolean("notfound_" + filename, false);
    }
    /**
     * The flag is only ever set to true here. apply commits the change to memory at once and
     * writes it to disk in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename == null) || (filename.length() <= 0))
            return;
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }
    /**
     * The comparison is strict, so a change stamped at exactly the same millisecond as the save
     * start counts as saved.
     */
    private boolean hasChanges()
    {
        return (this.lastChangeTime > this.lastSaveTime);
    }
    /**
     * Built lazily on the application context with the same channel ID as onCreate. The
     * notification is ongoing and alerts only once, so repeated progress updates do not sound
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (this.notificationBuilder == null)
        {
            final Context context = getApplicationContext();
            final String channelId = "audio_cache";
            this.notificationBuilder = new NotificationCompat.Builder(context, channelId)
                    .setContentTitle(getString(R.string.status_downloading))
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
     * ArraySet ignores duplicates, so adding a key both when a download starts and again on its
     * DOWNLOADING broadcast leaves one entry.
     */
    private void addDownloading(String key)
    {
        if (this.downloadingFiles == null)
            this.downloadingFiles = new ArraySet<>();
        this.downloadingFiles.add(key);
    }

    /**
     * destruction
     */
    @Override
    public void onDestroy()
    {
        // All four receivers are unregistered before the final save, so no helper result can
        // change the state while the service tears down.
        if (this.downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            this.saverReceiver = null;
            savingFilename = "";
        }
        if (this.loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            this.loaderReceiver = null;
            loadingFilename = "";
        }
        if (this.updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            this.updaterReceiver = null;
        }
        // The save runs while cache and currentFilename are still set, because both are needed to
        // know what to write and where.
        saveIfChanged();
        if (cache != null)
        {
            // The map may still be reachable through the static caches map. Without clearing these
            // listeners, it would keep calling into this destroyed service and keep it in memory.
            cache.statusListener = null;
            cache.deleteListener = null; // break circular reference
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * main functionality starts here.<br/>
     * this service uses intents to implement actions.
     * every action returns START_NOT_STICKY.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each action is matched by its full string. An unknown action falls through and only
        // returns START_NOT_STICKY.
        String action = intent.getAction();
        if (action.equals("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.action.START"))
        {
            // nothing to do; the service is running.
        }
        else if (action.equals("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.action.SAVE_CACHE"))
        {
            final String filename = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILENAME");
            final boolean onlyIfChanged = intent.getBooleanExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.ONLY_IF_CHANGED", false);
            // An explicit FILENAME wins, otherwise currentFilename is used. Example: with no
            // FILENAME and currentFilename "a.cache", the save goes to "a.cache"; if both are
            // empty, nothing happens.
            if (((filename != null) && (filename.length() > 0)) || (currentFilename != null) && (currentFilename.length() > 0))
            {
                final String cacheFilename = (filename != null) && (filename.length() > 0) ? filename : currentFilename;
                // ONLY_IF_CHANGED defaults to false, which saves unconditionally. Only when it is
                // true does hasChanges decide.
                if (!onlyIfChanged || hasChanges())
                    startSave(cacheFilename);
            }
        }
        else if (action.equals("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.action.LOAD_CACHE"))
        {
            final String filename = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILENAME");
            // Same fallback as for saving. Loading a name other than currentFilename does not
            // switch the active cache, because the LOADED handler ignores such a name unless
            // MERGE_AND_DELETE is set.
            String cacheFilename = ((filename != null) && (filename.length() > 0)) ? filename : "";
            if (((filename == null) || (filename.length() == 0)) && (currentFilename != null) && (currentFilename.length() > 0))
                cacheFilename = currentFilename;
            startLoad(cacheFilename);
        }
        else if (action.equals("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.action.SET_ITEM"))
        {
            // not handled.
        } else if (action.equals("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.action.DOWNLOAD"))
        {
            final String fromUri = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.AUTOPLAY", false);
            // AUTOPLAY_INTENT may be absent, and startDownload accepts null for it.
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.action.DELETE"))
        {
            final String fromUri = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FROM_URI");
            // The boolean result of delete is discarded here. Callers learn the outcome only from
            // the DELETED or ERROR broadcasts.
            delete(fromUri);
        }
        // START_NOT_STICKY tells the system not to recreate the service after it is killed while
        // no start commands are pending.
        return Service.START_NOT_STICKY;
    }
    /**
     * Saves the active cache under any given file name. It reaches startSaver with the same
     * duplicate and empty-name checks.
     */
    final void startSave(String filename)
    {
        startSaver(filename, cache);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }
    /**
     * delete a file from the cache and get it ready for re-download
     */
    public final boolean delete(String fileNorUri)
    {
        // Each of these guards returns false without touching anything: no cache, an empty key, no
        // valid connectivity, or an item that is not cached.
        if (cache == null)
            return false;
        if ((fileNorUri == null) || (fileNorUri.length() <= 0))
            return false;
        if (!ConnectivityUtils.isValid())
            return false;
        if (!cache.isFileCached(fileNorUri))
            return false;
        final String path = cache.getFilePath(fileNorUri);
        // The item is cached but has no path, so there is nothing to remove, and true is returned
        // without any status change or broadcast.
        if ((path == null) || (path.length() <= 0))
        {
            return true;
        }
        File file = new File(path);
        // The file is already gone. The item is unpinned and reset to READY so it can be
        // downloaded again, but no DELETED broadcast is sent.
        if (!file.exists())
        {
            // no file to delete. set the status to ready anyway.
            cache.setPinned(fileNorUri, false);
            cache.setStatus(fileNorUri, CacheItem.State.READY);
            return true;
        }
        // The deletion result comes back through the callback. The true returned below only means
        // a deletion was started, not that the file is gone.
        new FileDeleter(new FileDeleter.DeleteCallback()
        {
            @Override
            public void onResult(boolean deleted)
            {
                if (deleted)
                {
                    // On success the item is handled as in the missing-file case: unpinned and set
                    // to READY. Listeners then get DELETED with the path that was removed.
                    cache.setPinned(fileNorUri, false);
                    cache.setStatus(fileNorUri, CacheItem.State.READY);
                    broadcastDeleted(fileNorUri, path);
                }
                else
                {
                    final String message = getString(R.string.unable_to_delete_file, path);
                    broadcastErrorMessage(fileNorUri, message);
                }
            }
        }).execute(path);
        return true;
    }

    /**
     * set the pinned flag of an item in the cache.
     * @param fileNorUri the file name or source URI of the item
     * @param pinned the new pinned flag
     */
    public final void setPinned(String fileNorUri, boolean pinned)
    {
        if (cache != null)
            cache.setPinned(fileNorUri, pinned);
    }
    /**
     * Forwards the value to the cache unchanged and does nothing when there is no cache.
     */
    public final void setProgress(String sourceUri, int progress)
    {
        if (cache != null)
            cache.setProgress(sourceUri, progress);
    }
    /**
     * set the current download or cache status of an item in the cache.
     * @param fileNorUri the file name or source URI of the item
     * @param status the new status
     */
    public final void setStatus(String fileNorUri, CacheItem.State status)
    {
        if (cache != null)
            cache.setStatus(fileNorUri, status);
    }
    /**
     * check if a file exists in this cache.
     * @param fileNorUri the file name or source URI of the file to check
     * @return true if the file exists, false otherwise.
     */
    public final boolean isFileCached(String fileNorUri)
    {
        if (cache == null)
            return false;
        return cache.isFileCached(fileNorUri);
    }
    /**
     * get the full path to an item in the cache.
     * @param fileNorUri the file name or source URI of the file to get
     * @return the full path to the file, or an empty string if there is no cache
     */
    public final String getFilePath(String fileNorUri)
    {
        if (cache == null)
            return "";
        // An empty string means there is no cache. Otherwise the cache decides what an unknown key
        // returns.
        return cache.getFilePath(fileNorUri);
    }
    /**
     * download a file for later playback, using the cached copy if there is one.
     * @param fromUri the http or https URL to download from.
     */
    public final boolean download(String fromUri)
    {
        // Uses the cached copy when it is present on disk, and sends nothing when the download
        // finishes.
        return startDownload(fromUri, false, false, null);
    }
    /**
     * download a file for later playback.
     * @param fromUri the http or https URL to download from.
     * @param overwrite if true, the item will be downloaded again even if it is already cached.
     *                  if false, the item will be fetched from the cache if it's available there.
     * @param autoplay if true, the completion of this download sends an autoplayIntent action.
     *                 otherwise, the download is silent and no action is performed after the download is complete.
     * @param autoplayIntent an extra intent to send when the requested item is ready for playback.
     */
    public final boolean startDownload(String fromUri, boolean overwrite,
        boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URI already in flight returns true at once: no second download is started and
        // pendingDownloads is not counted again.
        if (isDownloading(fromUri))
            return true;
        // show a notification first.
        final NotificationCompat.Builder builder = this.getNotificationBuilder();
        // The notification gets empty text here. It is posted only if the download actually
        // starts, by startForeground below.
        final Notification notification = builder.setContentText("").build();
        if ((cache == null) || (fromUri == null) || (fromUri.length() <= 0))
            return false;
        // A cached entry whose file still exists is served without any network use: the status
        // goes to READY and ALREADY_IN_CACHE is broadcast. If the entry is there but the file is
        // gone, the code falls through and downloads it again.
        if (!overwrite && (cache.isFileCached(fromUri)))
        {
            final String path = cache.getFilePath(fromUri);
            final File file = new File(path);
            if (file.exists())
            {
                cache.setStatus(fromUri, CacheItem.State.READY);
                Intent intent = new Intent();
                intent.setAction("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FROM_URI", fromUri);
                intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // Connectivity is checked only after the cache lookup, so cached items are still served
        // when the network is unavailable.
        if (!ConnectivityUtils.isValid())
            return false;
        // Every download that is started is counted and puts the service in the foreground. The
        // receivers count it down when the download ends.
        ++this.pendingDownloads;
        // The foreground notification uses the same ID that PROGRESS updates post under, so the
        // progress updates replace this notification.
        startForeground(R.id.audio_download_notification, notification);
        // Setting QUEUED goes through cacheListener, which stamps lastChangeTime, so the
        // download's start alone makes a later save due.
        cache.setStatus(fromUri, CacheItem.State.QUEUED);
        // create the cache directory.
        new File(cache.getFullDirectory()).mkdirs();
        // The target path is stored in the cache before the downloader starts, so a DOWNLOADING
        // broadcast for this URI finds an entry with its path.
        final String filename = cache.makeFilePath(fromUri);
        cache.setFilePath(fromUri, filename);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache file that is active now. If the active file changes
        // before the download ends, the receiver sees a name that is not current and passes the
        // result to AudioCacheUpdater.
        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.AUTOPLAY_INTENT", autoplayIntent);
        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.OVERWRITE", false); // never overwrite existing files
        // text/html is listed as an unacceptable MIME type for the downloader.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // Tracking starts only after the downloader has been asked to run. isDownloading then
        // blocks repeats of this URI until an end event removes it.
        addDownloading(fromUri);
        return true;
    }
    /**
     * check if an item is being downloaded to the cache.
     */
    final boolean isDownloading(String fromUri)
    {
        // False for a null URI or when nothing is tracked, so it is safe to call before any
        // download has started.
        return (downloadingFiles != null) && (fromUri != null) && downloadingFiles.contains(fromUri);
    }
    /**
     * check if an item exists in this cache.
     * @param fileNorUri the file name or source URI of the file to check
     * @return true if the item exists, false otherwise.
     */
    public final boolean hasItem(String fileNorUri)
    {
        if (cache == null)
            return false;
        return cache.containsFileName(fileNorUri);
    }
    /**
     * get an item from the cache.
     * @param fileNorUri the file name or source URI of the item to get.
     * @return the matching cached item, or an empty item if there is no cache.
     */
    public final CacheItem getItem(String fileNorUri)
    {
        // Without a cache, an empty item is returned instead of null, so callers need no null
        // check.
        if (cache == null)
            return CacheItem.Empty();
        return cache.getItem(fileNorUri);
    }

    /**
     * Makes filename the active cache file. If no map is stored under that name, a fresh empty map
     * becomes current, is published, and a load starts; the merge flag is not used on that path
     * and the old map is dropped. When LOADED arrives for this name, the loader receiver calls
     * this again with merge set, and the else branch takes whatever map is then registered under
     * the name.
     */
    final void switchCache(String filename, boolean merge)
    {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null)
        {
            newCache = cache = new AudioCacheMap(deleteListener);
            newCache.statusListener = cacheListener;
            putCache(filename, newCache);
            startLoad(filename);
        }
        else
        {
            // A map taken from the static store may have had its listeners cleared by onDestroy,
            // or set by another owner, so both are rebound to this service.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = cacheListener;
            // Only when merging into a different map does the incoming map's migrateTo get the
            // outgoing map. Passing the same object would have nothing to move.
            if (merge && (cache != null) && (newCache != cache))
            {
                newCache.migrateTo(cache);
            }
            cache = newCache;
        }
        // currentFilename is set last in both branches. Downloads started afterwards are tagged
        // with the new name.
        currentFilename = filename;
    }
    /**
     * Sent both for downloads finished in this cache and for downloads the updater recorded in
     * another cache file.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FROM_URI", fromUri);
        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The FILE extra is an empty string and there is no ERROR_MESSAGE, unlike
     * broadcastErrorMessage, so listeners can tell a general failure from one tied to an item.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String uri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Turns loader results into cache switches or merges, and into AudioCache LOADED, CANCELLED or
     * ERROR broadcasts. A MERGE_AND_DELETE load folds another cache file into the active one and
     * then retires that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILENAME");
                if ((filename == null) || (filename.length() <= 0))
                    return;
                // The merge path never switches currentFilename. It only folds the loaded file's
                // contents into the active cache.
                final boolean mergeAndDelete = intent.getBooleanExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete)
                {
                    boolean merged = false;
                    // Merging the current file into itself is skipped, and so is a file with no
                    // map in the static store. In either case nothing is broadcast.
                    if (!filename.equals(currentFilename))
                    {
                        AudioCacheMap newCache = AudioCacheService.getCache(filename);
                        if (newCache != null)
                        {
                            newCache.deleteListener = deleteListener;
                            newCache.statusListener = cacheListener;
                            // After the migrate, the loaded map becomes the active cache and is
                            // re-registered under currentFilename, so the active name now maps to
                            // the merged contents.
                            if ((newCache != cache) && (cache != null))
                                newCache.migrateTo(cache);
                            cache = newCache;
                            AudioCacheService.putCache(currentFilename, cache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, where the merged source file is expected to be.
                            final File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists())
                            {
                                new FileDeleter(new FileDeleter.DeleteCallback()
                                {
                                    @Override
                                    public void onResult(boolean deleted)
                                    {
                                        // the result is ignored; no error is broadcast.
                                    }
                                }).execute(path);
                            }
                            // The merged file is flagged as not found, so isNotFound reports true
                            // for that name from now on.
                            markNotFound(AudioCacheService.this, filename);
                            if ((filename != null) && (filename.length() > 0)
                                && (caches != null))
                            {
                                // The merged file's name is removed from the static store, so a
                                // later switchCache to that name finds no map and loads from
                                // scratch.
                                caches.remove(filename);
                            }
                            merged = true;
                        }
                    }
                    // Stamping lastChangeTime makes the merged contents count as unsaved, so the
                    // next saveIfChanged writes them to currentFilename. LOADED then names the
                    // file that was merged in.
                    if (merged)
                    {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }
                // A normal load is applied only when it belongs to the active file. switchCache
                // with merge set then folds the placeholder map into the loaded one.
                if (filename.equals(currentFilename))
                {
                    switchCache(filename, true);
                    if (filename.equals(pendingFilename))
                    {
                        // the pending filename has finished loading now.
                        pendingFilename = "";
                    }
                    // The freshly loaded contents count as a change, so the next saveIfChanged
                    // writes them back.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILENAME");
                // A result for a name other than the load in flight is ignored, so an outdated
                // loader cannot clear loadingFilename.
                if ((filename == null) || (!filename.equals(loadingFilename)))
                    return;
                broadcastCancelled(filename);
                loadingFilename = "";
            }
            else if ("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.MERGE_AND_DELETE", false);
                // For a merge source, a missing file is recorded with markNotFound and nothing is
                // broadcast. A normal missing file becomes a general ERROR broadcast.
                if (mergeAndDelete)
                {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if ((filename == null) || (!filename.equals(loadingFilename)))
                    return;
                broadcastError();
                loadingFilename = "";
            }
            else if ("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped silently. A failure of the load in flight becomes
                // a general ERROR broadcast and clears loadingFilename.
                if (mergeAndDelete)
                    return;
                if ((filename == null) || (!filename.equals(loadingFilename)))
                    return;
                broadcastError();
                loadingFilename = "";
            }
        }
    }
    /**
     * Turns saver results into AudioCache SAVED, CANCELLED or ERROR broadcasts. Each of the three
     * outcomes clears savingFilename and then starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILENAME");
                // Results for a name other than the save in flight are ignored.
                if ((filename == null) || (!filename.equals(savingFilename)))
                    return;
                // Only a successful save moves lastSaveTime, to when it started, so a change made
                // while it ran is saved next time. After CANCELLED or ERROR hasChanges stays true,
                // so the next saveIfChanged tries again.
                lastSaveTime = saveStartTime;
                Intent newIntent = new Intent();
                newIntent.setAction("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.broadcast.SAVED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(newIntent);
                // Cleared before the deferred load runs, so a later save of the same file is not
                // blocked.
                savingFilename = "";
                // The deferred load starts only after the save has ended, so it does not overlap
                // the write in flight.
                if ((pendingFilename != null) && (pendingFilename.length() > 0))
                {
                    startLoad(pendingFilename);
                    pendingFilename = "";
                }
            }
            else if ("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILENAME");
                if ((filename == null) || (!filename.equals(savingFilename)))
                    return;
                // A cancelled save leaves lastSaveTime alone, so hasChanges stays true.
                broadcastCancelled(filename);
                savingFilename = "";
                if ((pendingFilename != null) && (pendingFilename.length() > 0))
                {
                    startLoad(pendingFilename);
                    pendingFilename = "";
                }
            }
            else if ("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILENAME");
                if ((filename == null) || (!filename.equals(savingFilename)))
                    return;
                // A failed save becomes a general ERROR broadcast and, like CANCELLED, leaves
                // lastSaveTime alone.
                broadcastError();
                savingFilename = "";
                if ((pendingFilename != null) && (pendingFilename.length() > 0))
                {
                    startLoad(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }
    /**
     * Maps downloader events onto item states and AudioCache broadcasts. It also handles the
     * pendingDownloads count, the foreground state, and passing results on for downloads that
     * belong to other cache files.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.AUDIO_CACHE_FILENAME");
            // isCurrent is true only when the download was tagged with the active file's name.
            // Events for other files are still applied when the active cache holds the URI.
            final boolean isCurrent = (filename != null) && (filename.equals(currentFilename));
            if ("com.torvevio.mayada.elhanawi.zrikaphone.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrent || cache.containsFileName(fromUri))
                    {
                        final String filepath = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.State.DOWNLOADING);
                        // The URI is added again, so a download of an item in this cache that was
                        // started elsewhere is tracked too. Duplicates collapse in the set.
                        addDownloading(fromUri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.TO_PATH", filepath);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.torvevio.mayada.elhanawi.zrikaphone.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrent || cache.containsFileName(fromUri))
                    {
                        final String filepath = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.TO_PATH");
                        // Pinned is set before DOWNLOADED, so listeners reacting to the DOWNLOADED
                        // status already see the item as pinned.
                        cache.setPinned(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.State.DOWNLOADED);
                        // Autoplay fires before the bookkeeping. A PendingIntent its owner has
                        // cancelled throws CanceledException, which is swallowed.
                        final boolean autoplay = intent.getBooleanExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex)
                                {
                                    // ignore.
                                }
                            }
                        }
                        // Read before the removal below, because isDownloading looks at the same
                        // set. Example: if the URI is tracked but the file is not current,
                        // checking after the removal would give false and the count would never
                        // drop.
                        boolean countDownload = isCurrent || isDownloading(fromUri);
                        if (downloadingFiles != null)
                        {
                            downloadingFiles.remove(fromUri);
                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }
                        broadcastDownloaded(fromUri, filepath);
                        if (countDownload)
                        {
                            --pendingDownloads;
                            // The count is clamped at zero, so extra end events cannot make it
                            // negative. The last counted download triggers a save and removes the
                            // foreground notification.
                            if (pendingDownloads <= 0)
                            {
                                pendingDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even if the block above already updated the active cache, because the
                    // file named in the tag must record the download as well. The updater is
                    // started only when the file name, key and path are all non-empty.
                    if (!isCurrent)
                    {
                        // the download belongs to another cache file; let AudioCacheUpdater record it there.
                        final String fileToUpdate = filename;
                        final String keyToUpdate = fromUri;
                        final String pathToUpdate = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.TO_PATH");
                        if ((fileToUpdate != null) && (fileToUpdate.length() > 0) &&
                            (keyToUpdate != null) && (keyToUpdate.length() > 0) &&
                            (pathToUpdate != null) && (pathToUpdate.length() > 0))
                        {
                            Intent updateIntent = new Intent("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied over, including AUTOPLAY and
                            // AUTOPLAY_INTENT. The three updater fields are then added under their
                            // own keys.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.AUDIO_CACHE_FILENAME", fileToUpdate);
                            updateIntent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.KEY", keyToUpdate);
                            updateIntent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.PATH", pathToUpdate);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.torvevio.mayada.elhanawi.zrikaphone.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrent || cache.containsFileName(fromUri))
                    {
                        // Byte counts arrive as longs and are cast to int for the progress bar.
                        final long progress = intent.getLongExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.TO_PATH");
                        String displayName = "";
                        if (path != null)
                        {
                            // The display name is the part after the last '/' or, if there is
                            // none, after the last '\'. Example: "/data/cache/song.mp3" gives
                            // "song.mp3", and a path without separators is shown whole.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0)
                                pos = path.lastIndexOf('\\');
                            if (pos >= 0)
                            {
                                displayName = path.substring(pos + 1);
                            }
                            else
                            {
                                displayName = path;
                            }
                        }
                        // show a notification.
                        final NotificationCompat.Builder builder = getNotificationBuilder();
                        final Notification notification = builder
                            .setContentText(displayName)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                        // Posting under the foreground notification's ID replaces it in place.
                        // Because the builder is shared, the content text stays until the next
                        // update.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.torvevio.mayada.elhanawi.zrikaphone.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrent || cache.containsFileName(fromUri))
                    {
                        // The CANCELLED status reaches listeners only through cacheListener. No
                        // separate AudioCache broadcast is sent.
                        cache.setStatus(fromUri, CacheItem.State.CANCELLED);
                        // As with DOWNLOADED, only a current or tracked download decrements
                        // pendingDownloads and can end the foreground state.
                        if (isCurrent || isDownloading(fromUri))
                        {
                            if (downloadingFiles != null)
                            {
                                downloadingFiles.remove(fromUri);
                                if (downloadingFiles.isEmpty())
                                    downloadingFiles = null;
                            }
                            --pendingDownloads;
                            if (pendingDownloads <= 0)
                            {
                                pendingDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.torvevio.mayada.elhanawi.zrikaphone.FileDownloader.broadcast.ERROR".equals(action))
            {
                final String fromUri = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrent || cache.containsFileName(fromUri))
                    {
                        cache.setStatus(fromUri, CacheItem.State.ERROR);
                        final String message = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.ERROR_MESSAGE");
                        // Without a message, a general error is sent with an empty FILE. With a
                        // message, the error names the URI and carries the text.
                        if ((message == null) || (message.length() <= 0))
                            broadcastError();
                        else
                        {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.torvevio.mayada.elhanawi.zrikaphone.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.FILE", fromUri);
                            errorIntent.putExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.ERROR_MESSAGE", message);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        // The same counting rule as for cancellation applies. A failed download
                        // still counts as ended and still triggers saveIfChanged.
                        if (isCurrent || isDownloading(fromUri))
                        {
                            if (downloadingFiles != null)
                            {
                                downloadingFiles.remove(fromUri);
                                if (downloadingFiles.isEmpty())
                                    downloadingFiles = null;
                            }
                            --pendingDownloads;
                            if (pendingDownloads <= 0)
                            {
                                pendingDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Settles downloads that AudioCacheUpdater recorded into another cache file. The active
     * cache's item states are not changed here, since the items belong to that other file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                final String keyToUpdate = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.KEY");
                if ((keyToUpdate != null) && (keyToUpdate.length() > 0))
                {
                    final String pathToUpdate = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.PATH");
                    // Autoplay is fired from the updater's result. That result also carries the
                    // AUTOPLAY extras copied from the downloader.
                    final boolean autoplay = intent.getBooleanExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex)
                            {
                                // ignore.
                            }
                        }
                    }
                    // finish the pending download if it was started by this service.
                    if (isDownloading(keyToUpdate))
                    {
                        if (downloadingFiles != null)
                        {
                            downloadingFiles.remove(keyToUpdate);
                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }
                        broadcastDownloaded(keyToUpdate, pathToUpdate);
                        --pendingDownloads;
                        if (pendingDownloads <= 0)
                        {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // An untracked key is still reported as DOWNLOADED, with the path the
                        // updater returned.
                        broadcastDownloaded(keyToUpdate, pathToUpdate);
                    }
                }
            }
            else if ("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                final String keyToUpdate = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.KEY");
                if ((keyToUpdate != null) && (keyToUpdate.length() > 0))
                {
                    // finish the pending download if it was started by this service.
                    if (isDownloading(keyToUpdate))
                    {
                        if (downloadingFiles != null)
                        {
                            downloadingFiles.remove(keyToUpdate);
                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }
                        --pendingDownloads;
                        if (pendingDownloads <= 0)
                        {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.torvevio.mayada.elhanawi.zrikaphone.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                final String keyToUpdate = intent.getStringExtra("com.torvevio.mayada.elhanawi.zrikaphone.extra.KEY");
                if ((keyToUpdate != null) && (keyToUpdate.length() > 0))
                {
                    // finish the pending download if it was started by this service.
                    if (isDownloading(keyToUpdate))
                    {
                        if (downloadingFiles != null)
                        {
                            downloadingFiles.remove(keyToUpdate);
                            if (downloadingFiles.isEmpty())
                                downloadingFiles = null;
                        }
                        --pendingDownloads;
                        if (pendingDownloads <= 0)
                        {
                            pendingDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
