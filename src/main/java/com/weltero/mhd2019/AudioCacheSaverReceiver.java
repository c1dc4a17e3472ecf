/*
 * Applies the saver's replies for the service. A reply for the file in savingFileName notifies
 * upper layers, clears the saving flag and name, and then starts any pending load. The three
 * outcomes differ only in the broadcast sent, so a cache switch queued behind a save never stalls
 * on a failed one. Replies for other names are ignored.
 */
package com.weltero.mhd2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver receiving broadcasts from the cache saver
 * and errors
 */
public class AudioCacheSaverReceiver extends BroadcastReceiver// AudioCacheSaver
{
    /**
     * Shared with the loader side: this receiver reads pendingFileName and may start the next load
     * through loadCache.
     */
    final AudioCacheService service;
    public AudioCacheSaverReceiver(AudioCacheService service)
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
        // Example: savingFileName is "b" and a SAVED reply for "a" arrives from an older save; it
        // fails the equals check and saving stays true until "b" replies.
        if("com.weltero.mhd2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String filename = intent.getStringExtra("com.weltero.mhd2019.extra.FILENAME");
            //
            if (filename!=null && filename.equals(service.savingFileName)) {
                // notify upper layers
                service.sendSavedBroadcast(filename);
                // <WARNING> clear saving=false...
                service.saving = false;
                // The saving state is cleared before loadCache runs, so a later save of the same
                // file name is accepted again.
                service.savingFileName = "";
                // any pending (to be played) ?
                if (service.pendingFileName!=null && service.pendingFileName.length()>0) {
                    // A pending switch goes ahead whatever the save outcome. The new cache is
                    // loaded even after a cancelled or failed save.
                    service.loadCache(service.pendingFileName);
                    // Cleared so the switch is not started twice; an empty name means no switch is
                    // waiting, which the length check above relies on.
                    service.pendingFileName = "";
                }
            }
        }
        else if("com.weltero.mhd2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String filename = intent.getStringExtra("com.weltero.mhd2019.extra.FILENAME");
            //
            if (filename!=null && filename.equals(service.savingFileName)) {
                // notify upper layers
                service.sendCancelledBroadcast(filename);
                // <WARNING> clear saving=false...
                service.saving = false;
                // Cleared before loadCache for the same reason as in the SAVED branch.
                service.savingFileName = "";
                // any pending (to be played) ?
                if (service.pendingFileName!=null && service.pendingFileName.length()>0) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
        else if("com.weltero.mhd2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String filename = intent.getStringExtra("com.weltero.mhd2019.extra.FILENAME");
            //
            if (filename!=null && filename.equals(service.savingFileName)) {
                // notify upper layers
                service.sendErrorBroadcast();
                // <WARNING> clear saving=false...
                service.saving = false;
                // Cleared before loadCache for the same reason as in the SAVED branch.
                service.savingFileName = "";
                // any pending (to be played) ?
                if (service.pendingFileName!=null && service.pendingFileName.length()>0) {
                    service.loadCache(service.pendingFileName);
                    service.pendingFileName = "";
                }
            }
        }
    }
}
