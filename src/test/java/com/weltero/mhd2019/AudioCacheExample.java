/*
 * Drives the service from a test as a small host would. Each step from the intents property is
 * sent as a start intent or a binder call; then every service the app started meanwhile is built
 * and run, the main looper is drained, and the service's broadcasts are printed. A STOP step
 * prints the state of each URI touched so far and destroys the service, and a trailing STOP is
 * always added so the run ends with that report.
 */
package com.weltero.mhd2019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Example host: Robolectric stands in for Android. Runs the steps of -Dintents, comma separated:
 * START, DOWNLOAD=uri, DELETE=uri, SAVE_CACHE=name, LOAD_CACHE=name as intents to the service,
 * PLAY=name and CANCEL=uri through its binder, STOP as stopService. A stopped service is created
 * anew for the next step; one more STOP ends the run.
 * mvn -q test -Dtest=AudioCacheExample -Dintents=START,DOWNLOAD=http://127.0.0.1:8000/a.mp3
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample
{
    @Test
    public void run() throws Exception
    {
        ServiceController<AudioCacheService> controller = null;
        AudioCacheService service = null;
        LinkedHashSet<String> uris = new LinkedHashSet<String>();
        // Example: -Dintents=START,DOWNLOAD=u runs START, then DOWNLOAD=u, then the added STOP.
        for (String step : (System.getProperty("intents", "START") + ",STOP").split(",")) {
            String name = step.split("=", 2)[0];
            String value = step.substring(name.length()).replaceFirst("^=", "");
            System.out.println("> " + step);
            if (controller == null) {
                // Android creates the service for its first intent or bind
                controller = Robolectric.buildService(AudioCacheService.class).create();
                // Binds by calling onBind directly; PLAY and CANCEL then call the service object
                // it returns.
                service = ((AudioCacheBinder) controller.get().onBind(new Intent())).getService();
            }
            if (name.equals("PLAY")) {
                service.playAudio(value);
            }
            else if (name.equals("CANCEL")) {
                service.cancelDownload(value);
            }
            else if (name.equals("STOP")) {
                for (String uri : uris) {
                    CacheItem item = service.getItem(uri);
                    System.out.println("  " + uri + ": " + item.status + " " + item.filePath + " available=" + item.available);
                }
                controller.destroy();
                controller = null;
            }
            else {
                Intent intent = new Intent("com.weltero.mhd2019.AudioCache.action." + name);
                // Only SAVE_CACHE and LOAD_CACHE carry a FILENAME; every other step sends its
                // value as FROM_URI.
                boolean file = name.endsWith("_CACHE");
                intent.putExtra(file ? "com.weltero.mhd2019.extra.FILENAME" : "com.weltero.mhd2019.extra.FROM_URI", value);
                controller.withIntent(intent).startCommand(0, 1);
            }
            // Remembered in first-seen order for the STOP report; PLAY and the cache steps add
            // nothing.
            if (name.equals("DOWNLOAD") || name.equals("DELETE") || name.equals("CANCEL")) {
                uris.add(value);
            }
            // A null condition waits until every started service has stopped itself.
            runStartedServices(null);
            printBroadcasts();
        }
    }

    /**
     * The host's part: builds each service the app has started from its recorded intent, runs it,
     * and idles the main looper, until done holds, or with no done until the services have
     * stopped themselves (10 s at most).
     */
    static void runStartedServices(BooleanSupplier done) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<ServiceController<? extends Service>> running = new ArrayList<ServiceController<? extends Service>>();
        // Caps one wait at 10 s, so a download that never ends does not hang the run.
        long deadline = System.currentTimeMillis() + 10000;
        do {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                try {
                    // Started intents are explicit, so the component names the Service class to
                    // build.
                    Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                    running.add(Robolectric.buildService(cls, intent).create().startCommand(0, 1));
                }
                catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            // Gives the executor and background threads, such as the downloader's, time to make
            // progress between passes.
            Thread.sleep(10);
            // tasks such as DeleteFileTask run on AsyncTask's serial executor: wait for them
            FutureTask<Void> tasks = new FutureTask<Void>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(tasks);
            // Blocks until the marker task runs, which on a serial executor means every earlier
            // task has finished.
            tasks.get();
            // Services that have called stopSelf no longer count as running.
            running.removeIf(c -> shadowOf(c.get()).isStoppedBySelf());
            // Idling delivers queued broadcasts to receivers and runs posted onPostExecute calls,
            // so their replies are handled in this pass.
            shadowOf(Looper.getMainLooper()).idle();
        } while (!(done != null ? done.getAsBoolean() : running.isEmpty() && shadowOf(app).peekNextStartedService() == null)
                && System.currentTimeMillis() < deadline);
    }

    // prints the AudioCache broadcasts sent since the last call
    private static void printBroadcasts()
    {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // Only the service's own broadcasts are shown; downloader, loader and saver replies
            // are filtered out.
            if (intent.getAction().startsWith("com.weltero.mhd2019.AudioCache.broadcast.")) {
                StringBuilder line = new StringBuilder(intent.getAction().replace("com.weltero.mhd2019.AudioCache.broadcast.", ""));
                for (String key : intent.getExtras().keySet()) {
                    line.append(" ").append(key.replace("com.weltero.mhd2019.extra.", "")).append("=").append(intent.getExtras().get(key));
                }
                System.out.println("  " + line);
            }
        }
        shadowOf(app).clearBroadcastIntents();
    }
}
