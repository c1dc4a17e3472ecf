/*
 * Lifecycle states of a cached item, stored by name in saved cache files.
 */
package com.weltero.mhd2019;

/**
 * Status of a cached audio item
 */
public enum CacheStatus
{
    NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
}
