package com.torvevio.mayada.elhanawi.zrikaphone;

/**
 * Tags of a remote file, as TrackInfoLoadTask read them. A tag the file lacks is null.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
