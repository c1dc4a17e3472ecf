/*
 * Fans each cache status change out twice: first as a broadcast through the service, then to the
 * service's own listener when one is set.
 */
package com.weltero.mhd2019;

/**
 * Passes each status change of the service's cache to upper layers: a STATUS_CHANGE broadcast,
 * and the listener set on the service
 */
public class CacheServiceListener implements CacheListener
{
    final AudioCacheService service;

    public CacheServiceListener(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String fromUri, CacheStatus status)
    {
        service.sendStatusBroadcast(fromUri, status);
        // A null listener only skips the direct call; the broadcast has already been sent.
        if (service.listener != null) {
            service.listener.onStatusChanged(fromUri, status);
        }
    }
}
