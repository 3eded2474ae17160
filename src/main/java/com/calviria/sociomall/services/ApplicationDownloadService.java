/*
 * Runs one background worker that downloads queued apps into app-private storage and e-books into
 * a folder on external storage, resuming partial files with HTTP Range requests. add records each
 * item's details under a queue key, posts a status-bar notification and starts the worker if none
 * is alive. The worker reads the head of the queue, writes to a .part file, renames it when
 * complete and then removes the entry. The queue and the details map are shared by callers and the
 * worker and are touched only under the queue's lock. Progress, errors and completion go out as
 * broadcasts carrying the item ID, and a failed item rotates to the back of the queue until its
 * fifth failure.
 */
package com.calviria.sociomall.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.calviria.sociomall.R;
import com.calviria.sociomall.utils.data.DownloadPrefUtil;
import com.calviria.sociomall.utils.login.AuthenticationController;
import com.calviria.sociomall.utils.system.Log;
import com.nullwire.trace.ExceptionHandler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Service that downloads free or paid android applications into the internal storage, and e-books
 * into the external storage. Downloads are queued and processed one by one by a background thread.
 * The download progress is shown in the notification bar. Once a download is done, the notification
 * is updated, and clicking it opens the downloaded file.
 */
public abstract class ApplicationDownloadService extends Service {

	/**
	 * Selects the file name, storage location, request URL and viewer MIME type used for an item.
	 */
	public enum DownloadingItem {APP, EBOOK}

	/**
	 * Extra key under which the item ID travels in the notification's view intent.
	 */
	public static final String APP_ID_EXTRA = "com.calviria.sociomall.APPLICATION_ID";
	/**
	 * Broadcasts carry a long "appId" extra; progress also adds "level" (0 to 99), and ended adds
	 * "installUri" and "item" only on success.
	 */
	public static final String ACTION_DOWNLOAD_PROGRESS = "com.calviria.sociomall.DOWNLOAD_PROGRESS";
	public static final String ACTION_DOWNLOAD_ERROR = "com.calviria.sociomall.DOWNLOAD_ERROR";
	public static final String ACTION_DOWNLOAD_ENDED = "com.calviria.sociomall.DOWNLOAD_ENDED";

	public static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
	public static final String EPUB_MIME_TYPE = "application/epub+zip";
	/**
	 * Relative to the external storage root; finished e-books are moved into this folder.
	 */
	public static final String PATH = "/Soc.io Mall/Downloads/Books/";

	private static final String START_VIEW_APP_ACTION = "com.calviria.sociomall.client.ui.START_VIEW_APP";

	/**
	 * Cleared in onStart and read through hasError().
	 */
	public static Boolean hasError = false;

	/**
	 * APK files (complete or partial) in the internal storage older than this are deleted
	 * before each download.
	 */
	private static final long MAX_AGE = 3600000L; // 1 hour
	/**
	 * Static, so the sweep of old APK files is serialized even across service instances.
	 */
	private static final Object SWEEP_LOCK = new Object();

	/**
	 * Keys in processing order: the version ID for paid items and the app ID otherwise; the head
	 * is the item in progress and stays in the list until it succeeds or fails for good.
	 */
	private final List<Long> downloadQueue = new ArrayList<Long>();
	/**
	 * Details for each key in downloadQueue; entries are added and removed together with their
	 * queue key.
	 */
	private final Map<Long, DownloadDetails> queueDetails = new HashMap<Long, DownloadDetails>();

	private transient NotificationManager notificationManager;
	/**
	 * Marks which item IDs are downloading; set in notifyStarted and cleared in removeEntry.
	 */
	private DownloadPrefUtil downloadingApps;
	/**
	 * The current item's partial and final files and the open stream on the partial, used by the
	 * worker thread and replaced on each attempt.
	 */
	private File partFile = null;
	private File outputFile = null;
	private FileOutputStream fos = null;
	/**
	 * Worker thread; null or dead means add must start a new one.
	 */
	private Thread downloader;

	public static boolean hasError() {
		return hasError;
	}

