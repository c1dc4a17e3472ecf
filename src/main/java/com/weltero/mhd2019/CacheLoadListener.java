/*
 * Forwards status changes of a newly loaded cache to the service that the given loader receiver
 * holds.
 */
package com.weltero.mhd2019;

/**
 * Listener of a cache loaded by the loader receiver, for that receiver's service
 */
public class CacheLoadListener extends CacheServiceListener
{
    public CacheLoadListener(AudioCacheLoaderReceiver receiver)
    {
        super(receiver.service);
    }
}
