/*
 * Single callback the cache calls with a URI and its new status.
 */
package com.weltero.mhd2019;

/**
 * Called by the cache on every status change of an item
 */
public interface CacheListener
{
    void onStatusChanged(String fromUri, CacheStatus status);
}