    @Override
	public void onCreate() {
    	// Sends uncaught exception traces to a URL built from the two string resources.
    	ExceptionHandler.register(this, getString(R.string.socio_mall_andappstore_url) + getString(R.string.socio_mall_exception_handler));
    	notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    	downloadingApps = new DownloadPrefUtil(this);
        Log.i("SMP-AppStoreClient_debug", "Downloader Service Created");
    }

    @Override
	public void onStart(Intent intent, int startId) {

    	Log.i("SMP-AppStoreClient_debug", "Download manager started");

    	// Clears the error flag on each start request.
    	hasError = false;
    	
    }
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
	    Log.i("SMP-AppStoreClient_debug", "Download manager started");
	    // START_STICKY asks the system to recreate the service if it is killed.
	    return START_STICKY;
	}


    @Override
	public void onDestroy() {
        Log.i("SMP-AppStoreClient_debug", "Downloader Service Destroyed.");
    }

    /** Add the specified android app, free or paid, or e-book to the download queue.
     * @param appId the numeric ID of the item we want to download
     * @param versionId the version ID, used as the queue key for paid items
     * @param appName the name of the item we are downloading, for display purposes
     * @param isPaid true if the item is paid
     * @param item the kind of item we are going to download, an app or an e-book
     */
	public void add(final long appId, final long versionId, final String appName,
			 final boolean isPaid, final DownloadingItem item) {

		// One lock covers the duplicate check, the enqueue and the worker check, so the worker
		// cannot exit between the enqueue and the liveness check and leave the item unprocessed.
		synchronized (downloadQueue) {
			Log.e("SMP-AppStoreClient_debug", "Downloading app: " + appName + " ID: " + appId + " versionID: " + versionId + " paid: " + isPaid + " item: " + item);
			// A request for a key that is already queued or in progress is ignored; a second add
			// for free app 42 returns here.
			if (downloadQueue.contains(isPaid ? versionId : appId)) {
				return;
			}
			final DownloadDetails details;
			if (isPaid) {
				// For paid items
				details = new DownloadDetails(versionId, appName, isPaid, item);
				downloadQueue.add(versionId);
				queueDetails.put(versionId, details);
			} else {
				details = new DownloadDetails(appId, appName, isPaid, item);
				downloadQueue.add(appId);
				queueDetails.put(appId, details);
			}
			notifyStarted(details);

			if (downloader == null || !downloader.isAlive()) {
				downloader = new Thread(new MyDownloader());
				downloader.start();
			}
		}
	}

	private void notifyStarted(final DownloadDetails details) {
		// The item ID cast to int is both the notification ID and the PendingIntent request code,
		// so the later progress, error and ready notifications replace this one.
		final Notification notification = new Notification(android.R.drawable.stat_sys_download, getText(R.string.downloading), System.currentTimeMillis());
		final Intent viewAppIntent = new Intent(START_VIEW_APP_ACTION);
		viewAppIntent.putExtra(APP_ID_EXTRA, details.appId);
		final PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) details.appId, viewAppIntent, 0);
		notification.setLatestEventInfo(this, details.appName, getText(R.string.downloading), pendingIntent); 

		notificationManager.notify((int)details.appId, notification);
		// straight away updated the preference that I'm downloading this app
		downloadingApps.setDownloadingApp(String.valueOf(details.appId), 1);
	}

	////////////////////////////////////// helper classes  
	private static final class DownloadDetails {
		final long appId;
		final String appName;
		long downloadPercent = 0;
		int errorCount = 0;
		final boolean paid;
		DownloadingItem item;

		DownloadDetails(final long appId, final String appName, final boolean paid, DownloadingItem downloadingItem) {
			this.appId = appId;
			this.appName = appName;
			this.paid = paid;
			this.item = downloadingItem;
		}
	}

	/*
	 * Processes the download queue one item at a time until it is empty.
	 */
	private class MyDownloader extends Thread {
		/**
		 * Reused on every read; each pass of the copy loop moves up to 4096 bytes.
		 */
		private final transient byte buffer[] = new byte[4096];

		MyDownloader() {
			super("Downloader #" + System.currentTimeMillis());
		}

		@Override
		public void run() {
			// lets loop through all them

			while (true) {
				// process whatever queue might have; the worker is dropped under the queue's lock
				// when it is empty, so that add starts a new one for an item added after that
				final Long reference;
				final DownloadDetails details;
				synchronized (downloadQueue) {
					if (downloadQueue.isEmpty()) {
						downloader = null;
						break;
					}
					// The head is only read here, not removed; removeEntry or increaseErrorCount
					// later removes or rotates it.
					reference = downloadQueue.get(0);
					details = queueDetails.get(reference);
				}
				Log.e("SMP-AppStoreClient_debug", "Downloading CURRENTLY app: " + details.appName + " ID: " + details.appId + " item: " + details.item);
				final Intent viewAppIntent = new Intent(START_VIEW_APP_ACTION);
				viewAppIntent.putExtra(APP_ID_EXTRA, details.appId);
				// Built per attempt and reused by updatePercentage and notifyDownloadError, so
				// progress and errors replace the same notification.
				final PendingIntent pendingIntent = PendingIntent.getActivity(ApplicationDownloadService.this, (int) details.appId, viewAppIntent, 0);
				final Notification notification = new Notification(android.R.drawable.stat_sys_download, getText(R.string.downloading), System.currentTimeMillis());

				try {
					// a failed attempt leaves its stream open
					if (fos != null) {
						fos.close();
					}
					StringBuilder nameBuilder = new StringBuilder();
					switch (details.item){
						case APP:
							// App 42 gives 42.apk as the final name and 42.apk.part as the
							// partial, both in the app's files directory.
							nameBuilder.append(details.appId);
							nameBuilder.append(".apk");
							outputFile = getFileStreamPath(nameBuilder.toString());

							nameBuilder.append(".part");
							partFile = getFileStreamPath(nameBuilder.toString());
							// Append mode continues an existing partial, whose length becomes the
							// resume offset below.
							fos = openFileOutput(nameBuilder.toString(), Context.MODE_APPEND | Context.MODE_WORLD_READABLE);
							break;
						case EBOOK:
							// Slashes and backslashes become '-', quotes become spaces and colons
							// are dropped, so "A/B: C" gives "A-B C.epub".
							nameBuilder.append(details.appName.replace("/", "-").replace("\"", " ").replace("\\", "-").replace(":", ""));
							nameBuilder.append(".epub");
							outputFile = new File(Environment.getExternalStorageDirectory().toString(), PATH);
							if(!outputFile.exists()){
								boolean isDirCreate = outputFile.mkdirs();
								Log.e("SMP-AppStoreClient_debug", "Directory path: " + isDirCreate);
							}
							outputFile = new File(outputFile, nameBuilder.toString());

							nameBuilder.append(".part");
							// The e-book partial sits at the external storage root, and the rename
							// after a full download moves it into PATH.
							partFile = new File(Environment.getExternalStorageDirectory().toString(), nameBuilder.toString());
							// Opened without append, so an existing e-book partial is truncated
							// and its length, and with it total, is 0.
							fos = new FileOutputStream(partFile);
							break;

					}

					// Deletes .apk and .apk.part files in the files directory last modified more
					// than MAX_AGE ago; at time T the cutoff is T minus 3,600,000 ms, and this can
					// include the partial just opened above.
					synchronized (SWEEP_LOCK) {
						final File dir = getFilesDir();
						if (dir != null && dir.isDirectory()) {
							final File[] survivors = dir.listFiles(new SweeperFilter());
							if (survivors != null && survivors.length > 0) {
								final long slaughterHour = System.currentTimeMillis() - MAX_AGE;
								for (final File survivor : survivors) {
									if (survivor.lastModified() < slaughterHour) {
										survivor.delete();
									}
								}
							}
						}
					}

					long total = 0;
					// Has this partial already been downloaded?
					if (partFile.exists()) {
						// The partial's size is the resume offset: 1000 bytes on disk gives the
						// header "bytes=1000-".
						total = partFile.length();
					} else {
						// the sweep above deleted a stale partial after it was opened: write a new one
						fos.close();
						fos = openFileOutput(partFile.getName(), Context.MODE_APPEND | Context.MODE_WORLD_READABLE);
					}

					// A new client per attempt; the same client also serves the retry below.
					final HttpClient client = new DefaultHttpClient();
					HttpUriRequest request = getDownloadRequest(details.appId, details.paid, details.item);
					if (total > 0) {
						// Set up the resume header
						request.setHeader("Range", "bytes=" + total + "-");
					}

					// Make the request
					HttpResponse response = client.execute(request);
					// If we were resuming the download, here the response status code would be
					// 206 (Partial Content) instead of 200. If it isn't, we need to start over with a full download.
					if (total > 0 && response.getStatusLine().getStatusCode() != 206) {
						// Start over with a new request.
						partFile.delete();
						// Reopening after the delete starts a fresh empty partial for the full
						// download.
						fos.close();
						fos = openFileOutput(partFile.getName(), Context.MODE_APPEND | Context.MODE_WORLD_READABLE);
						// Drains the rejected response so the client can send the retry.
						response.getEntity().consumeContent();
						total = 0;
						request = getDownloadRequest(details.appId, details.paid, details.item);

						// Make it again
						response = client.execute(request);
						// On a non-200 reply the item is rotated or dropped through
						// increaseErrorCount, and the loop moves on with the partial left as it
						// is.
						if (response.getStatusLine().getStatusCode() != 200) {
							Log.e("SMP-AppStoreClient_debug", "Return code error : " + response.getStatusLine());
							// mark this error and jump to next one
							increaseErrorCount(details, notification, pendingIntent);
							notifyError();
							continue;
						}
					} else {
						// either this is not a resume, or there is a good response
						if (response.getStatusLine().getStatusCode() != 200) {
							Log.e("SMP-AppStoreClient_debug", "Return code error : " + response.getStatusLine());
							// mark this error and jump to next one
							increaseErrorCount(details, notification, pendingIntent);
							notifyError();
							continue;
						}
					}

					final HttpEntity entity = response.getEntity();
					// With no body the error is counted, but no ACTION_DOWNLOAD_ERROR broadcast is
					// sent.
					if (entity == null) {
						Log.e("SMP-AppStoreClient_debug", "No entity");
						// mark this error and jump to next one
						increaseErrorCount(details, notification, pendingIntent);
						continue;
					}

					// May be -1 when the length is unknown; updatePercentage then shows text
					// without a percentage.
					final long size = entity.getContentLength();
					final BufferedInputStream is = new BufferedInputStream(entity.getContent());

					int read;
					try {
						// Each chunk is appended, added to total and reported in a broadcast with
						// the last stored percentage.
						while ((read = is.read(buffer, 0, buffer.length)) > 0) {
							fos.write(buffer, 0, read);
							total += read;
							updatePercentage(details, total, size, notification, pendingIntent);
							// send a broadcast to update the control progress bar
							final Intent progress = new Intent(ACTION_DOWNLOAD_PROGRESS);
							progress.putExtra("level", details.downloadPercent);
							progress.putExtra("appId", details.appId);
							sendBroadcast(progress);
						}
					} finally {
						// Runs on both success and failure, so the partial is flushed and closed
						// before any rename.
						is.close();
						fos.flush();
						fos.close();
					}

					entity.consumeContent();

					// we are ready, rename the extension and notify the user
					partFile.renameTo(outputFile);
					notifyReady(details, outputFile);
					// remove the entry from the queue once notified
					removeEntry(details, outputFile);

				} catch (final Exception e) {
					// Any exception, network or file I/O alike, counts as one failed attempt.
					Log.e("SMP-AppStoreError", "Download Error", e);
					// mark this error and jump to next one
					increaseErrorCount(details, notification, pendingIntent);
				}
			}
		}
		/**
		 * The broadcast has no extras, so receivers cannot tell which item failed.
		 */
		private void notifyError() {
			final Intent progress = new Intent(ACTION_DOWNLOAD_ERROR);
			ApplicationDownloadService.this.sendBroadcast(progress);				
		}

		/**
		 * Builds "<app name>/<versionName> (Linux; U; Android <release>; <language>-<country>;
		 * <product>)", with "Unknown" in place of the version when package info is missing.
		 */
		private String getUserAgent(){
			final StringBuffer ua = new StringBuffer();
			String releaseVersion;
			ua.append(getString(R.string.httpclient_app_name)).append("/");
			try {
				final PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
				
				if(pi == null){
					releaseVersion = "Unknown";
				} else {
					releaseVersion = pi.versionName;
				}
				
				ua.append(releaseVersion);

			} catch (PackageManager.NameNotFoundException e) {
				ua.append("Unknown");
			}

			ua.append(" (Linux; U; Android ");

			ua.append(Build.VERSION.RELEASE);

			ua.append("; ");

			final Locale locale = Locale.getDefault();
			if (locale != null) {
				ua.append(locale.getLanguage());
				ua.append('-');
				ua.append(locale.getCountry());
			}
			ua.append("; ");

			ua.append(Build.PRODUCT);
			ua.append(')');

			return ua.toString();
		}

		/**
		 * Failures one to four move the key to the back of the queue so other items run first; the
		 * fifth removes the entry, clears its preference and leaves a dismissable error
		 * notification.
		 */
		private void increaseErrorCount(final DownloadDetails details, final Notification notification, final PendingIntent pendingIntent) {
			details.errorCount ++;
			if (details.errorCount < 5) {
				// move it to the back of the queue
				synchronized (downloadQueue) {
					// A long argument cannot narrow to int, so this resolves to remove(Object) and
					// removes the key by value rather than by index.
					downloadQueue.remove(details.appId);
					downloadQueue.add(details.appId);
				}
			} else {
				//remove from the queue and notify failure
				removeEntry(details, null);
				notifyDownloadError(details, notification, pendingIntent);
			}
		}

		/**
		 * Drops the key and its details, clears the downloading preference and broadcasts
		 * ACTION_DOWNLOAD_ENDED; a null file marks a failure, so that broadcast has no installUri
		 * or item.
		 */
		private void removeEntry(final DownloadDetails details, File file) {
			synchronized (downloadQueue) {
				downloadQueue.remove(details.appId);
				queueDetails.remove(details.appId);
				final Intent downloadEnded = new Intent(ACTION_DOWNLOAD_ENDED);
				downloadEnded.putExtra("appId", details.appId);
				if(file != null){
					downloadEnded.putExtra("installUri", Uri.fromFile(file).toString());
					downloadEnded.putExtra("item", details.item);
				}
				// remove the preference that I'm downloading this app
				downloadingApps.deleteDownloadingApp(String.valueOf(details.appId));

				ApplicationDownloadService.this.sendBroadcast(downloadEnded);
			}
		}

		/**
		 * Integer division gives the percent, so 2048 of 8192 bytes is 25. It is recomputed only
		 * while the size is known and not yet reached, and an unchanged value returns early, so
		 * the notification is redrawn once per percent; otherwise it is redrawn on every chunk
		 * without a percentage.
		 */
		private void updatePercentage(final DownloadDetails details, final long downloaded, final long totalBytes, final Notification notification, final PendingIntent pendingIntent) {
			long downloadPercent = -1;

			if (totalBytes > 0 && downloaded < totalBytes) {
				downloadPercent = (100 * downloaded) / totalBytes;
				if (downloadPercent == details.downloadPercent) {
					// leave if the percentage has not changed
					return;
				}
				details.downloadPercent = downloadPercent;
			}
			final StringBuilder text = new StringBuilder(64);
			text.append(getText(R.string.downloading));
			if (downloadPercent != -1) {
				text.append(" (");
				text.append(downloadPercent);
				text.append("%)");
			}
			notification.setLatestEventInfo(ApplicationDownloadService.this, details.appName, text.toString(), pendingIntent);
			notificationManager.notify((int)details.appId, notification);
		}

		private void notifyDownloadError(final DownloadDetails details, final Notification notification, final PendingIntent pendingIntent) {
			notification.setLatestEventInfo(ApplicationDownloadService.this, details.appName, getText(R.string.downloading_error), pendingIntent);
			// Auto-cancel lets the user dismiss the error by tapping it.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notificationManager.notify((int)details.appId, notification);
		}

		/**
		 * Notify the user that the download is complete by modifying status bar notification.
		 * Clicking on the status bar icon opens the downloaded file (installer or e-book reader).
		 */
		private void notifyReady(final DownloadDetails details, final File file) {
			final Notification notification = new Notification(android.R.drawable.stat_sys_download_done, getText(R.string.download_ready_install), System.currentTimeMillis());
			
			// The view intent carries the file URI and MIME type, so the platform picks an
			// installer or an e-book reader.
			final Intent installIntent = new Intent(Intent.ACTION_VIEW);
			PendingIntent pendingIntent = null;
			String notificationText = new String();
			switch(details.item){
				case APP:
					installIntent.setDataAndType(Uri.fromFile(file), APK_MIME_TYPE);
					pendingIntent = PendingIntent.getActivity(ApplicationDownloadService.this, 0, installIntent, 0);
					notificationText = getString(R.string.download_ready_install);
				break;
				case EBOOK:
					installIntent.setDataAndType(Uri.fromFile(file), EPUB_MIME_TYPE);
					pendingIntent = PendingIntent.getActivity(ApplicationDownloadService.this, 0, installIntent, 0);
					notificationText = getString(R.string.open_with_ebook_reader);
				break;
			}
			notification.setLatestEventInfo(ApplicationDownloadService.this, details.appName, notificationText, pendingIntent);
			notification.flags |= Notification.FLAG_AUTO_CANCEL;

			// Same ID as the progress notification, so this replaces it.
			notificationManager.notify((int)details.appId, notification);
		}

		/**
		 * Chooses the request by item kind; every request gets the User-Agent header.
		 */
		private HttpUriRequest getDownloadRequest(final long id, final boolean paid, DownloadingItem item) throws UnsupportedEncodingException {
			HttpUriRequest request = null;
			switch(item){
				case APP:
					if (paid) {
						// retrieve the URL for the paid version
						request = getPaidDownloadURL(id);
					} else {
						request = getFreeDownloadURL(id);
					}
				break;
				case EBOOK:
					// The URL is the book resource followed by the ID and ".epub", so ID 7 ends in
					// "7.epub".
					request = new HttpGet(getString(R.string.socio_mall_book_download_url).concat(String.valueOf(id)).concat(".epub"));
					break;
			}
			request.setHeader("User-Agent", getUserAgent());
			Log.i("SMP-AppStoreClient_debug", "HttpRequest " + request.getURI());

			return request;
		}
		/**
		 * GET to the store base URL plus the free-download path, with the ID appended.
		 */
		private HttpGet getFreeDownloadURL(final long id) {
			final String url = getString(R.string.socio_mall_andappstore_url) +getString(R.string.socio_mall_free_base_download_url); 
			return new HttpGet(url + id);
		}

		/**
		 * POSTs a form with u and p from the stored credentials, a as the ID and d as the device
		 * ID; if reading the credentials throws, the form is sent without u and p.
		 */
		private HttpPost getPaidDownloadURL(final long id) throws UnsupportedEncodingException {
			final HttpPost request = new HttpPost(getString(R.string.socio_mall_andappstore_url)+
											getString(R.string.socio_mall_paid_url));

			final List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);

			// add username and password
			try {
				final AuthenticationController.UserCredentials credentials = AuthenticationController.getUserCredentials(ApplicationDownloadService.this);
				pairs.add(new BasicNameValuePair("u", credentials.username));
				pairs.add(new BasicNameValuePair("p", credentials.password));

			} catch (final Exception e) {
				Log.e("AndAppStore", "Error getting users database credentials", e);
			}

			pairs.add(new BasicNameValuePair("a", Long.toString(id) ));
			// get the IMEI
			final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			final String deviceId = telephony.getDeviceId();
			pairs.add(new BasicNameValuePair("d", deviceId));

			request.setEntity(new UrlEncodedFormEntity(pairs));

			return request;
		}
	}

	/*
	 * This filter accepts complete and partial APK downloads
	 */
	private class SweeperFilter implements FilenameFilter {
		@Override
		public boolean accept(final File dir, final String filename) {
			// Matches on the name ending alone, so complete and partial APKs in the files
			// directory are both swept.
			return (filename.endsWith(".apk") || filename.endsWith(".apk.part"));
		}
	}
}
