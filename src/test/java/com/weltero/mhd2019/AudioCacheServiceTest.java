/*
 * Exercises AudioCacheService under Robolectric against a local HTTP server that serves a short
 * audio body, an HTML page and a slow audio stream. Each test gets a service started with a START
 * intent and bound through its binder. It then drives the service by direct calls, by further
 * intents or by broadcasts faked as replies from its helpers. Queued started services are run
 * through runStartedServices, and the test checks statuses, files on disk and the broadcasts the
 * shadow application recorded. The server takes a fresh port in setUp and is stopped in tearDown,
 * so tests never share a server.
 */
package com.weltero.mhd2019;

import static com.weltero.mhd2019.AudioCacheExample.runStartedServices;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * The body every handler writes and the download test compares byte for byte with the stored
     * file; it begins with an ID3 tag like an MP3.
     */
    private static final byte[] AUDIO = "ID3 some audio bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException
    {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = start(controller);
        // Port 0 lets the system choose a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool thread per exchange keeps the slow handler, which holds its exchange for seconds,
        // from blocking the other contexts, which the server's default dispatching thread would
        // do.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/a.mp3", exchange -> respond(exchange, "audio/mpeg", 1));
        server.createContext("/page.html", exchange -> respond(exchange, "text/html", 1));
        // stalls, a few bytes at a time, until the client goes (10 s at most)
        server.createContext("/slow.mp3", exchange -> respond(exchange, "audio/mpeg", 500));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, String type, int times) throws IOException
    {
        exchange.getResponseHeaders().add("Content-Type", type);
        // A length of 0 makes the server send a chunked body of unknown length. For example, times
        // 500 streams 500 copies of AUDIO with 20 ms pauses, about 10 s, while times 1 sends
        // exactly AUDIO.length bytes.
        exchange.sendResponseHeaders(200, times == 1 ? AUDIO.length : 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < times; i++) {
                out.write(AUDIO);
                out.flush();
                if (times > 1) {
                    Thread.sleep(20);
                }
            }
        }
        catch (InterruptedException e) {
            // The handler may only throw IOException, so an interrupted sleep is wrapped to end
            // the exchange.
            throw new IOException(e);
        }
    }

    // sends START and returns the service as a bound client gets it
    private static AudioCacheService start(ServiceController<AudioCacheService> controller)
    {
        // Start id 1 is the initial start; later commands use start id 2 on the same controller.
        controller.withIntent(new Intent("com.weltero.mhd2019.AudioCache.action.START")).startCommand(0, 1);
        // Tests then call the service instance the binder hands out, not the controller's object
        // directly.
        return ((AudioCacheBinder) controller.get().onBind(new Intent())).getService();
    }

    private void command(String action, String extra, String value)
    {
        // The extra is always set, even to an empty value, as the save test does.
        controller.withIntent(new Intent("com.weltero.mhd2019.AudioCache.action." + action)
                .putExtra("com.weltero.mhd2019.extra." + extra, value)).startCommand(0, 2);
    }

    private List<Intent> broadcasts(String action)
    {
        List<Intent> found = new ArrayList<Intent>();
        // The shadow keeps every broadcast sent, including the test's own faked replies. Matching
        // the full action under the AudioCache.broadcast prefix counts only what the service sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals("com.weltero.mhd2019.AudioCache.broadcast." + action)) {
                found.add(intent);
            }
        }
        return found;
    }

    // a reply of FileDownloader, AudioCacheSaver or AudioCacheLoader
    private void reply(String sender, String action, String extra, String value)
    {
        app.sendBroadcast(new Intent("com.weltero.mhd2019." + sender + ".broadcast." + action)
                .putExtra("com.weltero.mhd2019.extra." + extra, value));
        // Idling the main looper delivers the broadcast to registered receivers before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startRegistersTheThreeReceivers()
    {
        // State is set by hand so that each faked reply matches what its receiver compares
        // against: the URI here, and the file names below.
        service.setStatus("u", CacheStatus.QUEUED);
        reply("FileDownloader", "DOWNLOADING", "FROM_URI", "u");
        assertEquals(CacheStatus.DOWNLOADING, service.getStatus("u"));

        service.savingFileName = "s.dat";
        reply("AudioCacheSaver", "SAVED", "FILENAME", "s.dat");
        assertEquals(1, broadcasts("SAVED").size());

        service.loadingFileName = "l.dat";
        reply("AudioCacheLoader", "ERROR", "FILENAME", "l.dat");
        // An ERROR reply for the file being loaded clears loadingFileName to an empty string.
        assertEquals("", service.loadingFileName);
        assertEquals(1, broadcasts("ERROR").size());
    }

    @Test
    public void statusChangeReachesListenerAndBroadcast()
    {
        List<String> heard = new ArrayList<String>();
        service.setListener((uri, status) -> heard.add(uri + " " + status));
        service.setStatus("u", CacheStatus.READY);
        // the same status again is no change
        service.setStatus("u", CacheStatus.READY);

        // The listener hears exactly one change, because the repeated READY is dropped before it
        // reaches the listener.
        assertEquals(List.of("u READY"), heard);
        Intent change = broadcasts("STATUS_CHANGE").get(0);
        assertEquals("READY", change.getStringExtra("com.weltero.mhd2019.extra.STATUS"));
        assertEquals("u", change.getStringExtra("com.weltero.mhd2019.extra.FILE"));
        assertEquals(1, broadcasts("STATUS_CHANGE").size());
    }

    @Test
    public void downloadThenAlreadyInCache() throws Exception
    {
        String uri = base + "/a.mp3";
        // The final true comes back as the AUTOPLAY extra on DOWNLOADED. The call answers true at
        // once and leaves the item QUEUED until the started downloader runs.
        assertTrue(service.downloadAudio(uri, false, true));
        assertEquals(CacheStatus.QUEUED, service.getStatus(uri));
        runStartedServices(null);

        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
        assertTrue(service.isStored(uri));
        File file = new File(service.getFilePath(uri));
        assertEquals(service.getCacheDirPath(), file.getParent());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        Intent downloaded = broadcasts("DOWNLOADED").get(0);
        assertTrue(downloaded.getBooleanExtra("com.weltero.mhd2019.extra.AUTOPLAY", false));
        // Exactly one DOWNLOADING broadcast is expected, so progress during a download does not
        // repeat it.
        assertEquals(1, broadcasts("DOWNLOADING").size());

        // A second request, sent as an intent, finds the stored file. It answers ALREADY_IN_CACHE
        // and sets READY without starting another service.
        command("DOWNLOAD", "FROM_URI", uri);
        assertEquals(1, broadcasts("ALREADY_IN_CACHE").size());
        assertEquals(CacheStatus.READY, service.getStatus(uri));
        assertNull(shadowOf(app).peekNextStartedService());
        // The file sits in the service's cache directory, which tearDown does not clean.
        file.delete();
    }

    @Test
    public void offlineDownloadAnswersFalse()
    {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the service counts as offline. downloadAudio then returns
        // false, leaves the status NONE and queues nothing.
        shadowOf(manager).setActiveNetworkInfo(null);

        assertFalse(service.downloadAudio(base + "/a.mp3", false, false));
        assertEquals(CacheStatus.NONE, service.getStatus(base + "/a.mp3"));
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void refusedTypeEndsInError() throws Exception
    {
        String uri = base + "/page.html";
        service.downloadAudio(uri, false, false);
        runStartedServices(null);

        // The text/html content type is refused, so the item ends in ERROR. The message names the
        // type, and no partial file is left behind.
        assertEquals(CacheStatus.ERROR, service.getStatus(uri));
        Intent error = broadcasts("ERROR").get(0);
        assertEquals(uri, error.getStringExtra("com.weltero.mhd2019.extra.FILE"));
        assertTrue(error.getStringExtra("com.weltero.mhd2019.extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception
    {
        String uri = base + "/slow.mp3";
        service.downloadAudio(uri, false, false);
        File file = new File(service.getFilePath(uri));
        // a queued download is not cancelled
        service.cancelDownload(uri);
        // The cancel before running leaves the downloader start queued.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        // The given condition holds once the transfer is under way and bytes have reached the
        // file. Only then is cancelDownload called, so it hits a running download.
        runStartedServices(() -> service.getStatus(uri) == CacheStatus.DOWNLOADING && file.length() > 0);

        service.cancelDownload(uri);
        runStartedServices(null);

        assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));
        // Cancelling a running download deletes what was already written.
        assertFalse(file.exists());
    }

    @Test
    public void deleteRemovesStoredFile() throws Exception
    {
        // A temp file outside the cache directory, to show deletion follows the stored path and
        // not the directory.
        File file = File.createTempFile("audio", ".mp3");
        service.setFilePath("u", file.getPath());
        service.setAvailable("u", true);

        assertTrue(service.deleteAudio("u"));
        runStartedServices(null);

        assertFalse(file.exists());
        assertFalse(service.isStored("u"));
        // Deleting keeps the item but marks it not stored and sets its status to READY.
        assertEquals(CacheStatus.READY, service.getStatus("u"));
        Intent deleted = broadcasts("DELETED").get(0);
        assertEquals("u", deleted.getStringExtra("com.weltero.mhd2019.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra("com.weltero.mhd2019.extra.TO_PATH"));
    }

    @Test
    public void deleteOfFileAlreadyGoneOnlyResetsItem() throws Exception
    {
        // A stored path to a file that does not exist.
        service.setFilePath("u", new File(service.getCacheDirPath(), "gone").getPath());
        service.setAvailable("u", true);

        assertTrue(service.deleteAudio("u"));
        assertFalse(service.isStored("u"));
        assertEquals(CacheStatus.READY, service.getStatus("u"));
        runStartedServices(null);
        // With nothing on disk to remove, no DELETED broadcast is sent, yet deleteAudio still
        // returns true and resets the item.
        assertTrue(broadcasts("DELETED").isEmpty());
        // an empty URI or an item not stored
        assertFalse(service.deleteAudio(""));
        // The second delete of "u" fails because the first already marked it not stored.
        assertFalse(service.deleteAudio("u"));
    }

    @Test
    public void saveThenLoadRestoresItems() throws Exception
    {
        service.setFilePath("u", "/cache/u");
        service.setAvailable("u", true);
        service.setStatusAndProgress("u", 42, CacheStatus.DOWNLOADED);
        // no FILENAME: the default file
        command("SAVE_CACHE", "FILENAME", "");
        runStartedServices(null);
        assertTrue(app.getFileStreamPath("com.weltero.mhd2019_cache.dat").exists());

        // A second service instance with its own controller reads the file the first one wrote.
        // This shows the status, progress, path and availability survive the trip through storage.
        ServiceController<AudioCacheService> fresh = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService loaded = start(fresh);
        fresh.withIntent(new Intent("com.weltero.mhd2019.AudioCache.action.LOAD_CACHE")).startCommand(0, 2);
        runStartedServices(null);

        CacheItem item = loaded.getItem("u");
        assertEquals("/cache/u", item.filePath);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertEquals(42, item.progress);
        assertTrue(item.available);
        assertEquals("com.weltero.mhd2019_cache.dat", loaded.loadedFileName);
        // the loaded cache reports its changes too
        shadowOf(app).clearBroadcastIntents();
        loaded.setStatus("u", CacheStatus.READY);
        assertEquals("READY", broadcasts("STATUS_CHANGE").get(0).getStringExtra("com.weltero.mhd2019.extra.STATUS"));
    }

    @Test
    public void playAudioSavesLoadedFileThenLoadsNext() throws Exception
    {
        // Loading a name with no file still ends with loadedFileName set and a LOADED broadcast.
        service.playAudio("one.dat");
        runStartedServices(null);
        assertEquals("one.dat", service.loadedFileName);
        service.setAvailable("u", true);

        // Playing another file first saves the cache under the name loaded before, then loads the
        // new one. That order is why "u" is gone afterwards while one.dat now exists.
        service.playAudio("two.dat");
        runStartedServices(null);

        assertEquals("two.dat", service.loadedFileName);
        assertFalse(service.containsItem("u"));
        assertEquals("one.dat", broadcasts("SAVED").get(0).getStringExtra("com.weltero.mhd2019.extra.FILENAME"));
        assertEquals(List.of("one.dat", "two.dat"), List.of(
                broadcasts("LOADED").get(0).getStringExtra("com.weltero.mhd2019.extra.FILENAME"),
                broadcasts("LOADED").get(1).getStringExtra("com.weltero.mhd2019.extra.FILENAME")));
        assertTrue(app.getFileStreamPath("one.dat").exists());
    }

    @Test
    public void loadedReplyForAnotherFileIsIgnored()
    {
        // loadCache records "a.dat" as the file being loaded, so a LOADED reply naming "b.dat"
        // must leave loadedFileName, loadingFileName and the items untouched.
        service.loadCache("a.dat");
        AudioCacheMap other = new AudioCacheMap();
        other.setAvailable("u", true);
        app.sendBroadcast(new Intent("com.weltero.mhd2019.AudioCacheLoader.broadcast.LOADED")
                .putExtra("com.weltero.mhd2019.extra.FILENAME", "b.dat")
                .putExtra("com.weltero.mhd2019.extra.AUDIO_CACHE", other));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", service.loadedFileName);
        assertEquals("a.dat", service.loadingFileName);
        assertFalse(service.containsItem("u"));
    }

    @Test
    public void stopSavesLoadedCache() throws Exception
    {
        command("LOAD_CACHE", "FILENAME", "mine.dat");
        runStartedServices(null);
        service.setAvailable("u", true);

        // Destroying the service unregisters all receivers and starts a save of the loaded cache
        // under its file name. The saver runs on the next runStartedServices.
        controller.destroy();
        runStartedServices(null);

        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertTrue(app.getFileStreamPath("mine.dat").exists());
    }
}
