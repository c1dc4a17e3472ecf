/*
 * Plain mutable record of one URI's cache entry; a new item starts with an empty path, NONE
 * status, zero progress and not available.
 */
package com.weltero.mhd2019;

/**
 * One cached URI: its file path, status, progress and whether its file is available
 */
public class CacheItem
{
    public String filePath = "";
    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public boolean available;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
