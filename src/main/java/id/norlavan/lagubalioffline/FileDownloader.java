/*
 * Downloads files one request at a time on the IntentService worker thread and reports each stage
 * as a local broadcast that carries the request's extras plus the source URI. onHandleIntent first
 * checks queuedCancels, then downloadFile resolves the target, holds a Wi-Fi lock and hands the
 * fetch to FileFetcher with a ProgressReporter. Cancel intents act in onStartCommand on the main
 * thread: a cancel for the running download sets the cancelled flags the worker reads, and a
 * cancel for another URI waits in queuedCancels. The volatile fields are the state both threads
 * share.
 */
package id.norlavan.lagubalioffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService{
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each fetch in downloadFile and kept afterwards; onStartCommand and onDestroy
     * set its cancelled flag from the main thread.
     */
    ProgressReporter reporter;
    /**
     * URI and timestamp of the request most recently taken by onHandleIntent; onStartCommand
     * compares incoming cancels against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, cleared at the start of each request, and checked
     * after the fetch to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /** Cancel timestamps of URIs that were not downloading when their cancel came. */
    private final java.util.Map<String, Long> queuedCancels = new java.util.concurrent.ConcurrentHashMap<>();

    public FileDownloader(){
        super("FileDownloader");
    }

    /**
     * Returns the written or already present file, or null when either argument is null or the
     * fetch threw IOException, in which case an ERROR broadcast has already gone out. The
     * IllegalArgumentException for an unnamed directory target reaches the caller.
     */
    private File downloadFile(String fromUri, String toPath, String overrideAcceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite, Intent original) {
        if(fromUri != null && toPath != null){
            File outputFile = new File(toPath);
            if(outputFile.isDirectory()){
                // A directory target takes a file name guessed from the source address; a null
                // guess is rejected before any network work.
                String defFilename=URLUtil.guessFileName(fromUri, null, null);
                if(defFilename == null){
                    throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                }
                outputFile = new File(outputFile, defFilename);
            }
            // With overwrite off, an existing file counts as done: no lock, no DOWNLOADING
            // broadcast and no fetch.
            if(!overwrite && outputFile.exists()){
                return outputFile;
            }
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try{
                if(wl != null){
                    // Without reference counting, the single release in finally frees the lock
                    // after the one acquire below.
                    wl.setReferenceCounted(false);
                    try{
                        // If acquiring throws UnsupportedOperationException it is only logged and
                        // the download goes on without the lock; finally releases only a held
                        // lock.
                        wl.acquire();
                    }catch(UnsupportedOperationException uoe){
                        uoe.printStackTrace();
                    }
                }
                String outputPath = outputFile.getAbsolutePath();
                Intent bi = new Intent();
                bi.setAction("id.norlavan.lagubalioffline.FileDownloader.broadcast.DOWNLOADING");
                bi.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                if(original != null) {
                    // Request extras are copied first so the FROM_URI and TO_PATH put after them
                    // win; TO_PATH becomes the resolved path, such as a directory plus the guessed
                    // file name.
                    bi.putExtras(original.getExtras());
                }
                bi.putExtra("id.norlavan.lagubalioffline.extra.FROM_URI", fromUri);
                bi.putExtra("id.norlavan.lagubalioffline.extra.TO_PATH", outputPath);
                broadcastManager.sendBroadcast(bi);
                // The reporter gets a copy of the request intent, whose extras it repeats in every
                // PROGRESS broadcast.
                reporter = new ProgressReporter(fromUri, new Intent(original));
                FileFetcher.download(fromUri, outputFile, overrideAcceptHeader, unacceptableMimeTypes, reporter);
            }catch(IOException ioe){
                ioe.printStackTrace();
                sendErrorBroadcast(fromUri, ioe.getMessage(), original);
                return null;
            }finally{
                if(wl != null && wl.isHeld()){
                    wl.release();
                }
            }
            return outputFile;
        }
        return null;
    }

    /**
     * Tells listeners the request for fromUri ended without a download, whether it was cancelled
     * mid-fetch or while still queued.
     */
    private void sendCancelledBroadcast(String fromUri, Intent original){
        Intent intent = new Intent();
        intent.setAction("id.norlavan.lagubalioffline.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if(original != null) {
            intent.putExtras(original.getExtras());
        }
        intent.putExtra("id.norlavan.lagubalioffline.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String message, Intent original){
        Intent intent = new Intent();
        intent.setAction("id.norlavan.lagubalioffline.FileDownloader.broadcast.ERROR");
        intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        if(original != null) {
            intent.putExtras(original.getExtras());
        }
        intent.putExtra("id.norlavan.lagubalioffline.extra.FROM_URI", fromUri);
        intent.putExtra("id.norlavan.lagubalioffline.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Raising both flags before teardown means the reporter's next reportProgress returns true and
     * sends no more PROGRESS broadcasts.
     */
    @Override
    public void onDestroy(){
        this.cancelled = true;
        if(this.reporter != null){
            this.reporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent){
        // CANCEL is fully handled in onStartCommand; it only passes through the queue.
        if("id.norlavan.lagubalioffline.FileDownloader.action.CANCEL".equals(intent.getAction())) return;
        // Reset per request so a cancel aimed at an earlier download does not stop this one.
        this.cancelled = false;
        this.fromUri = intent.getStringExtra("id.norlavan.lagubalioffline.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("id.norlavan.lagubalioffline.extra.TIMESTAMP", 0);
        // A download cancelled while it waited in the queue is reported as cancelled, not fetched.
        Long cancelledAt = fromUri != null ? queuedCancels.remove(fromUri) : null;
        // Zero on either side means no timestamp and always matches; otherwise a cancel stamped
        // 500 stops a request stamped 400 or 500 but not one stamped 600. The entry was removed
        // above either way, so it affects only the first request dequeued for that URI.
        if(cancelledAt != null && (cancelledAt == 0 || timestamp == 0 || cancelledAt >= timestamp)){
            sendCancelledBroadcast(fromUri, intent);
            return;
        }
        String toPath = intent.getStringExtra("id.norlavan.lagubalioffline.extra.TO_PATH");
        String overrideAcceptHeader = intent.getStringExtra("id.norlavan.lagubalioffline.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("id.norlavan.lagubalioffline.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("id.norlavan.lagubalioffline.extra.OVERWRITE", true);
        if(fromUri != null && toPath != null){
            File downloaded = downloadFile(fromUri, toPath, overrideAcceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation wins even if the fetch returned a file, so a cancelled request never
            // reports DOWNLOADED.
            if(cancelled){
                sendCancelledBroadcast(fromUri, intent);
            }else{
                // A null result means an ERROR broadcast was already sent, so nothing more is sent
                // here.
                if(downloaded != null){
                    String downloadedPath = downloaded.getAbsolutePath();
                    Intent bi = new Intent();
                    bi.setAction("id.norlavan.lagubalioffline.FileDownloader.broadcast.DOWNLOADED");
                    bi.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                    if(intent != null) {
                        bi.putExtras(intent.getExtras());
                    }
                    bi.putExtra("id.norlavan.lagubalioffline.extra.FROM_URI", fromUri);
                    bi.putExtra("id.norlavan.lagubalioffline.extra.TO_PATH", downloadedPath);
                    broadcastManager.sendBroadcast(bi);
                }
            }
        }else{
            sendErrorBroadcast(fromUri, this.getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if(intent != null){
            String action = intent.getAction();
            if(action != null && action.equals("id.norlavan.lagubalioffline.FileDownloader.action.CANCEL")){
                String fromUri = intent.getStringExtra("id.norlavan.lagubalioffline.extra.FROM_URI");
                long timestamp = intent.getLongExtra("id.norlavan.lagubalioffline.extra.TIMESTAMP", 0);
                // ignore cancel requests older than the current download
                boolean proceed = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
                // A cancel with no URI stops whatever is running, and a matching URI with proceed
                // true stops the current download; otherwise a non-empty URI is stored for later,
                // replacing any earlier timestamp, and an empty one is dropped.
                if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && proceed)){
                    this.cancelled = true;
                    if(this.reporter != null){
                        this.reporter.cancelled = true;
                    }
                    // The CANCELLED broadcast is sent once, by onHandleIntent when the fetch
                    // returns.
                }else if(fromUri.length() > 0){
                    queuedCancels.put(fromUri, timestamp);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * FileFetcher callback for one download that sends PROGRESS broadcasts and hands the cancel
     * flag back through reportProgress.
     */
    private final class ProgressReporter implements FileFetcher.DownloadCallback{
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;

        ProgressReporter(String fromUri, Intent original){
            this.fromUri = fromUri;
            this.originalIntent = original;
        }

        @Override
        public final int getBufferSize(){
            // Five percent of the total, never below 2 MiB: a 100,000,000-byte file gives
            // 5,000,000, while a 10,000,000-byte file or a total still at 0 gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes){
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long progressBytes){
            // Once cancelled, progress is no longer broadcast and the true return lets the caller
            // see the cancellation.
            if(!cancelled){
                Intent intent = new Intent();
                intent.setAction("id.norlavan.lagubalioffline.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                if(originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra("id.norlavan.lagubalioffline.extra.FROM_URI", fromUri);
                intent.putExtra("id.norlavan.lagubalioffline.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("id.norlavan.lagubalioffline.extra.TOTAL_BYTES", totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }
    }
}
