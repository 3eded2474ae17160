/*
 * Lists installed applications known to the store's applications provider, leaving out the store's
 * own package, so the user can manage them. onResume starts AppDetailChecker each time. Its
 * onPreExecute shows the progress dialog and hides the header and list. Its doInBackground queries
 * the provider for each installed package and loads details through DataFetcher. Its onPostExecute
 * binds the results and writes the count. Background and UI code share the applications and
 * cursorApp fields, and onCreateDialog creates the progress dialog lazily and caches it for the
 * task to dismiss.
 */
package com.calviria.sociomall.ui.activity.apps;

import android.app.Dialog;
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
import java.util.List;

public class ManageApps extends SocioMallMenuActivity {

	// Dialog Ids.
	private static final int CHECKING_DIALOG_ID = 1;

	// SQL shortcuts.
	private static final String SEARCH_SQL_PACKAGE = "package = ?";
	private static final String[] RESULT = { "_id, package" };

	/**
	 * Replaced on every task run with an adapter over that run's results.
	 */
	private transient ApplicationListAdapter adapter;

	/**
	 * Holds the latest query's cursor; each loop iteration overwrites and closes it, and onDestroy
	 * tries to close it again, ignoring any exception.
	 */
	private Cursor cursorApp;
	private List<Application> applications;
	SocioMallProgressDialog dialog;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uninstall);
	} // End of the onCreate method.

	@Override
	protected void onDestroy() {
		try {
			if (cursorApp.isNull(0)) {
				cursorApp.close();
			}
		} catch (Exception ex) {

		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on each resume, so applications installed or removed in the meantime are reflected
		// on return.
		new AppDetailChecker().execute();
		// Header hidden in landscape and shown otherwise, the same rule that
		// onConfigurationChanged and onPostExecute apply.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.manage_apps_text)
					.setVisibility(View.GONE);
		} else {
			findViewById(R.id.manage_apps_text)
					.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			findViewById(R.id.manage_apps_text)
					.setVisibility(View.GONE);
		} else {
			findViewById(R.id.manage_apps_text)
					.setVisibility(View.VISIBLE);
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Responsible for creating the dialogs that are used in this activity.
	 */
	@Override
	public Dialog onCreateDialog(int dialogID) {
		Dialog dialog = null;

		if (dialogID == CHECKING_DIALOG_ID) {
			// Created once and cached in the field, so the task's onPostExecute dismisses the
			// instance that showDialog displayed.
			if (this.dialog == null) {
				this.dialog = new SocioMallProgressDialog(
						ManageApps.this,
						getString(R.string.please_wait_caps));
			}
			dialog = this.dialog;
		} else {
			dialog = super.onCreateDialog(dialogID);
		}

		return dialog;
	} // End of the onCreateDialog method.

	/**
	 * Loads the details of the installed applications known to the store.
	 */
	private class AppDetailChecker extends AsyncTask<Void, Integer, List<Application>> {

		@Override
		protected void onPreExecute() {
			showDialog(CHECKING_DIALOG_ID);
			findViewById(R.id.manage_apps_text)
					.setVisibility(View.GONE);
			findViewById(R.id.installed_results_list)
					.setVisibility(View.GONE);
		} // End of the onPreExecute method.

		@Override
		protected void onPostExecute(List<Application> result) {
			// Show the list of the applications.
			if (dialog != null) {
				dialog.dismiss();
			}

			// Create the adapter and update the list.
			adapter = new ApplicationListAdapter(ManageApps.this, 
					ApplicationListAdapter.AdapterAction.MANAGE_APPS, 
					result);
			ListView informationList = (ListView) findViewById(R.id.installed_results_list);
			informationList.setAdapter(adapter);
			informationList.setEmptyView(findViewById(R.id.empty_listview));
			// When non-empty, the header shows for example "4 " plus the apps_lowercase string for
			// four apps, still subject to the landscape rule. When empty, the header is hidden and
			// the ListView can show empty_listview.
			if (!adapter.isEmpty()) {
				((TextView) findViewById(R.id.manage_apps_text)).setText(String
						.valueOf(adapter.getCount())
						+ " "
						+ getString(R.string.apps_lowercase));

				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					findViewById(R.id.manage_apps_text)
							.setVisibility(View.GONE);
				} else {
					findViewById(R.id.manage_apps_text)
							.setVisibility(View.VISIBLE);
				}
			}else{
				findViewById(R.id.manage_apps_text)
					.setVisibility(View.GONE);
			}
		} // End of the onPostExecute method.

		@Override
		public List<Application> doInBackground(Void... v) {
			// A fresh list for each run, so repeated resumes never carry entries over from earlier
			// runs.
			applications = new ArrayList<Application>();
			List<PackageInfo> packages = getPackageManager()
					.getInstalledPackages(0);
			if (packages != null && !packages.isEmpty()) {
				// Search results.
				for (PackageInfo packageInfo : packages) {
					cursorApp = getContentResolver().query(
							ApplicationsProvider.CONTENT_URI, 
							RESULT, SEARCH_SQL_PACKAGE, 
							new String[] { packageInfo.packageName }, 
							null);
					try {
						// The row must exist and the package must differ from the store's own (the
						// package_socio_mall string resource); getLong(0) then reads the first
						// projected column as the id.
						if (cursorApp != null && cursorApp.moveToNext()
								&& !packageInfo.packageName.equals(getString(R.string.package_socio_mall))) {
							long id = cursorApp.getLong(0);
							Application app = DataFetcher.getInstance()
									.getApplicationDetails(ManageApps.this,
											id);
							applications.add(app);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (cursorApp != null) {
							cursorApp.close();
						}
					}
				}
			}

			return applications;
		} // End of the doInBackground method.

	} // End of the AppDetailChecker class.

} // End of the ManageApps class.
