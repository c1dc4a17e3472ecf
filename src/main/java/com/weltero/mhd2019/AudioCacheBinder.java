/*
 * Lets a client bound in the same process reach the AudioCacheService object itself through
 * getService.
 */
package com.weltero.mhd2019;

import android.os.Binder;

/**
 * Binder handed to bound clients
 */
public class AudioCacheBinder extends Binder
{
    private final AudioCacheService service;

    public AudioCacheBinder(AudioCacheService service)
    {
        this.service = service;
    }

    public AudioCacheService getService()
    {
        return service;
    }
}
