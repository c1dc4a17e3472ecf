/*
 * Runs as an IntentService worker: it turns the AudioCacheMap from the intent into parcel bytes
 * and writes them to the named private file, replacing earlier content. It replies SAVED or ERROR
 * with only the file name, which the saver receiver matches against savingFileName. The loader
 * reads these same bytes back.
 */
package com.weltero.mhd2019;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an AudioCacheMap to a file of the app's files dir, off the main thread, and replies
 * SAVED or ERROR
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.weltero.mhd2019.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.weltero.mhd2019.extra.AUDIO_CACHE");
        String action = "com.weltero.mhd2019.AudioCacheSaver.broadcast.SAVED";
        // the file holds the map's parcel
        Parcel parcel = Parcel.obtain();
        cache.writeToParcel(parcel, 0);
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            out.write(parcel.marshall());
        }
        catch (IOException e) {
            action = "com.weltero.mhd2019.AudioCacheSaver.broadcast.ERROR";
        }
        // Recycled on both paths because the catch does not rethrow.
        parcel.recycle();
        //
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.FILENAME", filename);
        sendBroadcast(broadcastIntent);
    }
}
