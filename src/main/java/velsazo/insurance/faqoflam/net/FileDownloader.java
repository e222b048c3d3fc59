/*
 * Downloads one URL per queued intent to a file and reports each stage through local broadcasts
 * that carry the caller's original extras. onStartCommand runs first, on the main thread, and
 * handles cancel intents. It matches their URL and timestamp against the volatile fromUri and
 * timestamp fields, then sets the cancelled flags. onHandleIntent later runs each intent on the
 * worker thread, sets those fields and calls downloadFile. downloadFile holds a Wi-Fi lock,
 * broadcasts DOWNLOADING and hands the transfer to FileFetcher with a ProgressReporter, whose flag
 * lets a cancel stop the fetch. Afterwards onHandleIntent sends CANCELLED or DOWNLOADED, or
 * nothing when downloadFile already sent ERROR.
 */
package velsazo.insurance.faqoflam.net;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/*
 * This runs on a separate thread than the UI thread so we don't block the UI for long downloads.
 */
public class FileDownloader extends IntentService {

    /**
     * Start-intent action; onStartCommand compares its EXTRA_FROM_URI and EXTRA_TIMESTAMP with the
     * download in progress.
     */
    public static final String ACTION_CANCEL = "velsazo.insurance.faqoflam.net.FileDownloader.action.CANCEL";
    /**
     * Every broadcast has category DEFAULT and starts from a copy of the request's extras, with
     * EXTRA_FROM_URI written over them.
     */
    public static final String BROADCAST_CANCELLED = "velsazo.insurance.faqoflam.net.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED = "velsazo.insurance.faqoflam.net.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING = "velsazo.insurance.faqoflam.net.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR = "velsazo.insurance.faqoflam.net.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS = "velsazo.insurance.faqoflam.net.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_ACCEPT_HEADER = "velsazo.insurance.faqoflam.net.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE = "velsazo.insurance.faqoflam.net.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI = "velsazo.insurance.faqoflam.net.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE = "velsazo.insurance.faqoflam.net.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "velsazo.insurance.faqoflam.net.extra.PROGRESS_BYTES";
    /**
     * A missing or 0 value on either side turns the timestamp check off.
     */
    public static final String EXTRA_TIMESTAMP = "velsazo.insurance.faqoflam.net.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "velsazo.insurance.faqoflam.net.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES = "velsazo.insurance.faqoflam.net.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "velsazo.insurance.faqoflam.net.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Written on the worker thread by onHandleIntent and read on the main thread by
     * onStartCommand, hence volatile.
     */
    volatile private String fromUri;
    volatile private long timestamp;
    volatile private boolean cancelled;
    /**
     * Set in onCreate; every broadcast goes through it, so nothing may send before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced per download; onStartCommand and onDestroy set its flag to stop a transfer in
     * progress.
     */
    ProgressReporter reporter;

    public FileDownloader() {
        super ("FileDownloader");
    }

