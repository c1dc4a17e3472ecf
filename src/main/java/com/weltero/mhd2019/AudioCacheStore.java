/*
 * Declares the operations the service and receivers use on a cache of downloaded audio keyed by
 * source URI: per-item setters, queries, and helpers that name files in the cache directory. A
 * listener set here is told of status changes.
 */
package com.weltero.mhd2019;

/**
 * A cache of downloaded audio files, one item per source URI
 */
public interface AudioCacheStore
{
    CacheItem getItem(String fromUri);

    // directory of the cached files
    String getCacheDirPath();

    void setListener(CacheListener l);

    void setProgress(String fromUri, int progress);

    void setStatusAndProgress(String fromUri, int progress, CacheStatus status);

    void setStatus(String fromUri, CacheStatus status);

    void setFilePath(String fromUri, String path);

    void setAvailable(String fromUri, boolean available);

    boolean containsItem(String fromUri);

    // the item exists and its file is available
    boolean isStored(String fromUri);

    CacheStatus getStatus(String fromUri);

    String getFilePath(String fromUri);

    // a key derived from the URI, usable in a file name
    String getItemKey(String fromUri);

    // a new path in the cache directory, never an existing file
    String generateFilePath(String fromUri);
}
