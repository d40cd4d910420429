/*
 * Runs downloads one intent at a time on the IntentService worker thread, reporting each stage as
 * a local broadcast whose extras copy the starting intent's. onStartCommand runs on the main
 * thread and handles cancel intents at once. A cancel matching the running address sets the shared
 * volatile flags and stops the service, while a cancel for another address is stored in
 * queuedCancels. onHandleIntent skips a queued download whose stored cancel passes the timestamp
 * check, otherwise it calls downloadFile, which holds a Wi-Fi lock around Downloader.download and
 * hands it a ProgressReporter. A normal run broadcasts downloading, then progress updates, then
 * downloaded; failures and cancels broadcast error or cancelled instead.
 */
package com.selririx.lagunatal2018;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService
{
    /**
     * Action matched in onStartCommand; without EXTRA_FROM_URI it cancels whatever is running,
     * otherwise only that address, subject to EXTRA_TIMESTAMP.
     */
    public static final String ACTION_CANCEL = "com.selririx.lagunatal2018.FileDownloader.action.CANCEL";

    private static final String BROADCAST_PREFIX = "com.selririx.lagunatal2018.FileDownloader.broadcast.";
    private static final String BROADCAST_DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING";
    public static final String BROADCAST_PROGRESS = BROADCAST_PREFIX + "PROGRESS";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED";
    public static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";

    // Keys for extras in intents used to start service or broadcast information about the download
    private static final String EXTRA_PREFIX = "com.selririx.lagunatal2018.extra.";
    public static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    /**
     * Long extra ordering a cancel against a download: 0 on either side disables the check,
     * otherwise the cancel counts only if its stamp is equal or later. For a download stamped 100,
     * a cancel stamped 90 is ignored, while 100 or 120 applies.
     */
    public static final String EXTRA_TIMESTAMP = EXTRA_PREFIX + "TIMESTAMP";

    /**
     * Reporter of the current download, replaced for each download so that a cancel from the main
     * thread can flag it.
     */
    ProgressReporter callback;
    LocalBroadcastManager broadcastManager;
    /**
     * These three fields are shared between the worker and the main thread; fromUri and timestamp
     * describe the current download, and cancelled is set from the main thread.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    /** Cancels of downloads that are still queued: the address and the cancel's timestamp. */
    private final Map<String, Long> queuedCancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        // IntentService gives this name to its worker thread.
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when the address or path is missing or the transfer throws
     * IOException.
     */
    private File downloadFile(final String fromUri, final String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent baseIntent) {
        if (fromUri == null || toPath == null) {
            return null;
        }
        File file = new File(toPath);
        // A directory path gets a file name that URLUtil.guessFileName derives from the address,
        // appended under that directory.
        if (file.isDirectory()) {
            final String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, fileName);
        }
        // With overwrite false an existing file is returned without any network access and without
        // a downloading broadcast; onHandleIntent still reports it as downloaded.
        if (!overwrite && file.exists()) {
            return file;
        }
        // A full Wi-Fi lock keeps the Wi-Fi radio active while the transfer runs.
        final WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock
                // whatever acquire did.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
            sendDownloading(fromUri, file.getAbsolutePath(), baseIntent);
            // The reporter gets its own copy of the intent for its progress broadcasts.
            callback = new ProgressReporter(fromUri, new Intent(baseIntent));
            Downloader.download(fromUri, file, acceptHeader, unacceptableMimeTypes, callback);
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), baseIntent);
            return null;
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return file;
    }

    /**
     * Each send method builds a fresh intent, copies every extra of the starting intent so
     * receivers can match their request, then sets its own extras over them.
     */
    private void sendDownloading(final String fromUri, final String toPath, final Intent baseIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgress(final String fromUri, final long progressBytes, final long totalBytes, final Intent baseIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // totalBytes is whatever the reporter last received through setTotalBytes, 0 if nothing
        // was received.
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(final String fromUri, final Intent baseIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(final String fromUri, final String errorMessage, final Intent baseIntent) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method needs this field, and onCreate runs before both onStartCommand and
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is destroyed, for example by stopSelf after a cancel, both flags are
        // set so the worker stops at its next progress callback.
        cancelled = true;
        if (callback != null) {
            callback.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is queued only so that the service stops once its queue is done.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Stored in fields so that onStartCommand can compare incoming cancels against this
        // download.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        // Cancelled while queued, by a cancel that passes the same timestamp check as below.
        final Long cancelledAt = queuedCancels.remove(fromUri);
        // The remove also discards a cancel that fails the check: a cancel stamped 50 drops a
        // download stamped 40, while one stamped 30 is thrown away and the download runs.
        if (cancelledAt != null && (cancelledAt == 0 || timestamp == 0 || cancelledAt >= timestamp)) {
            sendCancelled(fromUri, intent);
            return;
        }
        final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked after the transfer returns, so a cancel during the transfer yields cancelled
        // rather than downloaded even when a file came back.
        if (cancelled) {
            sendCancelled(fromUri, intent);
            return;
        }
        // A null file means an error broadcast has already been sent, so nothing more goes out.
        if (file != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                final boolean valid = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A cancel without an address stops the running download regardless of timestamp;
                // one with an address must equal the current address and pass the timestamp check,
                // and an empty address matches nothing.
                if (fileUri == null || fileUri.length() > 0 && fileUri.equals(this.fromUri) && valid) {
                    cancelled = true;
                    if (callback != null) {
                        callback.cancelled = true;
                    }
                    sendCancelled(fromUri, intent);
                    // stopSelf with no start id stops the service even while other starts are
                    // pending.
                    stopSelf();
                } else if (fileUri.length() > 0) {
                    // Not the running download: it is kept from starting when its turn comes.
                    queuedCancels.put(fileUri, timestamp);
                }
            }
        }
        // Cancels are passed on too, so they reach onHandleIntent, which returns for them at once.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener handed to Downloader for one download: it keeps the total size, chooses the buffer
     * size and turns each progress call into a broadcast.
     */
    private final class ProgressReporter implements Downloader.Listener {
        /** Set on the main thread by a cancel or onDestroy, read on the worker. */
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent intent;

        ProgressReporter(final String fromUri, final Intent baseIntent) {
            this.fromUri = fromUri;
            intent = baseIntent;
        }

        @Override
        public final int getBufferSize() {
            // With a 100,000,000 byte total, 5% gives 5,000,000 bytes and wins; with 10,000,000
            // bytes, 500,000 loses to 2,097,152; before any total is set the result is 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); // 5% or 2 MiB, whichever is greater.
        }

        @Override
        public final boolean onProgress(final long bytes) {
            if (!cancelled) {
                sendProgress(fromUri, bytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(final long bytes) {
            // getBufferSize reflects this value only when it is called after this.
            totalBytes = bytes;
        }
    }
}
