package com.torvevio.mayada.elhanawi.zrikaphone;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote file (execute(uri)). The tags go to the
 * OnTrackInfoListener on the main thread: a TrackInfo, or null when the file has none of them. A
 * lookup that throws posts the error runnable on the main thread instead, unless the task was
 * cancelled meanwhile.
 */
final class TrackInfoLoadTask extends InfoTask<String, TrackInfo> {
    private static final String TAG = "TrackInfoLoadTask";

    private final OnTrackInfoListener listener;
    private final Runnable errorRunnable;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean failed;

    TrackInfoLoadTask(OnTrackInfoListener listener, Runnable errorRunnable) {
        this.listener = listener;
        this.errorRunnable = errorRunnable;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = (uris != null && uris.length > 0) ? uris[0] : null;
        TrackInfo result = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri == null || uri.length() == 0) {
                throw new IllegalArgumentException("No track URI");
            }
            retriever.setDataSource(uri, new HashMap<String, String>());
            String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (artist == null) {
                artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }
            String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (year == null) {
                year = yearOf(tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE));
            }
            if (artist != null || album != null || year != null) {
                result = new TrackInfo(artist, album, year);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read the tags of " + uri, e);
            failed = true;
            if (isCancelled() == false && errorRunnable != null) {
                mainHandler.post(errorRunnable);
            }
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.w(TAG, "Unable to release the retriever", e);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(TrackInfo result) {
        // A failed lookup has already posted its error runnable.
        if (failed == false && listener != null) {
            listener.onTrackInfo(result);
        }
    }

    /**
     * The tag's trimmed value, or null when it is missing or blank.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        if (value != null) {
            value = value.trim();
            if (value.length() == 0) {
                value = null;
            }
        }
        return value;
    }

    /**
     * The year a date tag starts with ("20210314T000000.000Z" gives "2021"), or null.
     */
    private static String yearOf(String date) {
        String year = null;
        if (date != null && date.length() >= 4) {
            String head = date.substring(0, 4);
            boolean digits = true;
            for (int i = 0; i < head.length(); i++) {
                if (Character.isDigit(head.charAt(i)) == false) {
                    digits = false;
                    break;
                }
            }
            if (digits && "0000".equals(head) == false) {
                year = head;
            }
        }
        return year;
    }
}
