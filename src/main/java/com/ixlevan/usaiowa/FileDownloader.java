package com.ixlevan.usaiowa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for asynchronously downloading a file when
 * passed a url and a path. Note it's actually SYNCHRONOUS, but just callbacks
 * are asynchronous. This guarantees that it only attempts one task at a time.
 * It also broadcasts status to notify listeners of its progress.
 * File downloads are processed in a queue, so consecutively started downloads
 * will wait their turn.
 */
public class FileDownloader extends IntentService {

	ProgressNotifier progressNotifier;
	/**
	 * Handle to the broadcast-manager instance.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Flag indicating whether our downloader was cancelled or not
	 */
	private volatile boolean cancelled;
	/**
	 * The source-uri (fromUri)
	 */
	private volatile String sourceUri;
	/**
	 * A timestamp used to provide context for cancellation requests.
	 */
	private volatile long timestamp;
	
	/**
	 * Creates the service with a worker thread named "FileDownloader".
	 */
	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Downloads spec into toPath, or into a file named from the URL when toPath is a directory.
	 * Returns null for a null argument or after an I/O error, which has already been broadcast as
	 * ERROR.
	 */
	private File downloadFile(String spec, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
	{
		if (spec == null)
		{
			return null;
		}

		if (toPath == null)
		{
			return null;
		}

		File outputFile = new File(toPath);

		// If file is a directory, determine the filename automatically
		if (outputFile.isDirectory())
		{
			String fileName = URLUtil.guessFileName(spec, null, null);
			if (fileName == null)
			{
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			outputFile = new File(outputFile, fileName);
		}

		// Don't bother downloading if the file exists and we are NOT overwriting
		if (!overwrite && outputFile.exists())
		{
			// An existing file returns early without a DOWNLOADING broadcast; onHandleIntent still
			// reports it as DOWNLOADED.
			return outputFile;
		}

		// Keep the Wi-Fi radio awake while the download runs
		WifiManager.WifiLock wifi = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

		try {

			// Hold the Wi-Fi lock
			if (wifi != null) {
				// Not reference counted, so the single release in the finally block frees the lock
				// however many times it was acquired.
				wifi.setReferenceCounted(false);
				try {
					wifi.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			// Alright, get the file
			String outputPath = outputFile.getAbsolutePath();
			// Broadcast notification
			Intent localIntent = new Intent();
			localIntent.setAction("com.ixlevan.usaiowa.FileDownloader.broadcast.DOWNLOADING");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Copy over intent extras
			if (intent != null) {
				localIntent.putExtras(intent.getExtras());
			}
			localIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", spec);
			localIntent.putExtra("com.ixlevan.usaiowa.extra.TO_PATH", outputPath);
			broadcastManager.sendBroadcast(localIntent);

			// Download the file, passing our onProgress broadcaster along
			progressNotifier = new ProgressNotifier(spec, new Intent(intent));
			if (spec == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection connection = HttpTransfer.openConnection(spec, acceptHeader, null, 30000, 60000);
			if (connection != null) {
				// Refuse content types the caller does not accept
				if (unacceptableMimeTypes != null && HttpTransfer.isContentTypeIn(connection, unacceptableMimeTypes)) {
					// FileNotFoundException is an IOException, so this ends in the ERROR broadcast
					// below.
					connection.disconnect();
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				HttpTransfer.copyToFile(connection, outputFile, progressNotifier);
			}
			return outputFile;

		} catch (IOException e) {
			e.printStackTrace();
			sendError(spec, e.getMessage(), intent);
		} finally {

			if (wifi != null) {
				// isHeld guards the release because acquire may have thrown.
				if (wifi.isHeld()) wifi.release();
			}
		}

		return null;
	}

	private void sendCancelled(String spec, Intent intent) {
		// Broadcast notification
		Intent localIntent = new Intent();
		localIntent.setAction("com.ixlevan.usaiowa.FileDownloader.broadcast.CANCELLED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copy over intent extras
		if (intent != null) {
			localIntent.putExtras(intent.getExtras());
		}
		localIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", spec);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Broadcast error to listeners.
	 */
	private void sendError(String spec, String errorMessage, Intent intent) {
		// Broadcast notification
		Intent localIntent = new Intent();
		localIntent.setAction("com.ixlevan.usaiowa.FileDownloader.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copy over intent extras
		if (intent != null) {
			localIntent.putExtras(intent.getExtras());
		}
		localIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", spec);
		localIntent.putExtra("com.ixlevan.usaiowa.extra.ERROR_MESSAGE", errorMessage);
		broadcastManager.sendBroadcast(localIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Obtain instance of broadcast manager
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flag the running transfer too, so its next progress callback reports cancellation.
		this.cancelled = true;
		if (this.progressNotifier != null) {
			this.progressNotifier.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		// A CANCEL was handled in onStartCommand; super.onStartCommand queues it here too, where it is no download.
		if ("com.ixlevan.usaiowa.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			return;
		}

		// Kept in fields so onStartCommand, on another thread, can match cancel requests against
		// the running download.
		this.sourceUri = intent.getStringExtra("com.ixlevan.usaiowa.extra.FROM_URI");
		this.timestamp = intent.getLongExtra("com.ixlevan.usaiowa.extra.TIMESTAMP", 0);
		final String toPath = intent.getStringExtra("com.ixlevan.usaiowa.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.ixlevan.usaiowa.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlevan.usaiowa.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwriting is the default when the extra is absent.
		final boolean overwrite = intent.getBooleanExtra("com.ixlevan.usaiowa.extra.OVERWRITE", true);

		if ((sourceUri == null) || (toPath == null)) {
			// Abort!
			sendError(sourceUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File outputFile = downloadFile(sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

		// Checked after the download returns, so a cancelled job never sends DOWNLOADED, even when
		// a file came back.
		if (cancelled) {
			this.sendCancelled(sourceUri, intent);
			return;
		}

		// Download completed
		if (outputFile != null) {

			// Broadcast notification
			Intent localIntent = new Intent();
			localIntent.setAction("com.ixlevan.usaiowa.FileDownloader.broadcast.DOWNLOADED");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Copy over intent extras
			if (intent != null) {
				localIntent.putExtras(intent.getExtras());
			}
			localIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", sourceUri);
			localIntent.putExtra("com.ixlevan.usaiowa.extra.TO_PATH", outputFile.getAbsolutePath());
			broadcastManager.sendBroadcast(localIntent);

		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancels are handled here rather than in the queue, since onHandleIntent would only see
		// them after the current download finished.
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && action.equals("com.ixlevan.usaiowa.FileDownloader.action.CANCEL")) {
				String spec = intent.getStringExtra("com.ixlevan.usaiowa.extra.FROM_URI");
				long timestamp = intent.getLongExtra("com.ixlevan.usaiowa.extra.TIMESTAMP", 0);
				// A zero timestamp on either side always matches; otherwise a cancel older than
				// the running job is ignored. With a job at 500, a cancel at 400 is dropped and
				// one at 500 or later is honoured.
				boolean tsOK = (timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp);
				// A null FROM_URI cancels the current download; an empty one never matches.
				if (spec == null || (spec.length() > 0 && spec.equals(this.sourceUri) && tsOK)) {
					this.cancelled = true;
					if (this.progressNotifier != null) {
						this.progressNotifier.cancelled = true;
					}
					this.sendCancelled(this.sourceUri, intent);
					stopSelf();
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	final class ProgressNotifier implements HttpTransfer.TransferListener {

		volatile boolean cancelled;
		private String fromUri;
		private Intent originalIntent;
		private long totalBytes;

		ProgressNotifier(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public int getChunkSize() {
			int chunkSize = 1024 * 1024 * 2; // 2 MB
			// At least 2 MB and at least 5% of the total: a 100 MB file gives 5 MB chunks, a 10 MB
			// file 2 MB. Before the total is set it is 0, giving 2 MB.
			chunkSize = Math.max((int) (this.totalBytes * 0.05), chunkSize); // at least 5%
			return chunkSize;
		}

		@Override
		public boolean onProgress(long downloadedBytes) {

			// Unless the user has requested cancellation...
			if (!this.cancelled) {
				// ...broadcast progress update
				Intent localIntent = new Intent();
				localIntent.setAction("com.ixlevan.usaiowa.FileDownloader.broadcast.PROGRESS");
				localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Copy over intent extras
				if (this.originalIntent != null) {
					localIntent.putExtras(this.originalIntent.getExtras());
				}
				localIntent.putExtra("com.ixlevan.usaiowa.extra.FROM_URI", this.fromUri);
				localIntent.putExtra("com.ixlevan.usaiowa.extra.PROGRESS_BYTES", downloadedBytes);
				localIntent.putExtra("com.ixlevan.usaiowa.extra.TOTAL_BYTES", this.totalBytes);

				broadcastManager.sendBroadcast(localIntent);
			}
			// The flag goes back to the transfer; nothing is broadcast once cancelled.
			return this.cancelled;
		}

		@Override
		public void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
