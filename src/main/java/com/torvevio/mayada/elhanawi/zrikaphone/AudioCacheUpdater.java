package com.torvevio.mayada.elhanawi.zrikaphone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * records a finished download in an audio cache file other than the one in use.<br/>
 * action AudioCacheUpdater.action.SET_DOWNLOADED with extras AUDIO_CACHE_FILENAME (the cache
 * file), KEY (the source URI) and PATH (the downloaded file): the cache is taken from
 * AudioCacheService's registry, or read from the file (a missing file starts an empty cache), the
 * item becomes DOWNLOADED and pinned with that path, and the cache is written back. Then
 * AudioCacheUpdater.broadcast.SAVED, CANCELLED or ERROR goes out locally with every extra the
 * request carried (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...). It is started with
 * startForegroundService, so it runs in the foreground like AudioCacheSaver.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String PREFIX = "com.torvevio.mayada.elhanawi.zrikaphone";
    private static final String ACTION_SET_DOWNLOADED = PREFIX + ".AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_SAVED = PREFIX + ".AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = PREFIX + ".AudioCacheUpdater.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + ".AudioCacheUpdater.broadcast.ERROR";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + ".extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = PREFIX + ".extra.KEY";
    private static final String EXTRA_PATH = PREFIX + ".extra.PATH";

    /**
     * set when the service is stopped; an update that has not started is then dropped.
     */
    private volatile boolean cancelled;
    /**
     * intents started but not yet handled; the foreground notification goes when none is left.
     */
    private final AtomicInteger pending = new AtomicInteger();

    public AudioCacheUpdater()
    {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        pending.incrementAndGet();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            if (intent == null)
                return;
            final Intent broadcast = new Intent(update(intent));
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent.getExtras() != null)
                broadcast.putExtras(intent.getExtras());
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        finally
        {
            if (pending.decrementAndGet() <= 0)
                stopForeground(true);
        }
    }

    /**
     * @return the broadcast action that reports the outcome.
     */
    private String update(Intent intent)
    {
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
            return BROADCAST_ERROR;
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        if ((filename == null) || (filename.length() <= 0) || (key == null) || (key.length() <= 0)
            || (path == null) || (path.length() <= 0))
            return BROADCAST_ERROR;
        if (cancelled)
            return BROADCAST_CANCELLED;
        try
        {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null)
            {
                try
                {
                    map = AudioCacheLoader.readFile(this, filename);
                }
                catch (FileNotFoundException ex)
                {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(key, path);
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.writeFile(this, filename, map);
            return BROADCAST_SAVED;
        }
        catch (IOException ex)
        {
            return BROADCAST_ERROR;
        }
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
