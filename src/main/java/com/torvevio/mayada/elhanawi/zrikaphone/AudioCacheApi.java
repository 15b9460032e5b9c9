package com.torvevio.mayada.elhanawi.zrikaphone;

import android.app.PendingIntent;

/**
 * the cache operations that AudioCacheService offers to bound clients.
 * each fileNorUri is the source URI of an item or the path of its cached file.
 */
public interface AudioCacheApi
{
    /**
     * delete the cached file of an item and get the item ready for re-download.
     * @return true if the request was accepted; the result comes as a DELETED or ERROR broadcast.
     */
    boolean delete(String fileNorUri);

    void setPinned(String fileNorUri, boolean pinned);

    void setProgress(String sourceUri, int progress);

    void setStatus(String fileNorUri, CacheItem.State status);

    /**
     * @return true if the item has a path in the cache.
     */
    boolean isFileCached(String fileNorUri);

    /**
     * @return the full path of the cached file, or an empty string.
     */
    String getFilePath(String fileNorUri);

    /**
     * download a file for later playback, using the cached copy if there is one.
     */
    boolean download(String fromUri);

    /**
     * download a file, optionally again, and optionally send autoplayIntent once it is there.
     */
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean hasItem(String fileNorUri);

    /**
     * @return the item, or an empty item when there is none.
     */
    CacheItem getItem(String fileNorUri);
}
