package com.torvevio.mayada.elhanawi.zrikaphone;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * downloads one file per intent, one at a time: an HTTP GET of extra FROM_URI (with ACCEPT_HEADER
 * as the Accept header) into TO_PATH. A response whose Content-Type is in UNACCEPTABLE_MIME_TYPES
 * is refused. The data goes to TO_PATH + ".part" first and replaces TO_PATH only when complete.
 * With OVERWRITE false, a file already at TO_PATH is kept and reported as downloaded.<br/>
 * local broadcasts FileDownloader.broadcast.DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES,
 * 0 when unknown), DOWNLOADED, CANCELLED and ERROR (ERROR_MESSAGE) echo FROM_URI, TO_PATH,
 * AUTOPLAY, AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME and TIMESTAMP of the request.<br/>
 * action FileDownloader.action.CANCEL with FROM_URI (and TIMESTAMP, the time of the cancel) is
 * acted on in onStartCommand, before queuing: the running download of that URI stops, its partial
 * file is deleted and CANCELLED goes out; a queued download of that URI requested at or before
 * the cancel ends in CANCELLED when its turn comes, without fetching.
 */
public class FileDownloader extends IntentService
{
    private static final String PREFIX = "com.torvevio.mayada.elhanawi.zrikaphone";
    private static final String ACTION_CANCEL = PREFIX + ".FileDownloader.action.CANCEL";
    private static final String BROADCAST_DOWNLOADING = PREFIX + ".FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = PREFIX + ".FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = PREFIX + ".FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = PREFIX + ".FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + ".FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = PREFIX + ".extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + ".extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = PREFIX + ".extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = PREFIX + ".extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + ".extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + ".extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = PREFIX + ".extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = PREFIX + ".extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + ".extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = PREFIX + ".extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = PREFIX + ".extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + ".extra.ERROR_MESSAGE";

    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;
    /**
     * PROGRESS goes out at most this often, and once more when the data is complete.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /**
     * the latest cancel time by source URI; a download requested at or before it is cancelled.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    private volatile String runningUri;
    private volatile long runningTimestamp;
    private volatile HttpURLConnection runningConnection;
    private LocalBroadcastManager broadcaster;

    public FileDownloader()
    {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // a cancel is acted on here, before super queues the intent behind the running download.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
            cancel(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // a service that is stopped ends its running download as cancelled.
        final String uri = runningUri;
        if (uri != null)
            cancel(uri, runningTimestamp);
        super.onDestroy();
    }

    /**
     * mark downloads of a URI requested at or before the given time as cancelled, and break off
     * the running one if it is such a download.
     */
    private void cancel(String fromUri, long timestamp)
    {
        if ((fromUri == null) || (fromUri.length() <= 0))
            return;
        final Long previous = cancels.get(fromUri);
        if ((previous == null) || (previous.longValue() < timestamp))
            cancels.put(fromUri, timestamp);
        final HttpURLConnection connection = runningConnection;
        if ((connection != null) && fromUri.equals(runningUri) && (runningTimestamp <= timestamp))
        {
            // closing the connection ends a read that is blocked; the worker then sees the cancel.
            // it is closed off the main thread, as closing a TLS connection writes to the network.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    connection.disconnect();
                }
            }).start();
        }
    }

    private boolean isCancelled(String fromUri, long timestamp)
    {
        final Long cancelTime = cancels.get(fromUri);
        return (cancelTime != null) && (timestamp <= cancelTime.longValue());
    }

    /**
     * a broadcast that echoes the request's extras.
     */
    private Intent makeBroadcast(String action, Intent request)
    {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        final Parcelable autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null)
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        if (request.hasExtra(EXTRA_AUDIO_CACHE_FILENAME))
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        if (request.hasExtra(EXTRA_TIMESTAMP))
            intent.putExtra(EXTRA_TIMESTAMP, request.getLongExtra(EXTRA_TIMESTAMP, 0));
        return intent;
    }

    private void broadcast(String action, Intent request)
    {
        broadcaster.sendBroadcast(makeBroadcast(action, request));
    }

    private void broadcastError(Intent request, String message)
    {
        final Intent intent = makeBroadcast(BROADCAST_ERROR, request);
        if (message != null)
            intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastProgress(Intent request, long bytes, long total)
    {
        final Intent intent = makeBroadcast(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, bytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, total);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * @return true if the Content-Type (parameters ignored) is one of the refused types; an entry
     *         "type/*" refuses every subtype.
     */
    private static boolean isRefused(String contentType, List<String> refusedTypes)
    {
        if ((contentType == null) || (refusedTypes == null))
            return false;
        final String type = contentType.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        for (String refused : refusedTypes)
        {
            if (refused == null)
                continue;
            final String entry = refused.trim().toLowerCase(Locale.ROOT);
            if (entry.equals(type))
                return true;
            if (entry.endsWith("/*") && type.startsWith(entry.substring(0, entry.length() - 1)))
                return true;
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction()))
            return;
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if ((fromUri == null) || (fromUri.length() <= 0) || (toPath == null) || (toPath.length() <= 0))
        {
            broadcastError(intent, null);
            return;
        }
        if (isCancelled(fromUri, timestamp))
        {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
        final File target = new File(toPath);
        if (!overwrite && target.exists())
        {
            broadcast(BROADCAST_DOWNLOADED, intent);
            return;
        }
        runningUri = fromUri;
        runningTimestamp = timestamp;
        try
        {
            download(intent, fromUri, target, overwrite, timestamp);
        }
        finally
        {
            runningConnection = null;
            runningUri = null;
        }
    }

    private void download(Intent intent, String fromUri, File target, boolean overwrite, long timestamp)
    {
        final File part = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        broadcast(BROADCAST_DOWNLOADING, intent);
        try
        {
            final File folder = target.getAbsoluteFile().getParentFile();
            if (folder != null)
                folder.mkdirs();
            final URLConnection urlConnection = new URL(fromUri).openConnection();
            if (!(urlConnection instanceof HttpURLConnection))
            {
                broadcastError(intent, getString(R.string.error_download_failed, fromUri));
                return;
            }
            connection = (HttpURLConnection)urlConnection;
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setInstanceFollowRedirects(true);
            final String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if ((accept != null) && (accept.length() > 0))
                connection.setRequestProperty("Accept", accept);
            runningConnection = connection;
            if (isCancelled(fromUri, timestamp))
            {
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            final int code = connection.getResponseCode();
            if ((code < 200) || (code >= 300))
            {
                final String status = (connection.getResponseMessage() != null)
                        ? (code + " " + connection.getResponseMessage()) : String.valueOf(code);
                broadcastError(intent, getString(R.string.error_download_failed, status));
                return;
            }
            final String contentType = connection.getContentType();
            if (isRefused(contentType, intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES)))
            {
                broadcastError(intent, getString(R.string.error_unacceptable_mime_type, contentType));
                return;
            }
            long total = connection.getContentLengthLong();
            if (total < 0)
                total = 0;
            long bytes = 0;
            boolean cancelled = false;
            broadcastProgress(intent, 0, total);
            long lastProgress = System.currentTimeMillis();
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(part))
            {
                final byte[] buffer = new byte[16384];
                int count;
                while ((count = input.read(buffer)) >= 0)
                {
                    if (isCancelled(fromUri, timestamp))
                    {
                        cancelled = true;
                        break;
                    }
                    output.write(buffer, 0, count);
                    bytes += count;
                    final long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MS)
                    {
                        lastProgress = now;
                        broadcastProgress(intent, bytes, total);
                    }
                }
            }
            if (cancelled || isCancelled(fromUri, timestamp))
            {
                part.delete();
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            if (target.exists())
            {
                if (overwrite)
                {
                    target.delete();
                }
                else
                {
                    // the file arrived meanwhile by another way and is not overwritten.
                    part.delete();
                    broadcast(BROADCAST_DOWNLOADED, intent);
                    return;
                }
            }
            if (!part.renameTo(target))
                throw new IOException("unable to move " + part.getPath() + " to " + target.getPath());
            broadcastProgress(intent, bytes, (total > 0) ? total : bytes);
            broadcast(BROADCAST_DOWNLOADED, intent);
        }
        catch (IOException ex)
        {
            part.delete();
            if (isCancelled(fromUri, timestamp))
            {
                broadcast(BROADCAST_CANCELLED, intent);
            }
            else
            {
                final String reason = (ex.getMessage() != null) ? ex.getMessage() : ex.getClass().getSimpleName();
                broadcastError(intent, getString(R.string.error_download_failed, reason));
            }
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }
}
