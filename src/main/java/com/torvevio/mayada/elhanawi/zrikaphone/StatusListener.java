package com.torvevio.mayada.elhanawi.zrikaphone;

/**
 * told about every status change of an item in an AudioCacheMap.
 */
public interface StatusListener
{
    /**
     * @param uri the source URI of the item
     * @param state its new state
     */
    void onStatusChanged(String uri, CacheItem.State state);
}
