package com.torvevio.mayada.elhanawi.zrikaphone;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads the title tag of a track shipped in the app's assets. The task owns the descriptor it is
 * given and closes it. Completes with the title in a StreamMetadata, or with StreamMetadata.empty()
 * when the asset has no title or cannot be read, so the dialog shows just title and description.
 */
final class AssetMetadataTask extends InfoTask<AssetFileDescriptor, StreamMetadata> {
    private static final String TAG = "AssetMetadataTask";

    private final InfoTask.Callback callback;

    AssetMetadataTask(InfoTask.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
        StreamMetadata result = StreamMetadata.empty();
        AssetFileDescriptor descriptor = (descriptors != null && descriptors.length > 0) ? descriptors[0] : null;
        if (descriptor == null) {
            return result;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title != null && title.trim().length() > 0) {
                result = new StreamMetadata(title.trim(), 0, 0, 0, 0, 0, 0);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to read the asset's metadata", e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.w(TAG, "Unable to release the retriever", e);
            }
            try {
                descriptor.close();
            } catch (IOException e) {
                Log.w(TAG, "Unable to close the asset", e);
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        if (callback != null) {
            callback.onComplete(result);
        }
    }
}
