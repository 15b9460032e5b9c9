package com.torvevio.mayada.elhanawi.zrikaphone;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * the items of an audio cache by source URI.<br/>
 * every method that takes a fileNorUri accepts either the source URI of an item or the full path
 * of its cached file. Reads need no lock; changes that read and write are serialized on the map.
 * listeners are called outside the lock.
 */
public class AudioCacheMap
{
    /**
     * told when a cached file that the map replaced has been deleted, or could not be.
     */
    public interface DeleteListener
    {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    /**
     * a shared map that stays empty: changes to it are ignored.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * the first int of a written map: "ACM" and the format version 1.
     */
    private static final int FORMAT = 0x41434D01;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * @return the source URI of the item that fileNorUri names, or null if there is none.
     */
    private String findKey(String fileNorUri)
    {
        if ((fileNorUri == null) || (fileNorUri.length() <= 0))
            return null;
        if (items.containsKey(fileNorUri))
            return fileNorUri;
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (fileNorUri.equals(entry.getValue().filename))
                return entry.getKey();
        }
        return null;
    }

    private CacheItem find(String fileNorUri)
    {
        final String key = findKey(fileNorUri);
        return (key == null) ? null : items.get(key);
    }

    /**
     * the caller holds the lock.
     * @return the item that fileNorUri names, a new item under it when there is none, or null for
     *         an empty name and for EMPTY.
     */
    private CacheItem obtain(String fileNorUri)
    {
        if ((this == EMPTY) || (fileNorUri == null) || (fileNorUri.length() <= 0))
            return null;
        final String key = findKey(fileNorUri);
        if (key != null)
            return items.get(key);
        final CacheItem item = new CacheItem();
        items.put(fileNorUri, item);
        return item;
    }

    /**
     * @return true if the item has a path for its cached file.
     */
    public boolean isFileCached(String fileNorUri)
    {
        final CacheItem item = find(fileNorUri);
        return (item != null) && (item.filename != null) && (item.filename.length() > 0);
    }

    /**
     * @return true if the map holds an item for this source URI or file path.
     */
    public boolean containsFileName(String fileNorUri)
    {
        return findKey(fileNorUri) != null;
    }

    /**
     * @return the item, or a new empty item when there is none.
     */
    public CacheItem getItem(String fileNorUri)
    {
        final CacheItem item = find(fileNorUri);
        return (item != null) ? item : CacheItem.Empty();
    }

    /**
     * @return the state of the item, NONE when there is none.
     */
    public CacheItem.State getState(String fileNorUri)
    {
        final CacheItem item = find(fileNorUri);
        return ((item != null) && (item.state != null)) ? item.state : CacheItem.State.NONE;
    }

    /**
     * @return the full path of the item's file, or an empty string.
     */
    public String getFilePath(String fileNorUri)
    {
        final CacheItem item = find(fileNorUri);
        return ((item != null) && (item.filename != null)) ? item.filename : "";
    }

    /**
     * set the path of an item's file, creating the item if needed. A file at the old path that no
     * other item uses is no longer reachable, so it is deleted; deleteListener hears the result.
     */
    public void setFilePath(final String fileNorUri, String path)
    {
        final String newPath = (path != null) ? path : "";
        String oldPath = "";
        String uri = fileNorUri;
        synchronized (this)
        {
            final CacheItem item = obtain(fileNorUri);
            if (item == null)
                return;
            uri = findKey(fileNorUri);
            oldPath = item.filename;
            item.filename = newPath;
            if ((oldPath == null) || (oldPath.length() <= 0) || oldPath.equals(newPath) || isPathUsed(oldPath, uri))
                return;
        }
        if (!new File(oldPath).exists())
            return;
        final String replacedUri = uri;
        final String replacedPath = oldPath;
        new FileDeleter(new FileDeleter.DeleteCallback()
        {
            @Override
            public void onResult(boolean deleted)
            {
                final DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleteResult(replacedUri, replacedPath, deleted);
            }
        }).execute(replacedPath);
    }

