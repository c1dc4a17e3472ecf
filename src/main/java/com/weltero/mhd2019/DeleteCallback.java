/*
 * Carries the URI and path of one delete across the background task, then applies the outcome to
 * the service on the main thread.
 */
package com.weltero.mhd2019;

/**
 * Result of a DeleteFileTask: holds the URI and path, as it arrives after deleteAudio has returned
 */
public class DeleteCallback
{
    private final AudioCacheService service;
    private final String fromUri;
    private final String path;

    public DeleteCallback(AudioCacheService service, String fromUri, String path)
    {
        this.service = service;
        this.fromUri = fromUri;
        this.path = path;
    }

    void onResult(boolean deleted)
    {
        if (deleted) {
            // the item stays, unavailable and READY
            service.setAvailable(fromUri, false);
            service.setStatus(fromUri, CacheStatus.READY);
            service.sendDeletedBroadcast(fromUri, path);
        }
        else {
            // A failed delete leaves the item's availability and status as they were and only
            // reports the path.
            service.sendErrorMessageBroadcast(fromUri, "Could not delete " + path);
        }
    }
}
