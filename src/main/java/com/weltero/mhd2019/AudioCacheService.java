/*
 * Runs an Android service that fronts an in-memory audio cache map and hands work to three helper
 * services through intents: a file downloader, a cache saver and a cache loader. Their outcomes
 * arrive as broadcasts that reach three receivers, which are registered in onCreate and
 * unregistered in onDestroy, and the service sends its own AudioCache broadcasts to clients.
 * Shared fields record the loaded cache file, a file waiting to be loaded, and the file being
 * saved or loaded, so a request naming the file already recorded as in progress is skipped.
 * Clients either bind and call the store methods directly, or call startService with an action and
 * extras.
 */
package com.weltero.mhd2019;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by forwarding each call to the inner cache. This lets a bound client
 * use the service wherever a store is expected.
 */
public class AudioCacheService extends Service  implements AudioCacheStore
{
    /**
     * The delegate store. The constructor fills it, and onDestroy sets it to null, after which
     * every forwarding method returns its default. saveCacheToFile casts it to AudioCacheMap, so
     * it must hold that type whenever a save is requested.
     */
    AudioCacheStore cache;
    private FileDownloaderReceiver downloaderReceiver;
    // current and pending cache file names
    String loadedFileName = "";
    /**
     * An empty loadedFileName means no cache file is loaded, and playAudio then loads directly
     * instead of saving first. pendingFileName holds a name that playAudio asked for while a
     * different file was loaded; loadCache clears it once that name starts loading.
     */
    String pendingFileName = "";
    // cache saver
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Set by saveCacheToFile. A save whose name equals savingFileName is not started again. Both
     * fields are reset only when the saver receiver is registered or unregistered.
     */
    boolean saving;
    String savingFileName;
    // cache loader
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set by loadCache, mirroring the saving pair. A load whose name equals loadingFileName is
     * skipped, and nothing shown here resets that name apart from onCreate and onDestroy.
     */
    boolean loading;
    String loadingFileName;
    // listener
    CacheListener listener;
    private final Handler handler = new Handler();

    //
    // SERVICE APIs
    //

    /**
     * Constructor
     */
    public AudioCacheService()
    {
        // The map is created here so the forwarding methods return real results even before
        // onCreate runs.
        super();
        //
        cache = new AudioCacheMap();
    }

