/*
 * Runs as an IntentService worker: it reads the named private file, rebuilds an AudioCacheMap from
 * its parcel bytes, and broadcasts the result with the file name so the loader receiver can match
 * it to the load in progress. Every request ends in exactly one broadcast, LOADED or ERROR, and
 * the map extra is present in both, holding the empty map on ERROR.
 */
package com.weltero.mhd2019;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from a file of the app's files dir, off the main thread, and replies
 * LOADED with it, or ERROR
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.weltero.mhd2019.extra.FILENAME");
        Intent broadcastIntent = new Intent("com.weltero.mhd2019.AudioCacheLoader.broadcast.LOADED");
        // a file never saved loads as an empty cache
        AudioCacheMap cache = new AudioCacheMap();
        if (getFileStreamPath(filename).exists()) {
            Parcel parcel = Parcel.obtain();
            try (FileInputStream in = openFileInput(filename)) {
                byte[] data = in.readAllBytes();
                parcel.unmarshall(data, 0, data.length);
                // Unmarshall leaves the read position at the end of the data, so rewinding to 0
                // lets the creator start at the item count.
                parcel.setDataPosition(0);
                cache = AudioCacheMap.CREATOR.createFromParcel(parcel);
            }
            catch (IOException | RuntimeException e) {
                // A corrupt file lands here, for example one holding a status name that valueOf
                // does not know, and the reply still carries the empty map.
                broadcastIntent.setAction("com.weltero.mhd2019.AudioCacheLoader.broadcast.ERROR");
            }
            // Recycled on both paths because the catch does not rethrow.
            parcel.recycle();
        }
        //
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.AUDIO_CACHE", cache);
        sendBroadcast(broadcastIntent);
    }
}
