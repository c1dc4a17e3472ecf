/*
 * Applies the loader's replies to the service's shared state. For the file named in
 * loadingFileName it installs the new cache or keeps the old one, notifies upper layers, and then
 * clears the loading flag and name. A reply whose FILENAME is missing or differs from
 * loadingFileName changes nothing, and that check is what makes stale replies harmless.
 */
package com.weltero.mhd2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver receiving broadcasts from the cache loader
 * and errors
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver// AudioCacheLoader
{
    /**
     * The service whose loading fields this receiver reads and clears; CacheLoadListener also
     * takes the service from here.
     */
    final AudioCacheService service;
    public AudioCacheLoaderReceiver(AudioCacheService service)
    {
        super();
        this.service = service;
    }

    /**
     * @param context The Context in which the receiver is running.
     * @param intent  The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A LOADED reply for a file other than the one being loaded is ignored. So are late
        // replies after a newer load has started.
        if("com.weltero.mhd2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String filename = intent.getStringExtra("com.weltero.mhd2019.extra.FILENAME");
            //
            if (filename != null && filename.equals(service.loadingFileName)) {
                // loadedFileName is set as soon as the load finishes. The next file switch saves
                // the cache back under this name.
                service.loadedFileName = filename;// <WARNING> loading finished...
                // The whole cache object is replaced by the one read from the file. The previous
                // map and its listener are dropped.
                service.cache = intent.getParcelableExtra("com.weltero.mhd2019.extra.AUDIO_CACHE");
                // any pending (to be played) ?
                if (filename.equals(service.pendingFileName)) {
                    // Only a pending switch to this same file is cleared, since the wanted cache
                    // is now loaded; a pending name for another file is kept.
                    service.pendingFileName = "";
                }
                // restore the transient listener (not parcelable)
                service.cache.setListener(new CacheLoadListener(this));
                // notify upper layers
                service.sendLoadedBroadcast(filename);
                // <WARNING> clear loading=false...
                service.loading = false;
                // Clearing the name last means a duplicate LOADED for the same file, arriving
                // afterwards, fails the equals check above and is dropped.
                service.loadingFileName = "";
            }
        }
        else if("com.weltero.mhd2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            // On cancel or error, the previous cache and loadedFileName stay in place.
            String filename = intent.getStringExtra("com.weltero.mhd2019.extra.FILENAME");
            //
            if (filename!=null && filename.equals(service.loadingFileName)) {
                // notify upper layers
                service.sendCancelledBroadcast(filename);
                // <WARNING> clear loading=false...
                service.loading = false;
                service.loadingFileName = "";
            }
        }
        else if("com.weltero.mhd2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            // The ERROR branch passes no file name to sendErrorBroadcast, so that broadcast does
            // not say which load failed.
            String filename = intent.getStringExtra("com.weltero.mhd2019.extra.FILENAME");
            //
            if (filename!=null && filename.equals(service.loadingFileName)) {
                // notify upper layers
                service.sendErrorBroadcast();
                // <WARNING> clear loading=false...
                service.loading = false;
                service.loadingFileName = "";
            }
        }
    }
}