    /**
     * @return true if an item other than the one under exceptUri has this path.
     */
    private boolean isPathUsed(String path, String exceptUri)
    {
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (!entry.getKey().equals(exceptUri) && path.equals(entry.getValue().filename))
                return true;
        }
        return false;
    }

    /**
     * make a path in the cache folder for the file of a source URI, named after the last segment
     * of the URI's path; "-1", "-2"... go before the extension until the name is neither a file
     * on disk nor the path of another item. For example "http://host/music/song.mp3" gives
     * ".../audio/song.mp3", or ".../audio/song-1.mp3" when that is taken.
     * @return the path, or an empty string when the cache folder is unknown.
     */
    public synchronized String makeFilePath(String uri)
    {
        final String directory = getFullDirectory();
        if (directory.length() <= 0)
            return "";
        String name = null;
        if (uri != null)
            name = Uri.parse(uri).getLastPathSegment();
        if (name == null)
            name = "";
        // keep the name portable: letters, digits, '.', '-' and '_' only.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() > 100)
            name = name.substring(name.length() - 100);
        if ((name.length() <= 0) || name.equals(".") || name.equals(".."))
            name = "audio";
        final int dot = name.lastIndexOf('.');
        final String base = (dot > 0) ? name.substring(0, dot) : name;
        final String extension = (dot > 0) ? name.substring(dot) : "";
        final String ownKey = findKey(uri);
        for (int n = 0; ; n++)
        {
            final String candidate = (n == 0) ? name : (base + "-" + n + extension);
            final String path = new File(directory, candidate).getAbsolutePath();
            if (!new File(path).exists() && !isPathUsed(path, ownKey))
                return path;
        }
    }

    /**
     * @return the folder of the cached files, or an empty string before ConnectivityUtils.init.
     */
    public String getFullDirectory()
    {
        return ConnectivityUtils.getCacheDirectory();
    }

    public void setPinned(String fileNorUri, boolean pinned)
    {
        synchronized (this)
        {
            final CacheItem item = obtain(fileNorUri);
            if (item != null)
                item.pinned = pinned;
        }
    }

    /**
     * set the state of an item, creating the item if needed, and tell statusListener.
     */
    public void setStatus(String fileNorUri, CacheItem.State state)
    {
        if (state == null)
            return;
        final String uri;
        synchronized (this)
        {
            final CacheItem item = obtain(fileNorUri);
            if (item == null)
                return;
            item.state = state;
            uri = findKey(fileNorUri);
        }
        final StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(uri, state);
    }

    /**
     * set the stored progress of an item. Resetting an item that does not exist adds none.
     */
    public void setProgress(String fileNorUri, int progress)
    {
        synchronized (this)
        {
            if ((progress == 0) && (findKey(fileNorUri) == null))
                return;
            final CacheItem item = obtain(fileNorUri);
            if (item != null)
                item.progress = progress;
        }
    }

    /**
     * @return copies of the items, taken under the lock.
     */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot()
    {
        final List<Map.Entry<String, CacheItem>> list = new ArrayList<>(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
            list.add(new AbstractMap.SimpleImmutableEntry<>(entry.getKey(), copy(entry.getValue())));
        return list;
    }

    private static CacheItem copy(CacheItem item)
    {
        final CacheItem result = new CacheItem();
        result.filename = (item.filename != null) ? item.filename : "";
        result.pinned = item.pinned;
        result.state = (item.state != null) ? item.state : CacheItem.State.NONE;
        result.progress = item.progress;
        return result;
    }

    /**
     * bring the items of another map into this one, so this map holds the items of both. For a
     * URI that both hold, the other map's item wins, as it is the one in use, unless only this
     * map's item has a file path: then this one is kept, so no download is forgotten.
     */
    public void migrateTo(AudioCacheMap other)
    {
        if ((other == null) || (other == this) || (this == EMPTY))
            return;
        final List<Map.Entry<String, CacheItem>> others = other.snapshot();
        synchronized (this)
        {
            for (Map.Entry<String, CacheItem> entry : others)
            {
                final CacheItem theirs = entry.getValue();
                final CacheItem mine = items.get(entry.getKey());
                if ((mine != null) && (mine.filename != null) && (mine.filename.length() > 0)
                    && (theirs.filename.length() <= 0))
                    continue;
                items.put(entry.getKey(), theirs);
            }
        }
    }

    /**
     * read items written by write into this map. A download that was running when the map was
     * written did not finish, so it is read back as QUEUED and can be submitted again.
     * @throws IOException on a read error or a stream that is not a written map
     */
    public void read(DataInputStream input) throws IOException
    {
        if (input.readInt() != FORMAT)
            throw new IOException("not an audio cache file");
        final int count = input.readInt();
        if (count < 0)
            throw new IOException("bad item count " + count);
        final Map<String, CacheItem> loaded = new ConcurrentHashMap<>();
        for (int i = 0; i < count; i++)
        {
            final String uri = input.readUTF();
            final CacheItem item = new CacheItem();
            item.filename = input.readUTF();
            item.pinned = input.readBoolean();
            final String stateName = input.readUTF();
            item.progress = input.readInt();
            try
            {
                item.state = CacheItem.State.valueOf(stateName);
            }
            catch (IllegalArgumentException ex)
            {
                item.state = CacheItem.State.NONE;
            }
            if (item.state == CacheItem.State.DOWNLOADING)
                item.state = CacheItem.State.QUEUED;
            if (uri.length() > 0)
                loaded.put(uri, item);
        }
        if (this == EMPTY)
            return;
        synchronized (this)
        {
            items.putAll(loaded);
        }
    }

    /**
     * write all items, for read.
     */
    public void write(DataOutputStream output) throws IOException
    {
        final List<Map.Entry<String, CacheItem>> list = snapshot();
        output.writeInt(FORMAT);
        output.writeInt(list.size());
        for (Map.Entry<String, CacheItem> entry : list)
        {
            final CacheItem item = entry.getValue();
            output.writeUTF(entry.getKey());
            output.writeUTF(item.filename);
            output.writeBoolean(item.pinned);
            output.writeUTF(item.state.name());
            output.writeInt(item.progress);
        }
    }
}
