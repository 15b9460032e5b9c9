package com.torvevio.mayada.elhanawi.zrikaphone;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * reads an audio cache from the private file named in extra FILENAME into a new AudioCacheMap,
 * registers it with AudioCacheService.putCache under that name, and broadcasts locally
 * AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND, CANCELLED or ERROR. Every broadcast carries
 * FILENAME and MERGE_AND_DELETE as they came in.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String PREFIX = "com.torvevio.mayada.elhanawi.zrikaphone";
    private static final String BROADCAST_LOADED = PREFIX + ".AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = PREFIX + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_CANCELLED = PREFIX + ".AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + ".AudioCacheLoader.broadcast.ERROR";
    private static final String EXTRA_FILENAME = PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = PREFIX + ".extra.MERGE_AND_DELETE";

    /**
     * set when the service is stopped while a load runs; the loaded map is then dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader()
    {
        super(AudioCacheLoader.class.getSimpleName());
    }

    /**
     * read a cache written by AudioCacheSaver.writeFile.
     * @throws FileNotFoundException when there is no such private file
     */
    static AudioCacheMap readFile(Context context, String filename) throws IOException
    {
        final AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream input = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
        {
            map.read(input);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        String result;
        if ((filename == null) || (filename.length() <= 0))
        {
            result = BROADCAST_ERROR;
        }
        else
        {
            try
            {
                final AudioCacheMap map = readFile(this, filename);
                if (cancelled)
                {
                    result = BROADCAST_CANCELLED;
                }
                else
                {
                    // registered before the broadcast, so the receiver finds it with getCache.
                    AudioCacheService.putCache(filename, map);
                    result = BROADCAST_LOADED;
                }
            }
            catch (FileNotFoundException ex)
            {
                result = BROADCAST_FILE_NOT_FOUND;
            }
            catch (IOException ex)
            {
                result = BROADCAST_ERROR;
            }
        }
        final Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }
}