    @Override
    public void onCreate()
    {
        // A null cache or the shared AudioCacheMap.EMPTY instance is replaced before the listener
        // is attached. This way the listener is never set on the shared empty instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new CacheServiceListener(this));
        // NetworkChecker receives a context here, before downloadAudio and deleteAudio ask it
        // whether a network is connected.
        NetworkChecker.setContext(getApplicationContext());
        // broadcast receiver
        if(downloaderReceiver==null) {
            // Each receiver is created only while its field is null, so a repeated onCreate
            // without an onDestroy in between does not register it twice. The default category is
            // added because every broadcast sent in this service also carries it.
            IntentFilter filter = new IntentFilter("com.weltero.mhd2019.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.weltero.mhd2019.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.weltero.mhd2019.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.weltero.mhd2019.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            //
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        //
        if(saverReceiver==null) {
            IntentFilter filter = new IntentFilter("com.weltero.mhd2019.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.weltero.mhd2019.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.weltero.mhd2019.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            //
            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // The saving state is reset only when the receiver is freshly registered, never on
                // a repeated onCreate.
                saving = false;
                savingFileName = "";
            }
        }
        //
        if(loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.weltero.mhd2019.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.weltero.mhd2019.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.weltero.mhd2019.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            //
            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * The three-argument registerReceiver overload exists from API 33 (TIRAMISU). Passing
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of these receivers. Older
     * versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        }
        else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered and the progress fields reset before the final save. Because
        // savingFileName is cleared first, an earlier save of the same file cannot block the final
        // save of loadedFileName.
        if (downloaderReceiver!=null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver!=null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // save the loaded cache
        saveCacheToFile(loadedFileName);
        //
        if (cache!=null) {
            // Detaching the listener and clearing the field happen after the final save, since
            // saveCacheToFile does nothing once cache is null.
            cache.setListener(null);
        }
        cache = null;
    }

    // ----------------------------------------------------------------------------
    //
    // ----------------------------------------------------------------------------

    @Override
    public CacheItem getItem(String fromUri)
    {
        // Each getter starts from a default (empty item, empty string, false or NONE) and replaces
        // it only when cache is non-null. This keeps callers working after onDestroy.
        CacheItem item = CacheItem.empty();
        if (cache!=null) {
            item = cache.getItem(fromUri);
        }
        return item;
    }

    @Override
    public String getCacheDirPath()
    {
        String dirPath = "";
        if (cache!=null) {
            dirPath = cache.getCacheDirPath();
        }
        return dirPath;
    }

    @Override
    public void setListener(CacheListener l)
    {
        // Stored on the service only and not passed to the inner cache, which keeps the
        // CacheServiceListener set in onCreate.
        listener = l;
    }

    /**
     * The setters silently do nothing once cache is null.
     */
    @Override
    public void setProgress(String fromUri, int progress)
    {
        if (cache!=null) {
            cache.setProgress(fromUri, progress);
        }
    }

    // set status and progress
    @Override
    public void setStatusAndProgress(String fromUri, int progress, CacheStatus status)
    {
        if (cache!=null) {
            cache.setStatusAndProgress(fromUri, progress, status);
        }
    }

    @Override
    public void setStatus(String fromUri, CacheStatus status)
    {
        if (cache!=null) {
            cache.setStatus(fromUri, status);
        }
    }

    @Override
    public void setFilePath(String fromUri, String path)
    {
        if (cache!=null) {
            cache.setFilePath(fromUri, path);
        }
    }

    @Override
    public void setAvailable(String fromUri, boolean available)
    {
        if (cache!=null) {
            cache.setAvailable(fromUri, available);
        }
    }

    @Override
    public boolean containsItem(String fromUri)
    {
        boolean contains = false;
        if (cache!=null) {
            contains = cache.containsItem(fromUri);
        }
        return contains;
    }

    @Override
    public boolean isStored(String fromUri)
    {
        boolean stored = false;
        if (cache!=null) {
            stored = cache.isStored(fromUri);
        }
        return stored;
    }

    @Override
    public CacheStatus getStatus(String fromUri)
    {
        // After onDestroy an unknown status is reported as NONE rather than null.
        CacheStatus status = CacheStatus.NONE;
        if (cache!=null) {
            status = cache.getStatus(fromUri);
        }
        return status;
    }

    @Override
    public String getFilePath(String fromUri)
    {
        String path = "";
        if (cache!=null) {
            path = cache.getFilePath(fromUri);
        }
        return path;
    }

    @Override
    public String getItemKey(String fromUri)
    {
        String key = "";
        if (cache!=null) {
            key = cache.getItemKey(fromUri);
        }
        return key;
    }

    @Override
    public String generateFilePath(String fromUri)
    {
        String path = "";
        if (cache!=null) {
            path = cache.generateFilePath(fromUri);
        }
        return path;
    }

    //
    // SERVICE APIs
    //

    public boolean deleteAudio(String fromUri)
    {
        boolean ok = true;
        String path = "";
        // Deletion needs a non-empty uri, a connected network and an item recorded as stored. Any
        // other case returns false, so the call fails while offline even though only a local file
        // is touched.
        if (cache!=null && fromUri!=null && fromUri.length()>0 && NetworkChecker.isConnected() && cache.isStored(fromUri)) {
            // GET path BEFORE remove
            path = cache.getFilePath(fromUri);
            // An empty stored path falls through with ok still true, and nothing is changed.
            if (path!=null && path.length()>0) {
                File f = new File(path);
                if (f.exists()) {
                    // When the file exists, it is deleted asynchronously by DeleteFileTask. The
                    // callback keeps the uri and path for later, so a true result means the
                    // deletion was started, not that it finished.
                    DeleteCallback callback = new DeleteCallback(this, fromUri, path);
                    // delete file
                    DeleteFileTask task = new DeleteFileTask(callback);
                    task.execute(path);
                }
                else {
                    // When the file is already gone, no task runs. The entry is marked unavailable
                    // and READY right away.
                    cache.setAvailable(fromUri, false);
                    cache.setStatus(fromUri, CacheStatus.READY);
                }
            }
        }
        else {
            ok = false;
        }
        return ok;
    }

    public boolean downloadAudio(String fromUri, boolean overwrite, boolean autoplay)
    {
        boolean result = true;
        // Returns true when an existing copy is reported or a download is started. It returns
        // false for a null cache, an empty uri, or no network.
        if (cache!=null && fromUri!=null && fromUri.length()>0) {
            // check if item is already in cache !
            if (overwrite!=true) {// do not if overwrite or item is not in cache...
                // Without overwrite, a stored item whose file still exists short-circuits: its
                // status becomes READY and ALREADY_IN_CACHE is broadcast with the autoplay flag.
                // If the file has vanished, the code falls through to a new download.
                if (cache.isStored(fromUri)) {
                    // get cache path
                    String toPath = cache.getFilePath(fromUri);
                    // check if file does exists
                    File f = new File(toPath);
                    if (f.exists()) {
                        cache.setStatus(fromUri, CacheStatus.READY);
                        // send broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.weltero.mhd2019.AudioCache.broadcast.ALREADY_IN_CACHE");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.weltero.mhd2019.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.weltero.mhd2019.extra.TO_PATH", toPath);
                        broadcastIntent.putExtra("com.weltero.mhd2019.extra.AUTOPLAY", autoplay);
                        //
                        sendBroadcast(broadcastIntent);
                        // then do not start the downloader
                        return true;// result=true ? not an error
                    }
                }
            }
            // Order matters here. The status becomes QUEUED, the cache directory is created if
            // needed, and a newly generated path is stored before the downloader starts. The
            // TO_PATH extra is then read back from the cache rather than from the local variable.
            if (NetworkChecker.isConnected()) {
                // set status to queued
                cache.setStatus(fromUri, CacheStatus.QUEUED);
                // make sure cache directory exists
                File cacheDir = new File(cache.getCacheDirPath());
                cacheDir.mkdirs();
                // generate an unique dest. file path
                String toPath = cache.generateFilePath(fromUri);
                // store and update path in cache
                cache.setFilePath(fromUri, toPath);
                // start file downloader
                Intent downloaderIntend = new Intent(this, FileDownloader.class);
                // WARNING - EXTRAs inside the INTENT and NOT the INTENT's URI
                downloaderIntend.putExtra("com.weltero.mhd2019.extra.FROM_URI", fromUri);
                // FROM_URI doubles as the key: later downloader broadcasts name the item by this
                // uri.
                downloaderIntend.putExtra("com.weltero.mhd2019.extra.TO_PATH", cache.getFilePath(fromUri));
                downloaderIntend.putExtra("com.weltero.mhd2019.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntend.putExtra("com.weltero.mhd2019.extra.AUTOPLAY", autoplay);
                // The downloader always gets OVERWRITE false, whatever the caller passed. Here,
                // overwrite only decides whether an existing cached copy is skipped.
                downloaderIntend.putExtra("com.weltero.mhd2019.extra.OVERWRITE", false);
                //
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                downloaderIntend.putStringArrayListExtra("com.weltero.mhd2019.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                //
                startService(downloaderIntend);
            }
            else {// warning : not connected
                result = false;
            }
        }
        else {// warning : nothing to download
            result = false;
        }
        return result;
    }

    public void cancelDownload(String fromUri)
    {
        // Only an item in DOWNLOADING status gets a cancel intent. QUEUED items and every other
        // status are left untouched, so a queued download still runs later.
        if (cache!=null && fromUri!=null && fromUri.length()>0) {
            CacheStatus status = cache.getStatus(fromUri);
            //
            if (status==CacheStatus.QUEUED) {
                // queued downloads are not cancelled
            }
            else {
                if (status==CacheStatus.DOWNLOADING) {
                    // send cancel intent
                    Intent downloadServiceIntend = new Intent("com.weltero.mhd2019.FileDownloader.action.CANCEL");
                    // setClass makes the cancel request an explicit intent to FileDownloader while
                    // keeping the CANCEL action.
                    downloadServiceIntend.setClass(this, FileDownloader.class);
                    downloadServiceIntend.putExtra("com.weltero.mhd2019.extra.FROM_URI", fromUri);
                    //
                    startService(downloadServiceIntend);
                }
            }
        }
    }

    public void playAudio(String fileName)
    {
        // There are three cases. With nothing loaded, the file is loaded directly. With a
        // different file loaded, the new name becomes pending and the current file is saved. With
        // the same file loaded, pending is cleared. For example, with "a.dat" loaded,
        // playAudio("b.dat") sets pending to "b.dat" and starts saving "a.dat".
        if (fileName!=null && fileName.length()>0) {
            if (loadedFileName==null || loadedFileName.length()==0) {
                // no cache loaded yet : load it
                this.loadCache(fileName);
            }
            else {
                if (fileName.equals(loadedFileName)==false) {
                    // save the current cache, the new one is loaded once saved
                    pendingFileName = fileName;
                    this.saveCacheToFile(loadedFileName);
                }
                else {
                    // already loaded
                    pendingFileName = "";
                }
            }
        }
    }

    void loadCache(String inputFilename)
    {
        if (inputFilename!=null && inputFilename.length()>0) {
            // AUDIO CACHE
            if (cache!=null) {
                // The loading flag and name are set before startService, so a second call with the
                // same name made meanwhile is skipped.
                if (inputFilename.equals(this.loadingFileName)==false) {// not already loading this file
                    // create intent and start the loader
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    // AUDIO CACHE
                    intent.putExtra("com.weltero.mhd2019.extra.FILENAME", inputFilename);
                    // PROGRESS
                    loading = true;
                    loadingFileName = inputFilename;
                    //
                    startService(intent);
                    // clear pending if == inputFilename
                    if (inputFilename.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    void saveCacheToFile(String outputFilename)
    {
        // The whole map travels inside the intent as the AUDIO_CACHE extra, next to the target
        // file name. Empty names and a null cache start nothing.
        if (outputFilename!=null && outputFilename.length()>0 && cache!=null) {
            if (!outputFilename.equals(this.savingFileName)) {// not already saving this file
                // create intent and start the saver
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // AUDIO CACHE
                intent.putExtra("com.weltero.mhd2019.extra.AUDIO_CACHE", (AudioCacheMap)cache);
                intent.putExtra("com.weltero.mhd2019.extra.FILENAME", outputFilename);
                // PROGRESS
                saving = true;
                savingFileName = outputFilename;
                //
                startService(intent);
            }
        }
    }

    void sendLoadedBroadcast(String filename)
    {
        Intent broadcastIntent = new Intent();
        // The LOADED and SAVED broadcasts put the file under the FILENAME extra, while the error
        // broadcasts below use FILE.
        broadcastIntent.setAction("com.weltero.mhd2019.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.FILENAME", filename);
        //
        sendBroadcast(broadcastIntent);
    }

    void sendSavedBroadcast(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.weltero.mhd2019.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.FILENAME", filename);
        //
        sendBroadcast(broadcastIntent);
    }

    void sendCancelledBroadcast(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.weltero.mhd2019.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.FILENAME", filename);
        //
        sendBroadcast(broadcastIntent);
    }

    void sendErrorForFile(String filename)
    {
        Intent broadcastIntent = new Intent();
        // The ERROR action is shared with sendErrorMessageBroadcast, so a receiver of ERROR may
        // get no ERROR_MESSAGE extra. sendErrorBroadcast sends FILE as an empty string.
        broadcastIntent.setAction("com.weltero.mhd2019.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.FILE", filename);
        //
        sendBroadcast(broadcastIntent);
    }

    void sendErrorBroadcast()
    {
        sendErrorForFile("");
    }

    void sendDownloadingBroadcast(String fromUri, String toPath)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.weltero.mhd2019.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.TO_PATH", toPath);
        sendBroadcast(broadcastIntent);
    }

    void sendDownloadedBroadcast(String fromUri, String toPath, boolean autoplay)
    {
        // SUCCESS !
        Intent broadcastIntent = new Intent();
        // Sent with the autoplay flag passed through, matching the ALREADY_IN_CACHE broadcast in
        // downloadAudio, so a client treats a new download and a cached hit alike.
        broadcastIntent.setAction("com.weltero.mhd2019.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.TO_PATH", toPath);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.AUTOPLAY", autoplay);
        //
        sendBroadcast(broadcastIntent);
    }

    void sendDeletedBroadcast(String fromUri, String toPath)
    {
        // SUCCESS !
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.weltero.mhd2019.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.TO_PATH", toPath);
        //
        sendBroadcast(broadcastIntent);
    }

    void sendErrorMessageBroadcast(String uri, String error)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.weltero.mhd2019.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.ERROR_MESSAGE", error);
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.FILE", uri);
        //
        sendBroadcast(broadcastIntent);
    }

    void sendStatusBroadcast(String uri, CacheStatus status)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.weltero.mhd2019.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name string, not as the enum itself.
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.STATUS",status.name());
        broadcastIntent.putExtra("com.weltero.mhd2019.extra.FILE", uri);
        //
        sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder wrapping this service is returned on each bind.
        return new AudioCacheBinder(this);
    }

    /**
     * Called when the system calls startService().
     * @param intent   -- The Intent passed to startService()
     * @param flags    -- Integer, Additional data about this start request.
     * @param startId  -- A unique token representing the start request
     * @return
     *          START_NOT_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String fromUri;
        boolean autoplay, overwrite;
        // uri
        String action = intent.getAction();
        // START and SET_ITEM take no action here. A START request only gets the service running.
        if (action.equals("com.weltero.mhd2019.AudioCache.action.START")) {
        }
        else if (action.equals("com.weltero.mhd2019.AudioCache.action.SAVE_CACHE")) {
            // extra
            String filename = intent.getStringExtra("com.weltero.mhd2019.extra.FILENAME");
            if (filename==null || filename.length()==0) {
                // SAVE_CACHE and LOAD_CACHE fall back to the same default file name when FILENAME
                // is missing or empty.
                filename = "com.weltero.mhd2019_cache.dat";
            }
            saveCacheToFile(filename);
        }
        else if (action.equals("com.weltero.mhd2019.AudioCache.action.LOAD_CACHE")) {
            // extra
            String filename = intent.getStringExtra("com.weltero.mhd2019.extra.FILENAME");
            if (filename==null || filename.length()==0) {
                filename="com.weltero.mhd2019_cache.dat";
            }
            loadCache(filename);
        }
        else if (action.equals("com.weltero.mhd2019.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.weltero.mhd2019.AudioCache.action.DOWNLOAD")) {
            // extras
            fromUri = intent.getStringExtra("com.weltero.mhd2019.extra.FROM_URI");
            // extras
            overwrite = intent.getBooleanExtra("com.weltero.mhd2019.extra.OVERWRITE", false);// default is false
            // A missing OVERWRITE or AUTOPLAY extra reads as false.
            autoplay = intent.getBooleanExtra("com.weltero.mhd2019.extra.AUTOPLAY",false);
            downloadAudio(fromUri, overwrite, autoplay);
        }
        else if (action.equals("com.weltero.mhd2019.AudioCache.action.DELETE")) {
            // extras
            fromUri = intent.getStringExtra("com.weltero.mhd2019.extra.FROM_URI");
            deleteAudio(fromUri);
        }
        // START_NOT_STICKY stops the system from recreating the service after it is killed, unless
        // start requests are still pending.
        return START_NOT_STICKY;
    }


    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }
}
