package com.torvevio.mayada.elhanawi.zrikaphone;

/**
 * What a track-info lookup found: the song title and, for a live stream, the figures of its
 * SHOUTcast stats page. A failed lookup is the one shared instance returned by empty(), which
 * Audio254884.setTrackInfo recognizes by identity.
 */
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata("", 0, 0, 0, 0, 0, 0);

    private final String title;
    /** Stream status: 0 offline, anything else online. */
    final int status;
    final int currentListeners;
    /** The number of listeners the server admits; shown as "current of limit". */
    final int listenerLimit;
    final int peakListeners;
    final int maxListeners;
    /** In kbit/s. */
    final int bitrate;

    StreamMetadata(String title, int status, int currentListeners, int listenerLimit, int peakListeners, int maxListeners, int bitrate) {
        this.title = title != null ? title : "";
        this.status = status;
        this.currentListeners = currentListeners;
        this.listenerLimit = listenerLimit;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * Never null; "" when the lookup found no title.
     */
    String getTitle() {
        return title;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }
}
