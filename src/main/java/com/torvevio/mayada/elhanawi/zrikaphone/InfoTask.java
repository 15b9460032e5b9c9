package com.torvevio.mayada.elhanawi.zrikaphone;

import android.os.AsyncTask;

/**
 * Base of the three track-info lookups (OnlineMetadataTask, AssetMetadataTask and
 * TrackInfoLoadTask), so the activity keeps whichever one runs in a single field and cancels it
 * when the progress dialog is cancelled or the activity is destroyed.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the result of a lookup on the main thread. A failed lookup completes with
     * StreamMetadata.empty().
     */
    interface Callback {
        void onComplete(StreamMetadata result);
    }
}
