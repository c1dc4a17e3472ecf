/*
 * Started service that copies an HTTP resource to a local file and reports by broadcasts keyed by
 * FROM_URI: DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. Every start request, download or
 * cancel, goes on one static single-thread executor, so downloads run one after another and each
 * request calls stopSelf with its own startId when its turn ends. A cancel also acts at once from
 * onStartCommand through static volatile fields that the worker thread writes.
 */
package com.weltero.mhd2019;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service downloading a URI to a file, one request at a time in the order asked, off the main
 * thread. A CANCEL request stops the running transfer at once.
 */
public class FileDownloader extends Service
{
    // one queue for every request
    private static final ExecutorService queue = Executors.newSingleThreadExecutor();
    // the running transfer
    private static volatile String runningUri;
    /**
     * Set once the connection is open and reset to null in finally; a cancel takes it so it can
     * disconnect the transfer.
     */
    private static volatile HttpURLConnection connection;
    /**
     * Tested by the copy loop between reads, and by the catch and finally blocks, to tell a cancel
     * from a failure.
     */
    private static volatile boolean cancelled;

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        final boolean cancel = "com.weltero.mhd2019.FileDownloader.action.CANCEL".equals(intent.getAction());
        if (cancel) {
            // handled now, not behind the queue
            String fromUri = intent.getStringExtra("com.weltero.mhd2019.extra.FROM_URI");
            final HttpURLConnection running = connection;
            // A cancel for a URI that is only queued or already finished matches nothing here, so
            // that queued request still downloads when its turn comes.
            if (fromUri != null && fromUri.equals(runningUri)) {
                cancelled = true;
                if (running != null) {
                    // disconnect may block until the blocked read returns
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            running.disconnect();
                        }
                    }).start();
                }
            }
        }
        // The cancel is queued too, so its stopSelf(startId) runs in order; stopSelf with an older
        // id does not stop the service while a newer start is pending.
        queue.execute(new Runnable()
        {
            @Override
            public void run()
            {
                if (!cancel) {
                    download(intent);
                }
                // the service stops once its last request is done
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void download(Intent intent)
    {
        String fromUri = intent.getStringExtra("com.weltero.mhd2019.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.weltero.mhd2019.extra.TO_PATH");
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.weltero.mhd2019.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        // Without OVERWRITE, an existing file ends the request with ERROR before any DOWNLOADING
        // broadcast.
        if (!intent.getBooleanExtra("com.weltero.mhd2019.extra.OVERWRITE", false) && file.exists()) {
            sendError(fromUri, "File already exists: " + toPath);
            return;
        }
        runningUri = fromUri;
        // Cleared for each download so that a cancel aimed at the previous URI does not stop this
        // one.
        cancelled = false;
        Intent broadcastIntent = newBroadcast("com.weltero.mhd2019.FileDownloader.broadcast.DOWNLOADING", fromUri);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(fromUri).openConnection();
            connection = c;
            c.setRequestProperty("Accept", intent.getStringExtra("com.weltero.mhd2019.extra.ACCEPT_HEADER"));
            int code = c.getResponseCode();
            // Example: a 404 throws "HTTP 404 Not Found", and the receiver gets
            // "java.io.IOException: HTTP 404 Not Found" as ERROR_MESSAGE.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + c.getResponseMessage());
            }
            String type = c.getContentType();
            // Only the media type is compared, with parameters dropped and in lower case:
            // "Audio/MPEG; charset=x" is checked as "audio/mpeg".
            if (type != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable content type: " + type);
            }
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is tested before each read, so a cancel stops the copy after at most
                // one more 8 KiB buffer is written.
                while (!cancelled && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                }
            }
            // A loop ended by the flag looks like a normal end of stream, so this check sends it
            // down the cancel path.
            if (cancelled) {
                throw new IOException("Cancelled");
            }
            broadcastIntent = newBroadcast("com.weltero.mhd2019.FileDownloader.broadcast.DOWNLOADED", fromUri);
            broadcastIntent.putExtra("com.weltero.mhd2019.extra.TO_PATH", toPath);
            broadcastIntent.putExtra("com.weltero.mhd2019.extra.AUTOPLAY", intent.getBooleanExtra("com.weltero.mhd2019.extra.AUTOPLAY", false));
            sendBroadcast(broadcastIntent);
        }
        catch (IOException e) {
            // leave no partial file behind
            file.delete();
            // The flag, not the exception type, decides the reply, so an exception raised by the
            // cancel's disconnect still reports CANCELLED.
            if (cancelled) {
                sendBroadcast(newBroadcast("com.weltero.mhd2019.FileDownloader.broadcast.CANCELLED", fromUri));
            }
            else {
                sendError(fromUri, e.toString());
            }
        }
        finally {
            // After a cancel, the connection is left to the cancel thread's disconnect.
            if (c != null && !cancelled) {
                c.disconnect();
            }
            connection = null;
            runningUri = null;
        }
    }

    private Intent newBroadcast(String action, String fromUri)
    {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.FROM_URI", fromUri);
        return broadcastIntent;
    }

    private void sendError(String fromUri, String message)
    {
        Intent broadcastIntent = newBroadcast("com.weltero.mhd2019.FileDownloader.broadcast.ERROR", fromUri);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.ERROR_MESSAGE", message);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
