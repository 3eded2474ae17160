package com.calviria.sociomall.utils.system;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class ETagCacheDownloader {

	/**
	 * Cached files younger than this are returned with no request: 15*60*1000 = 900,000 ms, that
	 * is 15 minutes.
	 */
	private static final long cacheHold = 15*60*1000;

	private static final class INSTANCE_HOLDER{
		private static final ETagCacheDownloader INSTANCE = new ETagCacheDownloader();
	}

	public static ETagCacheDownloader getInstance(){
		return INSTANCE_HOLDER.INSTANCE;
	}

	/**
	 * Download a file while managing its eTag in relation to the server.
	 * 
	 * @param theContext The Context to access local file system
	 * @param sourceUrl The url of the file to download
	 * @param fileToWrite The file name for the downloaded file
	 * @return The downloaded or cached file, or null if none is available
	 * @throws URISyntaxException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public File downloadFileWithETag(Context theContext, String sourceUrl, String fileToWrite) throws 
	URISyntaxException, ClientProtocolException, IOException {
		File theFile = null;

		// Equal URL strings intern to one shared instance, so calls for the same URL run one at a
		// time while different URLs proceed in parallel.
		sourceUrl = sourceUrl.intern();
		synchronized(sourceUrl){

			//check if file exists and make less that 15 minuets old
			theFile = new File(theContext.getCacheDir(), fileToWrite);
			// Freshness is judged by the file's modification time. A file written at time t is
			// served from disk until t + 900,000 ms.
			if(theFile.exists() && theFile.lastModified() > System.currentTimeMillis() - cacheHold) return theFile;

			// Paths to the eTag keeper.
			File eTagFile = new File(theContext.getCacheDir(),fileToWrite+".etag");

			// Instantiate the httpclient.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(new URI(sourceUrl));
			// A conditional GET is sent only when both the body and its tag are on disk, so a 304
			// always refers to an existing file.
			if (theFile.exists()&&eTagFile.exists()){
				try{
					// If both file and etag exist, send etag with GET
					httpGet.setHeader("If-None-Match", readETag(eTagFile));
				} catch (IOException ex){
					// Something went wrong with etag, so ignore it and just download anew.
				}
			}

			// Perform the actual GET.
			HttpResponse httpResponse =  httpClient.execute(httpGet);
			int statusCode = httpResponse.getStatusLine().getStatusCode();

			// Check the eTag.
			switch(statusCode){
			case HttpStatus.SC_OK: // if the file has changed (or is new), get it and save it, and the eTag.
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(theFile);
					httpResponse.getEntity().writeTo(out);
				} catch (Exception e) {
					Log.e(SmpMarketSettings.ErrorLogTag, "Error writing " + fileToWrite, e);
					// A failed write returns null, and what was partly written is deleted so that
					// no later call serves it from the cache.
					theFile.delete();
					httpClient.getConnectionManager().shutdown();
					return null;
				} finally {
					if (out != null) out.close();
				}
				Header[] responseHeaders = httpResponse.getHeaders("ETag");
				// Only a single ETag header is stored. With none or several, any older tag file is
				// left as it was.
				if (responseHeaders!=null&&responseHeaders.length==1){
					try{
						// Write eTag to file
						writeETag(eTagFile, responseHeaders[0].getValue());
					} catch (Exception ex){
						Log.e(SmpMarketSettings.ErrorLogTag, "Problem writing eTag", ex);
					}
				}
				break;
			// The file's modification time is not refreshed here, so later calls keep sending
			// conditional requests.
			case HttpStatus.SC_NOT_MODIFIED: // if file was not changed, use cached file.
				break;
			default: // any other status (redirects, server errors, etc.) is logged as an error
				Log.e(SmpMarketSettings.ErrorLogTag,"Error fetching " + sourceUrl + " - " + statusCode);
		
				//no file to return if it was not previously downloaded successfully
				if (!theFile.exists()) theFile = null;
			}		
			httpClient.getConnectionManager().shutdown();
		}
		return theFile;
	}

	/**
	 * Read the last eTag on disk
	 * 
	 * @param theFile The file that store the eTag
	 * @return The eTag
	 * @throws IOException
	 */
	private String readETag(File theFile) throws IOException {
		LineNumberReader lnr = new LineNumberReader(new FileReader(theFile));
		try {
			// Only the first line is read, matching the single line that writeETag stores.
			return lnr.readLine();
		} finally {
			lnr.close();
		}
	}

	/**
	 * Persist eTag to disk
	 * 
	 * @param theFile The file to store the eTag
	 * @param theETag The eTag to be stored
	 * @throws IOException
	 */
	private void writeETag(File theFile, String theETag) throws IOException {
		PrintWriter pw = new PrintWriter(new FileWriter(theFile));
		try {
			pw.println(theETag);
		}
		finally {
			pw.close();
		}
	}
}
