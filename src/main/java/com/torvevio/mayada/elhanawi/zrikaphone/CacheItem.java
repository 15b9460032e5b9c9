package com.torvevio.mayada.elhanawi.zrikaphone;

/**
 * one entry of the audio cache: where the downloaded copy of a source URI lives and what state it
 * is in. AudioCacheMap keeps these by source URI.
 */
public class CacheItem
{
    /**
     * every state an item can be in: the download states that AudioCacheService sets and the
     * playback states that the player screen mirrors.
     */
    public enum State
    {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * the full path of the cached file; empty while no path is assigned.
     */
    public String filename = "";
    /**
     * true while the cached file is known to be there and is kept.
     */
    public boolean pinned;
    public State state = State.NONE;
    /**
     * the stored playback progress of the item.
     */
    public int progress;

    /**
     * @return a new item without a file, unpinned, in state NONE. Each call returns a fresh
     *         instance, so a caller that changes it changes nothing else.
     */
    public static CacheItem Empty()
    {
        return new CacheItem();
    }
}
