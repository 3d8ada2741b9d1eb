/*
 * Runs file downloads on the IntentService worker thread, one queued request at a time, and
 * reports each stage as a local broadcast that carries the request's own extras. onHandleIntent
 * reads the request and calls downloadFile, which resolves the destination, holds a Wi-Fi lock and
 * passes a DownloadProgressListener to DownloadUtils. A CANCEL intent is handled in onStartCommand
 * on the main thread instead. It sets the volatile cancelled flags shared with the listener, and
 * the running download sees them through isCancelled. onCreate must run before any broadcast is
 * sent, since it sets localBroadcastManager.
 */
package com.privibex.populer.nolemot;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    LocalBroadcastManager localBroadcastManager;

    /**
     * URI and timestamp of the request being handled; they are written on the worker thread and
     * read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after the download
     * returns, to send the cancelled broadcast instead of the downloaded one.
     */
    private volatile boolean cancelled;

    /**
     * Listener of the download in progress; a cancel sets its own flag as well, so DownloadUtils
     * sees the stop through isCancelled.
     */
    volatile DownloadProgressListener downloadListener;


    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the action of the intent is set to cancel, then stop the current download. The fromUri
        // parameter, if passed, must match the URI of the currently downloading file.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.privibex.populer.nolemot.FileDownloader.action.CANCEL")) {

                String fromUri = intent.getStringExtra("com.privibex.populer.nolemot.extra.FROM_URI");

                boolean canCancel = true;
                long timestamp = intent.getLongExtra("com.privibex.populer.nolemot.extra.TIMESTAMP", 0);
                // A cancel older than the running request is ignored. With a running timestamp of
                // 200 and a cancel timestamp of 100, canCancel is false; a timestamp of 0 on
                // either side skips this check.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    canCancel = false;
                }

                // A cancel with no FROM_URI stops whatever is running. Otherwise the URI must be
                // non-empty, equal the current one and pass the timestamp check. The broadcast
                // names the current URI, not the one in the cancel intent.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && canCancel)) {
                    cancelled = true;
                    if (downloadListener != null) {
                        downloadListener.cancelled = true;
                    }

                    sendCancelledBroadcast(this.fromUri, intent);

                    stopSelf();
                }
            }
        }

        // Every intent, cancel included, is passed to the superclass so that it is queued for the
        // worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any send method runs, because every broadcast goes through this
        // app-local manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks any download still in progress as cancelled, so DownloadUtils can stop at its next
        // isCancelled check.
        cancelled = true;
        if (downloadListener != null) {
            downloadListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel, queued here too by super.onStartCommand, was already handled there.
        if ("com.privibex.populer.nolemot.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // The URI and timestamp go into the shared fields first, so a cancel that arrives during
        // the download can be matched against them. OVERWRITE defaults to true when it is absent.
        this.fromUri = intent.getStringExtra("com.privibex.populer.nolemot.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.privibex.populer.nolemot.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.privibex.populer.nolemot.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.privibex.populer.nolemot.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.privibex.populer.nolemot.extra.UNACCEPTABLE_MIME_TYPES");
        boolean canOverwrite = intent.getBooleanExtra("com.privibex.populer.nolemot.extra.OVERWRITE", true);

        // A missing FROM_URI or TO_PATH gives an error broadcast and no download.
        if (this.fromUri != null && toPath != null) {
            File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, canOverwrite, intent);
            // Cancellation wins over the result: even a file returned by downloadFile is reported
            // as cancelled.
            if (cancelled) {
                sendCancelledBroadcast(this.fromUri, intent);
                return;
            }

            // A null file means downloadFile has already sent an error broadcast, so nothing more
            // is sent here.
            if (file != null) {
                sendDownloadedBroadcast(this.fromUri, file, intent);
            }
        }
        else {
            sendErrorBroadcast(this.fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Downloads the file specified into the destination given.
     *
     * @return the <code>File</code> object on success, or <code>null</code> on error.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean canOverwrite, Intent sourceIntent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File destFile = new File(toPath);
        // A directory path gets a file name guessed from the URI, so a URI ending in
        // /files/report.pdf is saved as report.pdf inside that directory.
        if (destFile.isDirectory()) {
            // Find the name of the file
            String name = URLUtil.guessFileName(fromUri, null, null);
            if (name == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            // Create the full path to the file
            destFile = new File(destFile, name);
        }

        // If we won't overwrite and the file already exists, then return it as is
        if (!canOverwrite && destFile.exists()) {
            // An existing file is returned without any download, and onHandleIntent then reports
            // it as downloaded.
            return destFile;
        }

        // Enable wifi lock
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if(wifiLock != null) {
                // Not reference counted, so the single release in finally frees the lock however
                // many times acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquire is unsupported, the download still goes ahead without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            // Notify that we're downloading
            String destFilePath = destFile.getAbsolutePath();
            sendDownloadingBroadcast(fromUri, destFilePath, sourceIntent);

            // Download the file, keeping the listener so that we can modify it as we go for cancelling the operation
            downloadListener = new DownloadProgressListener(fromUri, new Intent(sourceIntent));
            // The listener gets its own copy of the source intent to use for its progress
            // broadcasts.
            DownloadUtils.downloadFile(fromUri, destFile, acceptHeader, unacceptableMimeTypes, downloadListener);
            return destFile;

        } catch (IOException e) {
            e.printStackTrace();

            sendErrorBroadcast(fromUri, e.getMessage(), sourceIntent);
        }
        finally {
            // Released only if it is held, because acquire may have failed.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }

        }
        return null;
    }

    /**
     * Connects DownloadUtils to this service: it supplies a buffer size, records the total length
     * and sends a progress report each time cancellation is polled.
     */
    final class DownloadProgressListener implements DownloadUtils.ProgressListener {

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        volatile boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getBufferSize() {
            // Return 5% of the total size, along with a minimum of 2mb
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean isCancelled(long progress) {
            // Each poll made while not cancelled also sends a PROGRESS broadcast, so the number of
            // progress reports follows how often DownloadUtils polls.
            if (!cancelled) {
                sendDownloadProgressBroadcast(fromUri, progress, totalBytes, originalIntent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /** Sends a broadcast that the file has been downloaded. */
    private void sendDownloadedBroadcast(String fromUri, File file, Intent sourceIntent) {
        String filePath = file.getAbsolutePath();
        Intent intent = new Intent();
        intent.setAction("com.privibex.populer.nolemot.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, and the later FROM_URI and TO_PATH puts override
        // them, so TO_PATH holds the resolved file path rather than a directory.
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.privibex.populer.nolemot.extra.FROM_URI", fromUri);
        intent.putExtra("com.privibex.populer.nolemot.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Sends a broadcast that the file has started downloading. */
    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.privibex.populer.nolemot.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.privibex.populer.nolemot.extra.FROM_URI", fromUri);
        intent.putExtra("com.privibex.populer.nolemot.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Sends a broadcast that the download status has progressed. */
    private void sendDownloadProgressBroadcast(String fromUri, long bytes, long totalBytes, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.privibex.populer.nolemot.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent.getExtras());
        }
        intent.putExtra("com.privibex.populer.nolemot.extra.FROM_URI", fromUri);
        // PROGRESS_BYTES comes from the listener's poll, and TOTAL_BYTES stays 0 until
        // setTotalBytes runs.
        intent.putExtra("com.privibex.populer.nolemot.extra.PROGRESS_BYTES", bytes);
        intent.putExtra("com.privibex.populer.nolemot.extra.TOTAL_BYTES", totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Sends a broadcast indicating an error has occurred. */
    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.privibex.populer.nolemot.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }
        intent.putExtra("com.privibex.populer.nolemot.extra.FROM_URI", fromUri);
        intent.putExtra("com.privibex.populer.nolemot.extra.ERROR_MESSAGE", errorMessage);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Sends a broadcast indicating that the download was cancelled. */
    private void sendCancelledBroadcast(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction("com.privibex.populer.nolemot.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null) {
            intent.putExtras(sourceIntent);
        }
        // FROM_URI is the URI of the request that was running; onStartCommand passes it even when
        // the cancel intent carried none.
        intent.putExtra("com.privibex.populer.nolemot.extra.FROM_URI", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

}
