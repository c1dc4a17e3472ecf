/*
 * Turns the downloader's broadcasts into cache updates and upper-layer broadcasts through the
 * service. Each branch requires a non-empty FROM_URI that already has an item in the service's
 * cache. It then sets the item's status, which fires the cache's listener when the status changes,
 * and sends the matching service broadcast. DOWNLOADED also marks the file available and passes
 * AUTOPLAY on.
 */
package com.weltero.mhd2019;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver receiving downloader broadcasts
  * and errors
 */
public class FileDownloaderReceiver extends BroadcastReceiver
{
    /**
     * The service whose cache this receiver updates and through which it broadcasts.
     */
    final AudioCacheService service;

    public FileDownloaderReceiver(AudioCacheService service)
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

        if ("com.weltero.mhd2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            // uri
            String fromUri = intent.getStringExtra("com.weltero.mhd2019.extra.FROM_URI");
            // An empty URI is treated like a missing one, so neither can create or touch an item.
            if (fromUri!=null && fromUri.length()>0) {
                // service.cache is used without a null check. The receiver is unregistered in
                // onDestroy before cache is set to null. Replies for URIs not in the cache are
                // ignored.
                if (service.cache.containsItem(fromUri)) {
                    // The path comes from the downloader rather than from the cache item, so upper
                    // layers see where the file is being written.
                    String toPath = intent.getStringExtra("com.weltero.mhd2019.extra.TO_PATH");
                    //
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                    // notify upper layers
                    service.sendDownloadingBroadcast(fromUri, toPath);
                }
            }
        }

        // This starts a separate if chain. No action matches more than one branch, so at most one
        // branch runs for each broadcast.
        if ("com.weltero.mhd2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            // uri
            String fromUri = intent.getStringExtra("com.weltero.mhd2019.extra.FROM_URI");
            if (fromUri!=null && fromUri.length()>0) {
                if (service.cache.containsItem(fromUri)) {
                    String toPath = intent.getStringExtra("com.weltero.mhd2019.extra.TO_PATH");
                    // SUCCESS !
                    service.cache.setAvailable(fromUri, true);
                    service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                    // autoPlay request ?
                    boolean autoplay = intent.getBooleanExtra("com.weltero.mhd2019.extra.AUTOPLAY", false);
                    // notify upper layers
                    service.sendDownloadedBroadcast(fromUri, toPath, autoplay);
                }
            }
        }
        else if ("com.weltero.mhd2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
            // uri
            String fromUri = intent.getStringExtra("com.weltero.mhd2019.extra.FROM_URI");
            if (fromUri!=null && fromUri.length()>0) {
                if (service.cache.containsItem(fromUri)) {
                    // A cancelled download only changes the status. Upper layers get no broadcast
                    // for it.
                    service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            }
        }
        else if ("com.weltero.mhd2019.FileDownloader.broadcast.ERROR".equals(action)) {
            // uri
            String fromUri = intent.getStringExtra("com.weltero.mhd2019.extra.FROM_URI");
            if (fromUri!=null && fromUri.length()>0) {
                // Example: a 404 sets status ERROR and sends an error message broadcast whose text
                // starts with "java.io.IOException: HTTP 404".
                if (service.cache.containsItem(fromUri)) {
                    service.cache.setStatus(fromUri, CacheStatus.ERROR);
                    // REASON ?
                    String error = intent.getStringExtra("com.weltero.mhd2019.extra.ERROR_MESSAGE");
                    // notify upper layers
                    if (error!=null && error.length()>0) {
                        // Upper layers get the URI in the FILE extra and the error text in
                        // ERROR_MESSAGE. With no text, FILE is empty.
                        service.sendErrorMessageBroadcast(fromUri, error);
                    }
                    else {
                        // Reached when the downloader sent no ERROR_MESSAGE or an empty one; the
                        // status is already ERROR either way.
                        service.sendErrorBroadcast();
                    }
                }
            }
        }
    }
}
