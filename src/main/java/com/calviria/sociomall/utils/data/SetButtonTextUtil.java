/*
 * Picks the string resource id for an app's action button from four inputs: the app's purchase
 * status in ApplicationsProvider, whether its package is installed, whether a downloaded apk file
 * exists, and whether DownloadPrefUtil lists it as downloading. An installed app always shows
 * installed. A free or purchased app then shows ready to install, downloading, or accept, in that
 * order of checks, and an unpurchased paid app shows buy now.
 */
package com.calviria.sociomall.utils.data;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.providers.ApplicationsProvider;

import java.io.File;

public class SetButtonTextUtil {
	
	public static int SetButtonText(Context  context, Application  app) {

		boolean paidButPurchased = false;
		int buttonTextId;

		Uri uri = ContentUris.withAppendedId(
				ApplicationsProvider.CONTENT_URI, app.getId());
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { "status" }, null, null,
				null);

		// Only a row whose status column equals 1 counts as purchased; a missing row or a null
		// status leaves paidButPurchased false.
		if (cursor.moveToFirst() && !cursor.isNull(0)
				&& cursor.getInt(0) == 1) {

				paidButPurchased = true;

		}

		cursor.close();

		DownloadPrefUtil downloadingApps = new DownloadPrefUtil(context);
		boolean isAppInstalled = AppInstalledUtils.isAppInstalled(context, app.getPackageName());
		boolean downloading = (downloadingApps.getDownloadingApp(String.valueOf(app.getId())) != 0 ? true
				: false);
		if (isAppInstalled) {
			buttonTextId = R.string.installed;

		} else if (!app.isPaid()
				|| (app.isPaid() && paidButPurchased == true)) {
			// Free or already purchased app
			StringBuilder sb = new StringBuilder(16);
			// A paid app is looked up by its release id and a free app by its own id, so id 42
			// gives "42.apk" in the app's private files directory.
			sb.append((app.isPaid()?app.getReleaseID():app.getId()));
			sb.append(".apk");

			File f = context.getFileStreamPath(sb.toString());
			if (f.exists()) {
				buttonTextId = R.string.download_ready_install;
			} else if (downloading) {
				buttonTextId = R.string.downloading;
			} else {
				buttonTextId = R.string.accept_permission_caps;
			}

		} else if (app.isPaid()
				&& (app.isPaid() && paidButPurchased == false)) {
			buttonTextId = R.string.buyNow;
		} else if (downloading) {
			buttonTextId = R.string.downloading;
		} else {
			buttonTextId = R.string.accept_permission_caps;
		}
		
		return buttonTextId;
		
		}
}
