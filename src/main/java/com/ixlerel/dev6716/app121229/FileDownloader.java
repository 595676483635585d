/*
 * Runs file downloads one request at a time on the IntentService worker thread and reports each
 * stage through local broadcasts: downloading, progress, downloaded, error or cancelled.
 * onHandleIntent reads the request extras. downloadFile resolves the destination, holds a WifiLock
 * and hands the transfer to HttpDownloader with a ProgressListener, then onHandleIntent announces
 * the result. Cancel intents are matched in onStartCommand on the main thread against the url and
 * timestamp of the running request, so those fields and the cancelled flag are volatile. Every
 * broadcast carries the request's extras so receivers can tell requests apart.
 */
package com.ixlerel.dev6716.app121229;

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

public class FileDownloader extends IntentService
{
    public static final String ACTION_CANCEL = "com.ixlerel.dev6716.app121229.FileDownloader.action.CANCEL";

    public static final String BROADCAST_CANCELLED = "com.ixlerel.dev6716.app121229.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADING = "com.ixlerel.dev6716.app121229.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.ixlerel.dev6716.app121229.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.ixlerel.dev6716.app121229.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "com.ixlerel.dev6716.app121229.FileDownloader.broadcast.PROGRESS";

    public static final String EXTRA_FROM_URI = "com.ixlerel.dev6716.app121229.extra.FROM_URI";
    /**
     * Request time used to judge whether a cancel is newer than the running download; 0 means
     * unset.
     */
    public static final String EXTRA_TIMESTAMP = "com.ixlerel.dev6716.app121229.extra.TIMESTAMP";

    public static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev6716.app121229.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.ixlerel.dev6716.app121229.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ixlerel.dev6716.app121229.extra.TOTAL_BYTES";
    public static final String EXTRA_TO_PATH = "com.ixlerel.dev6716.app121229.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.ixlerel.dev6716.app121229.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixlerel.dev6716.app121229.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.ixlerel.dev6716.app121229.extra.OVERWRITE";

    /**
     * Shared between onStartCommand on the main thread and onHandleIntent on the worker thread;
     * set by a matching cancel or by onDestroy.
     */
    private volatile boolean cancelled;
    private volatile String url;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Listener of the current download, kept so a cancel or onDestroy can set its cancelled flag
     * mid-transfer.
     */
    ProgressListener progressListener;

    /**
     * Turns HttpDownloader progress callbacks into PROGRESS broadcasts and signals a stop through
     * its cancelled flag.
     */
    final class ProgressListener implements HttpDownloader.Listener
    {
        private String fromUri;
        private Intent intent;
        private long totalBytes;
        boolean cancelled;

        ProgressListener(String fromUri, Intent intent)
        {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        // Number of bytes between progress reports.
        @Override
        public final int getProgressStep()
        {
            // At least 2 MiB, otherwise 5% of the total: for 100 MiB, 5% is 5 MiB, so reports come
            // every 5 MiB; for 10 MiB, 5% is 512 KiB and the 2 MiB floor wins; an unknown total of
            // 0 also gives 2 MiB.
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        // Returns true if the download should stop.
        @Override
        public final boolean onProgress(long progressBytes)
        {
            if (!cancelled)
            {
                String fromUri = this.fromUri;
                long totalBytes = this.totalBytes;
                Intent intent = this.intent;

                Intent b = new Intent();
                b.setAction(BROADCAST_PROGRESS);
                b.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null)
                {
                    // Request extras go in first so the keys written after them replace any with
                    // the same name.
                    b.putExtras(intent.getExtras());
                }

                b.putExtra(EXTRA_FROM_URI, fromUri);
                b.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                b.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

                broadcastManager.sendBroadcast(b);
            }

            // Once cancelled, no more progress is broadcast and true is returned.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Gives back the destination on success, or when it exists and overwrite is false; gives null
     * on an IOException or a missing url or path; an unguessable file name throws instead.
     */
    private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
    {
        // NOTE: If successful, the method returns the file;
        //       otherwise, a null value is returned.

        File file = null;

        if (url != null && toPath != null)
        {
            File destination = new File(toPath);

            // For a directory path, a file name guessed from the URL is appended.
            if (destination.isDirectory())
            {
                String filename = URLUtil.guessFileName(url, null, null);
                if (filename == null)
                {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                destination = new File(destination, filename);
            }

            // An existing file is kept and returned without a download or a DOWNLOADING broadcast,
            // so onHandleIntent still reports it as downloaded.
            if (!overwrite && destination.exists())
            {
                return destination;
            }

            // Acquire a WifiLock for the duration of the download.

            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null)
            {
                // Not reference counted, so the single release in finally frees it; a failed
                // acquire is only logged and the download goes on.
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e)
                {
                    e.printStackTrace();
                }
            }

            try
            {
                String filename = destination.getAbsolutePath();

                // Broadcast.

                Intent b = new Intent();
                b.setAction(BROADCAST_DOWNLOADING);
                b.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null)
                {
                    b.putExtras(intent.getExtras());
                }

                b.putExtra(EXTRA_FROM_URI, url);
                b.putExtra(EXTRA_TO_PATH, filename);

                broadcastManager.sendBroadcast(b);

                // Stored in the field so onStartCommand and onDestroy can reach its cancelled
                // flag; it gets its own copy of the request intent.
                progressListener = new ProgressListener(url, new Intent(intent));

                HttpDownloader.download(url, destination, acceptHeader, unacceptableMimeTypes, progressListener);

                return destination;
            }
            catch (IOException e)
            {
                e.printStackTrace();

                // After the error broadcast the method falls through and returns null.
                sendErrorBroadcast(url, e.getMessage(), intent);
            }
            finally
            {
                // Runs on success and on failure, so the lock is not held past this call.
                if (wifiLock != null)
                {
                    if (wifiLock.isHeld())
                    {
                        wifiLock.release();
                    }
                }
            }
        }

        return file;
    }

