/*
 * Lists the installed packages that the store's applications provider knows about and marks which
 * ones have a newer version in the store. Each onResume cancels a notification and runs
 * UpdateChecker. Its onPreExecute shows the progress dialog built by onCreateDialog. Its
 * doInBackground matches every installed package against the provider and loads details through
 * DataFetcher. Its onPostExecute sorts updates first and binds them to the list. The progress
 * dialog is kept in a field so the task can dismiss it, and the count text above the list is shown
 * only in portrait.
 */
package com.calviria.sociomall.ui.activity.apps;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.providers.ApplicationsProvider;
import com.calviria.sociomall.ui.activity.SocioMallMenuActivity;
import com.calviria.sociomall.ui.activity.adapter.ApplicationListAdapter;
import com.calviria.sociomall.ui.widget.dialog.SocioMallProgressDialog;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DownloadsActivity extends SocioMallMenuActivity {

	/**
	 * Selection and projection for the provider query: one row per package name, reading only its
	 * id, which doInBackground passes to DataFetcher.
	 */
	public static final String SEARCH_SQL = "package = ?";
	public static final String[] RESULT_COLS = {"_id"};

	private static final int CHECKING_DIALOG_ID = 1;

	private List<Application> results;
	private ListView informationList;
	private ApplicationListAdapter adapter;
	SocioMallProgressDialog dialog;
	List<PackageInfo> packages = null;
	
	/**
	 * Compares two Applications to see if they have an update or not.
	 */
	public class UpdateComparator implements Comparator<Application> {
		@Override
		public int compare(Application obj1, Application obj2) {
			return ((obj1.isUpdateApp() == obj2.isUpdateApp()) ? 0 : (
					(obj1.isUpdateApp()) ? -1 : 1));
		}
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		this.setContentView(R.layout.downloads_tab);
	}

	@Override
	public void onResume() {
		super.onResume();
		NotificationManager notificationManager = (NotificationManager)
			getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(1010);
		// Runs on every resume, so returning to this screen re-reads the installed packages and
		// rebuilds the list.
		new UpdateChecker().execute();
		
		if(getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_LANDSCAPE){
			findViewById(R.id.downloads_text).setVisibility(View.GONE);
		}else{
			findViewById(R.id.downloads_text).setVisibility(View.VISIBLE);
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if(newConfig.orientation ==
            Configuration.ORIENTATION_LANDSCAPE){
			findViewById(R.id.downloads_text).setVisibility(View.GONE);
		}else{
			findViewById(R.id.downloads_text).setVisibility(View.VISIBLE);
		}
        super.onConfigurationChanged(newConfig);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private class UpdateChecker extends AsyncTask<Void, Integer, List<Application>> {
		@Override
		protected void onPreExecute() {
			showDialog(CHECKING_DIALOG_ID);
			findViewById(R.id.downloads_text).setVisibility(View.GONE);
			findViewById(R.id.results_list).setVisibility(View.GONE);
		} // End of the onPreExecute method.

		@Override
		protected void onPostExecute(List<Application> result) {
			// Show the list of the applications.
			if (dialog != null) {
				// The field stays null until onCreateDialog first runs, hence the check.
				dialog.dismiss();
			}
			Collections.sort(result, new UpdateComparator());
			results = result;
			// Create the adapter and update the list.
			adapter = new ApplicationListAdapter(
					DownloadsActivity.this, 
					ApplicationListAdapter.AdapterAction.DOWNLOADS, 
					results);
			
			informationList = ((ListView) findViewById(R.id.results_list));
			informationList.setAdapter(adapter);
			informationList.setEmptyView(findViewById(R.id.empty_listview));
			// With results, the header shows the count and a localised word; for example three
			// items give "3 " plus the apps_lowercase string. With none, the header keeps its
			// earlier text and the ListView can show empty_listview instead.
			if (!adapter.isEmpty()) {
				((TextView) findViewById(R.id.downloads_text)).setText(String
						.valueOf(adapter.getCount())
						+ " "
						+ getString(R.string.apps_lowercase));

				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					findViewById(R.id.downloads_text)
							.setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.downloads_text)
							.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public List<Application> doInBackground(Void... v) {
			Cursor cursor = null;
			long id;
			
			final List<Application> results = new ArrayList<Application>();
			
			List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
			if (packages != null && !packages.isEmpty()) {
				// Search results.
				for (PackageInfo packageInfo : packages) {
					// One provider query per installed package; only packages with a matching row
					// end up in the result.
					cursor = getContentResolver().query(
							ApplicationsProvider.CONTENT_URI, 
							RESULT_COLS, 
							SEARCH_SQL, 
							new String[] {packageInfo.packageName},
							null);
					try {
						if (cursor != null && cursor.moveToNext()) {
							id = cursor.getLong(0);
							Application app = DataFetcher.getInstance().getApplicationDetails(DownloadsActivity.this, id);
							
							// Store version codes arrive as strings, and a non-numeric one throws;
							// the catch below logs it and leaves that package out. Example: an
							// installed versionCode of 5 against a store "7" marks an update,
							// while against "5" it does not.
							int versionCode = Integer.parseInt(app.getVersionCode());
							app.setUpdateApp(packageInfo.versionCode < versionCode);
							
							results.add(app);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Closing in finally releases each cursor before the next package's query,
						// even when loading the details failed.
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}
			
			return results;
		} // End of the doInBackground method.

	} // End of the UpdateChecker class.

	@Override
	public Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
		case CHECKING_DIALOG_ID:
			// Built once and kept in the field, so onPostExecute can dismiss the same instance
			// that showDialog displays.
			if (this.dialog == null){
				this.dialog = new SocioMallProgressDialog(this,
						getString(R.string.loading_CAPS));
			}
			dialog = this.dialog;
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}

		return dialog;
	} // End of the onCreateDialog method.

	
}
