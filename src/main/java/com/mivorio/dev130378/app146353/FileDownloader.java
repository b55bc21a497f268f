/*
 * An IntentService that downloads each queued request's URI to a local file on its worker thread
 * and reports start, progress, completion, errors and cancellation as in-process broadcasts. These
 * broadcasts carry the request's extras. onHandleIntent reads the request, records its URI and
 * timestamp in volatile fields, and calls download. download holds a Wi-Fi lock while
 * FileTransfer.downloadFile runs with a DownloadListener2 that sends progress. onStartCommand runs
 * on the main thread and handles ACTION_CANCEL while a download may still be blocking. It sets
 * cancelled and the listener's aborted flag, which onProgress returns to FileTransfer.
 */
package com.mivorio.dev130378.app146353;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    
    /**
     * This is replaced for each download and stays null until the first one starts. It is read
     * from the main thread by cancel handling and onDestroy.
     */
    DownloadListener2 listener;

    LocalBroadcastManager broadcastManager;

    /**
     * These fields identify the request being handled, so a cancel request can be matched against
     * it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * This is reset before each download and checked after it returns. It is set from the main
     * thread on cancel or destroy.
     */
    private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * ACTION_CANCEL is an incoming action; the other ACTION_ values are broadcast actions.
	 * Broadcasts copy the request's extras, so receivers can match them to their request.
	 */
	public static final String
        ACTION_CANCEL = "com.mivorio.dev130378.app146353.FileDownloader.action.CANCEL",
		EXTRA_FROM_URI = "com.mivorio.dev130378.app146353.extra.FROM_URI",
		EXTRA_TO_PATH = "com.mivorio.dev130378.app146353.extra.TO_PATH",
        EXTRA_ACCEPT_HEADER = "com.mivorio.dev130378.app146353.extra.ACCEPT_HEADER",
        EXTRA_MIME_TYPES = "com.mivorio.dev130378.app146353.extra.UNACCEPTABLE_MIME_TYPES",
        EXTRA_PROGRESS_BYTES = "com.mivorio.dev130378.app146353.extra.PROGRESS_BYTES",
        EXTRA_TOTAL_BYTES = "com.mivorio.dev130378.app146353.extra.TOTAL_BYTES",
		EXTRA_OVERWRITE = "com.mivorio.dev130378.app146353.extra.OVERWRITE",
		EXTRA_ERROR_MESSAGE = "com.mivorio.dev130378.app146353.extra.ERROR_MESSAGE",
		EXTRA_TIMESTAMP = "com.mivorio.dev130378.app146353.extra.TIMESTAMP",
		ACTION_DOWNLOADED = "com.mivorio.dev130378.app146353.FileDownloader.broadcast.DOWNLOADED",
		ACTION_DOWNLOADING = "com.mivorio.dev130378.app146353.FileDownloader.broadcast.DOWNLOADING",
		ACTION_ERROR = "com.mivorio.dev130378.app146353.FileDownloader.broadcast.ERROR",
        ACTION_PROGRESS = "com.mivorio.dev130378.app146353.FileDownloader.broadcast.PROGRESS",
		ACTION_CANCELLED = "com.mivorio.dev130378.app146353.FileDownloader.broadcast.CANCELLED";
	
	/**
	 * This callback is created per download. It keeps a copy of the request intent for progress
	 * broadcasts.
	 */
	private final class DownloadListener2
    implements FileTransfer.TransferListener {

        private long totalBytes;
        private String fromUri;
        private Intent sourceIntent;

        boolean aborted;

        DownloadListener2(String fromUri, Intent intent) {

            super();

            this.fromUri = fromUri;
            this.sourceIntent = intent;
        }

        @Override
        public final int bufferSize() {
            // The buffer is 5% of the total size but at least 2,097,152 bytes. For example,
            // 100,000,000 total gives 5,000,000, while 10,000,000 gives 500,000, so 2,097,152 is
            // used. Before setTotalBytes is called, totalBytes is 0.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once aborted, progress stops being broadcast, and returning true tells FileTransfer
            // that the download was cancelled.
            if (!aborted)
                broadcastProgress(fromUri, progressBytes, totalBytes, sourceIntent);
            return aborted;
        }

        @Override
        public final void setTotalBytes(long totalbytes) {
            totalBytes = totalbytes;
        }
    }

	// Blocking method that downloads the file.

	private File download(String fromUri, String toPath,
			   String acceptHeader, Collection<String> unacceptableMimeTypes, 
			   boolean overwrite, Intent intent)
	{
        // The method returns the target file, or the existing file when overwrite is off, or null
        // after an IOException. Other exceptions propagate to the caller.
        if (fromUri == null || toPath == null)
            return null;

        File
            toFile = new File(toPath);
        // A directory target gets a file name guessed from the URI alone, with no content
        // disposition or MIME type.
        if (toFile.isDirectory()) {
            String
                fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName != null)
                toFile = new File(toFile, fileName);
            else {
                // This exception is not caught here, so no error broadcast is sent for it.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }

        // If file exists and overwrite flag not set, return the file
		if (!overwrite && toFile.exists())
			return toFile;

        // A full-mode Wi-Fi lock keeps Wi-Fi active for the length of the transfer.
        WifiManager
            wm = (WifiManager)getApplicationContext().
                getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        
		try {
	        if (wifiLock != null) {
                // Because the lock is not reference counted, one release frees it however often it
                // was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    // A failed acquire is only logged, and the download continues without the
                    // lock.
                    uoe.printStackTrace();
                }
	        }

			String toPath2 = toFile.getAbsolutePath();

			// Notify any parties waiting for download start
            broadcastDownloading(fromUri, toPath2, intent);

            // A new listener per download lets cancellation reach only the current transfer.
            listener = new DownloadListener2(fromUri, new Intent(intent));

			// This call blocks until the transfer ends. Any exception other than IOException still
			// passes through the finally block.
			FileTransfer.downloadFile(fromUri, toFile, acceptHeader, unacceptableMimeTypes, listener);
				
        } catch (IOException ioe) {

			ioe.printStackTrace();
			
			// A null return tells onHandleIntent that the error was already broadcast, so no
			// DOWNLOADED broadcast follows.
			toFile = null;
			
			broadcastError(fromUri, ioe.getMessage(), intent);

		} finally {

	        // The isHeld check covers the case where acquire failed or was skipped.
	        if (wifiLock != null && wifiLock.isHeld())
	            wifiLock.release();
		}
        
		return toFile;
	}
	
	// SendBroadcast-methods
	
	private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent
            broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The request extras are copied first, so the EXTRA_FROM_URI put afterwards replaces any
		// value of the same key.
		if (sourceIntent != null && sourceIntent.getExtras() != null)
			broadcastIntent.putExtras(sourceIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent sourceIntent) {
        Intent
            broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
        	broadcastIntent.putExtras(sourceIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent
            broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null && sourceIntent.getExtras() != null)
        	broadcastIntent.putExtras(sourceIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent sourceIntent) {
        Intent
                broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            broadcastIntent.putExtras(sourceIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

	private void broadcastDownloaded(String fromUri, String toPath, Intent sourceIntent) {
        Intent
            broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
        	broadcastIntent.putExtras(sourceIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
	}

    @Override
    public void onCreate() {

        super.onCreate();

        // Every broadcast method uses this, and onCreate runs before onStartCommand and
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {

		cancelled = true;
        
        // Setting aborted makes the next onProgress call skip broadcasting and return true.
        if (listener != null)
            listener.aborted = true;

        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

        // This runs on the main thread while onHandleIntent may be blocked in download, so a
        // cancel request takes effect here instead of waiting in the queue.
        if (intent != null) {

            String 
                action = intent.getAction();

	        if (action != null) {

		        if (action.equals(ACTION_CANCEL)) {

                    String
                        otherFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long
                        otherTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    // The cancel applies when either timestamp is missing (0) or the cancel is not
                    // older than the current request. With a current timestamp of 1000, a cancel
                    // at 900 is ignored, while one at 1000 applies.
                    boolean
						processAction = otherTimestamp == 0 || timestamp == 0 || otherTimestamp >= timestamp;
       
                    // A cancel without EXTRA_FROM_URI applies unconditionally. One with a URI must
                    // be non-empty, equal the current URI and pass the timestamp check.
                    if ((otherFromUri == null) ||
                        (otherFromUri.length() > 0 && otherFromUri.equals(fromUri) && processAction)) {

                        cancelled = true;
                        
                        if (listener != null)
                            listener.aborted = true;

				        broadcastCancelled(fromUri, intent);
				        
                        // stopSelf leads to onDestroy, which sets the abort flags again.
                        stopSelf();
		            }
		        }
	        }
        }

		// Every intent, including cancel intents, is passed to IntentService, which queues it for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

        // These fields are set before the download starts, so cancel requests that arrive during
        // it can match this request.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

	    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_MIME_TYPES);
	        
	    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
			
	    if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
	    }
	        
        // Resetting here keeps an earlier cancel from affecting this download.
        cancelled = false;
	    File
            toFile = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
	        
        // Cancellation is checked before the result, so a cancelled download never broadcasts
        // DOWNLOADED.
        if (cancelled) {

            broadcastCancelled(fromUri, intent);
            return;
        }
        
	    // A null result means an error was already broadcast.
	    if (toFile != null) {
		        
	        broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
        }
    }
}