    private void sendCancelledBroadcast(String fromUri, Intent intent)
    {
        Intent b = new Intent();
        b.setAction(BROADCAST_CANCELLED);
        b.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
        {
            b.putExtras(intent.getExtras());
        }

        b.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(b);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent intent)
    {
        Intent b = new Intent();
        b.setAction(BROADCAST_ERROR);
        b.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null)
        {
            b.putExtras(intent.getExtras());
        }

        b.putExtra(EXTRA_FROM_URI, fromUri);
        b.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(b);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must exist before any intent is handled, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Setting both flags lets a running transfer see the cancel on its next progress callback.
        cancelled = true;
        if (progressListener != null)
        {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Cancel requests are fully handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            return;
        }
        // Kept in volatile fields so cancel requests arriving in onStartCommand can be compared
        // with this download; overwrite defaults to true.
        url = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (url != null && toPath != null)
        {
            File file = downloadFile(url, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

            // Cancellation is checked before the file, so a cancelled request reports CANCELLED
            // rather than DOWNLOADED.
            if (cancelled)
            {
                sendCancelledBroadcast(url, intent);
            }
            else if (file != null)
            {
                String fromUri = url;
                String filename = file.getAbsolutePath();

                // Broadcast.

                Intent b = new Intent();
                b.setAction(BROADCAST_DOWNLOADED);
                b.addCategory(Intent.CATEGORY_DEFAULT);

                if (intent != null)
                {
                    b.putExtras(intent.getExtras());
                }

                b.putExtra(EXTRA_FROM_URI, fromUri);
                b.putExtra(EXTRA_TO_PATH, filename);

                broadcastManager.sendBroadcast(b);
            }
        }
        else
        {
            // Reached when url or path is missing; the url in the broadcast may be null.
            sendErrorBroadcast(url, getString(R.string.error_invalid_parameters), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (action != null)
            {
                if (action.equals(ACTION_CANCEL))
                {
                    String url = intent.getStringExtra(EXTRA_FROM_URI);
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // A cancel is stale only if both timestamps are set and the cancel is older:
                    // with a running 1000, a cancel stamped 900 is ignored, while 1000, 1500 or 0
                    // applies.
                    boolean timestampValid = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);

                    // A null url cancels whatever is running; an empty url never matches;
                    // otherwise it must equal the current url.
                    if (url == null || (url.length() > 0 && url.equals(this.url) && timestampValid))
                    {
                        cancelled = true;
                        if (progressListener != null)
                        {
                            progressListener.cancelled = true;
                        }
                        // Reports the running download's url, not the cancel intent's, which may
                        // be null.
                        sendCancelledBroadcast(this.url, intent);
                        stopSelf();
                    }
                }
            }
        }

        // Every intent, cancels included, goes to IntentService, which queues it for
        // onHandleIntent; that is why onHandleIntent skips ACTION_CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
