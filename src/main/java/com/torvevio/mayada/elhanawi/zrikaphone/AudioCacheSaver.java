package com.torvevio.mayada.elhanawi.zrikaphone;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * writes the audio cache registered with AudioCacheService under the name in extra FILENAME to
 * the private file of that name, and broadcasts locally AudioCacheSaver.broadcast.SAVED,
 * CANCELLED or ERROR with FILENAME. It is started with startForegroundService, so it runs in the
 * foreground with a small notification until its queue is done.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String PREFIX = "com.torvevio.mayada.elhanawi.zrikaphone";
    private static final String BROADCAST_SAVED = PREFIX + ".AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = PREFIX + ".AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + ".AudioCacheSaver.broadcast.ERROR";
    private static final String EXTRA_FILENAME = PREFIX + ".extra.FILENAME";

    /**
     * serializes writes of cache files by this service and AudioCacheUpdater.
     */
    private static final Object FILE_LOCK = new Object();

    /**
     * set when the service is stopped; a save that has not started writing is then dropped.
     */
    private volatile boolean cancelled;
    /**
     * intents started but not yet handled; the foreground notification goes when none is left.
     */
    private final AtomicInteger pending = new AtomicInteger();

    public AudioCacheSaver()
    {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * the small notification of a foreground cache writer, on AudioCacheService's channel.
     */
    static Notification buildNotification(Context context)
    {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setProgress(0, 0, true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * write a map to a private file for AudioCacheLoader.readFile. The map goes to a temporary
     * file first, which then replaces the old file, so a failed write leaves the old file whole.
     */
    static void writeFile(Context context, String filename, AudioCacheMap map) throws IOException
    {
        synchronized (FILE_LOCK)
        {
            final String tempName = filename + ".tmp";
            try (DataOutputStream output = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(tempName, Context.MODE_PRIVATE))))
            {
                map.write(output);
            }
            final File temp = context.getFileStreamPath(tempName);
            if (!temp.renameTo(context.getFileStreamPath(filename)))
            {
                temp.delete();
                throw new IOException("unable to replace " + filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        pending.incrementAndGet();
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            if (intent == null)
                return;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            final AudioCacheMap map = AudioCacheService.getCache(filename);
            String result;
            if (map == null)
            {
                result = BROADCAST_ERROR;
            }
            else if (cancelled)
            {
                result = BROADCAST_CANCELLED;
            }
            else
            {
                try
                {
                    writeFile(this, filename, map);
                    result = BROADCAST_SAVED;
                }
                catch (IOException ex)
                {
                    result = BROADCAST_ERROR;
                }
            }
            final Intent broadcast = new Intent(result);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        }
        finally
        {
            if (pending.decrementAndGet() <= 0)
                stopForeground(true);
        }
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
