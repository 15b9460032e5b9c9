package com.torvevio.mayada.elhanawi.zrikaphone;

/**
 * Receives the tags TrackInfoLoadTask read, on the main thread. Null when the file has none of
 * them.
 */
interface OnTrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