    /*
     * If reporter.cancelled is set to true, then the download should abort. Do NOT broadcast that
     * it was cancelled in this method.
     *
     * Returns the downloaded file, the existing file when overwriting is off, or null on invalid
     * arguments or a download error.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        // Returns null without broadcasting; onHandleIntent has already sent ERROR for this case.
        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        // A directory target gets a file name guessed from the url inside it. The
        // IllegalArgumentException is not an IOException, so it escapes the catch below and leaves
        // onHandleIntent.
        if (file.isDirectory()) {
            // For example, a url ending in /report.pdf yields report.pdf, placed inside the given
            // directory.
            String fileName = URLUtil.guessFileName(fromUri, null, null);

            if (fileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File (file, fileName);
        }

        // With overwrite off, an existing file counts as done: no DOWNLOADING is sent, yet
        // onHandleIntent still sends DOWNLOADED.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager manager = (WifiManager) getApplicationContext().getSystemService (WIFI_SERVICE);
        // Keeps Wi-Fi on during the transfer; without reference counting, the single release below
        // frees it.
        android.net.wifi.WifiManager.WifiLock wifiLock = manager.createWifiLock (android.net.wifi.WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

        try {
            if (wifiLock != null) {
                wifiLock.setReferenceCounted (false);
                // A failed acquire is only printed, and the download goes on without the lock.
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String toFileName = file.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADING);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The original extras go in first so the URI and path written after them win;
            // EXTRA_TO_PATH becomes the resolved absolute file.
            if (originalIntent != null)
                broadcastIntent.putExtras(originalIntent.getExtras());

            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, toFileName);
            broadcastManager.sendBroadcast(broadcastIntent);

            // A fresh reporter per download captures this URI and a copy of the intent, so its
            // progress broadcasts stay tied to this request.
            reporter = new ProgressReporter(fromUri, new Intent(originalIntent));
            // Blocks the worker thread; FileFetcher asks the reporter for buffer size and total
            // bytes and reports progress to it.
            FileFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, reporter);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), originalIntent);
            return null;
        } finally {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        // Returned even after a cancel; onHandleIntent checks the flag before treating it as
        // downloaded.
        return file;
    }

    /**
     * Called both by onStartCommand on a matching cancel and by onHandleIntent once downloadFile
     * returns, so one download may produce two CANCELLED broadcasts.
     */
    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String error, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // The message is null when the IOException carries none.
        intent.putExtra(EXTRA_ERROR_MESSAGE, error);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts reach only receivers registered inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops a running fetch at its next progress report.
        cancelled = true;
        if (reporter != null)
            reporter.cancelled = true;
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one queued intent at a time, in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled by onStartCommand and has nothing to download.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;

        // Stored before validation so a cancel arriving from now on is compared with this request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile (fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // The cancel check wins over a non-null file, so a cancelled download never reports
        // DOWNLOADED.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // A null file means ERROR was already broadcast.
        if (file != null) {
            String toFileName = file.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_DOWNLOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null)
                broadcastIntent.putExtras(intent.getExtras());

            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_TO_PATH, toFileName);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Runs on the main thread, so a cancel takes effect while the worker is still fetching.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (action != null && action.equals (ACTION_CANCEL)) {
                String checkFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long checkTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
                // For example, with a running timestamp of 1000, a cancel stamped 900 is ignored,
                // while 1000 or 1200 matches.
                boolean validTimestamp = checkTimestamp == 0L || timestamp == 0L || checkTimestamp >= timestamp;

                // A null URI cancels whatever runs; an empty one never matches; otherwise it must
                // equal the current fromUri.
                if ((checkFromUri == null) || (checkFromUri.length() > 0 && checkFromUri.equals(fromUri) && validTimestamp)) {
                    cancelled = true;
                    if (reporter != null)
                        reporter.cancelled = true;
                    // CANCELLED reports the current fromUri, not the one in the cancel intent.
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }

        // Every intent, cancel ones included, is passed on and queued for onHandleIntent, which
        // skips the cancels.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives FileFetcher's callbacks on the worker thread while its flag is set from the main
     * thread.
     */
    private final class ProgressReporter implements FileFetcher.ProgressListener {

        private String fromUri;
        volatile boolean cancelled;
        private Intent originalIntent;
        private long totalBytes;

        ProgressReporter (String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * For example, a 100,000,000-byte total gives 5,000,000, while 10,000,000 bytes or an
         * unknown total of 0 gives the 2 MiB floor.
         */
        @Override
        public final int getBufferSize() {
            // Returns a recommended buffer size for reading the file so we can optimize for the file size.
            return Math.max ((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Broadcasts the progress unless cancelled. To abort, return true.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());

                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // Once cancelled, progress broadcasts stop and every call asks FileFetcher to abort.
            return cancelled;
        }

        /**
         * Until this is called, totalBytes stays 0 in progress broadcasts.
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            // Receives the total size of the download.
            this.totalBytes = totalBytes;
        }
    }
}
