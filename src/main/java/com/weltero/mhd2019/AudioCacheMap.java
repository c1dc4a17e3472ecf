/*
 * Keeps one CacheItem per source URI in insertion order and serves as the service's live cache.
 * Setters create the item on first write, while getters return a fresh blank item for an unknown
 * URI and never add one. The parcel form is used both in intents and as the saved file format: a
 * count, then five fields per item in a fixed order, so the constructor and writeToParcel must
 * stay in step. Only setStatus notifies the listener, and only when the status really changes.
 */
package com.weltero.mhd2019;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.UUID;

/**
 * AudioCacheStore keeping the items in a map by URI. Parcelable, without its listener.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable
{
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so a parcel round trip returns the items in the order they were
     * first written.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    // transient, not parcelled
    private CacheListener listener;

    public AudioCacheMap()
    {
    }

    protected AudioCacheMap(Parcel in)
    {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = new CacheItem();
            String fromUri = in.readString();
            item.filePath = in.readString();
            // An unknown status name makes valueOf throw IllegalArgumentException, which aborts
            // the whole read.
            item.status = CacheStatus.valueOf(in.readString());
            item.progress = in.readInt();
            item.available = in.readInt() != 0;
            items.put(fromUri, item);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>()
    {
        @Override
        public AudioCacheMap createFromParcel(Parcel in)
        {
            return new AudioCacheMap(in);
        }

        @Override
        public AudioCacheMap[] newArray(int size)
        {
            return new AudioCacheMap[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(items.size());
        for (String fromUri : items.keySet()) {
            CacheItem item = items.get(fromUri);
            dest.writeString(fromUri);
            dest.writeString(item.filePath);
            // The status is stored by name, not ordinal, so reordering CacheStatus constants keeps
            // saved files readable, but renaming one does not.
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeInt(item.available ? 1 : 0);
        }
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    // the item of a URI, added when new
    private CacheItem item(String fromUri)
    {
        // Every setter goes through here, so writing any field for an unknown URI makes
        // containsItem true from then on.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fromUri)
    {
        CacheItem item = items.get(fromUri);
        // Writing to the blank item returned for an unknown URI does not reach the map.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath()
    {
        // Android points java.io.tmpdir at the app's cache dir
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    @Override
    public void setListener(CacheListener l)
    {
        listener = l;
    }

    @Override
    public void setProgress(String fromUri, int progress)
    {
        item(fromUri).progress = progress;
    }

    @Override
    public void setStatusAndProgress(String fromUri, int progress, CacheStatus status)
    {
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    @Override
    public void setStatus(String fromUri, CacheStatus status)
    {
        CacheItem item = item(fromUri);
        // Setting the same status twice fires the listener once; setStatusAndProgress always
        // stores the progress but notifies only when the status differs.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    }

    @Override
    public void setFilePath(String fromUri, String path)
    {
        item(fromUri).filePath = path;
    }

    @Override
    public void setAvailable(String fromUri, boolean available)
    {
        item(fromUri).available = available;
    }

    @Override
    public boolean containsItem(String fromUri)
    {
        return items.containsKey(fromUri);
    }

    @Override
    public boolean isStored(String fromUri)
    {
        return getItem(fromUri).available;
    }

    @Override
    public CacheStatus getStatus(String fromUri)
    {
        return getItem(fromUri).status;
    }

    @Override
    public String getFilePath(String fromUri)
    {
        return getItem(fromUri).filePath;
    }

    @Override
    public String getItemKey(String fromUri)
    {
        // Example: "abc" has hashCode 96354, which gives the key "17862"; a negative hash gives
        // eight hex digits, such as "ffffffff" for -1.
        return Integer.toHexString(fromUri.hashCode());
    }

    @Override
    public String generateFilePath(String fromUri)
    {
        // a random part makes each path new
        return new File(getCacheDirPath(), getItemKey(fromUri) + "_" + UUID.randomUUID()).getPath();
    }
}
