/*
 * Shows store recommendations based on which store applications are installed. onCreate starts
 * RecommendedAsyncTask, and onResume starts it again when the refresh flag for this class is set.
 * The task collects the store ids of installed packages from the applications provider, asks
 * DataFetcher.getRecommendedApps for matches and leaves the result in the applications field.
 * onPostExecute then dismisses the cached progress dialog and either binds the list through
 * showRecommendedApps or, when the fetch failed, shows the no-network alert. An analytics session
 * is opened in onStart.
 */
package com.calviria.sociomall.ui.activity.apps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.providers.ApplicationsProvider;
import com.calviria.sociomall.ui.activity.SocioMallHome;
import com.calviria.sociomall.ui.activity.SocioMallMenuActivity;
import com.calviria.sociomall.ui.activity.adapter.ApplicationListAdapter;
import com.calviria.sociomall.ui.activity.search.SearchActivity;
import com.calviria.sociomall.ui.activity.search.SearchTabActivity;
import com.calviria.sociomall.ui.widget.dialog.SocioMallProgressDialog;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import java.util.ArrayList;
import java.util.List;

public class Recommended extends SocioMallMenuActivity {
	/**
	 * Ids passed to showDialog; onCreateDialog maps each one to the dialog it builds.
	 */
	private static final int CHECKING_DIALOG_ID = 1;
	private static final int NO_NETWORK_DIALOG = 2;
	
	private static final String SEARCH_SQL_PACKAGE = "package = ?";
	private static final String[] RESULT_COLS = {"_id"};
	
	/**
	 * Written by the background task and read in onPostExecute; null marks a failed fetch.
	 */
	private List<Application> applications;
	SocioMallProgressDialog dialog;
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		this.setContentView(R.layout.recommended_apps);
		applications = new ArrayList<Application>();
		
		findViewById(R.id.expand_app_image_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Recommended.this.finish();
				Intent activityIntent = new Intent();
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activityIntent.setClass(getApplicationContext(), SocioMallHome.class);
				startActivity(activityIntent);
			}
		});
		
		findViewById(R.id.search_image_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent activityIntent = new Intent();
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activityIntent.putExtra("tabRequiered", SearchActivity.SearchType.APPLICATIONS);
				activityIntent.setClass(getApplicationContext(), SearchTabActivity.class);
				startActivity(activityIntent);
			}
		});
		
		new RecommendedAsyncTask().execute();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(Recommended.this, getString(R.string.flury_context));
	}
	
	@Override
	public void onResume() {
        super.onResume();
        // The flag is cleared before the reload starts, so one refresh request triggers a single
        // reload.
        if(isRefresh(Recommended.class.getSimpleName())){
			setRefreshed(Recommended.class.getSimpleName());
			new RecommendedAsyncTask().execute();
		}
	}
	
	
	@Override
	public Dialog onCreateDialog(int dialogID) {
		Dialog dialog = null;
		
		switch (dialogID) {
		case CHECKING_DIALOG_ID:
			if (this.dialog == null) {
				this.dialog = new SocioMallProgressDialog(
						Recommended.this,
						getString(R.string.please_wait_caps));
			}
			dialog = this.dialog;
			break;
		case NO_NETWORK_DIALOG:
			// A plain alert whose OK button only closes it.
			dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(R.string.no_network_text)
				.setPositiveButton(R.string.ok, null).create();
			break;
		default:
			dialog = super.onCreateDialog(dialogID);
			break;
		}

		return dialog;
	} // End of the onCreateDialog method.
	
	/**
	 * Uses its parameter, not the field of the same name; each call installs a new adapter and
	 * click listener.
	 */
	private void showRecommendedApps(List<Application> applications) {
		ListView informationList = (ListView)findViewById(R.id.results_list);
		informationList.setEmptyView(findViewById(R.id.empty_listview));
		informationList.setAdapter(new ApplicationListAdapter(
			Recommended.this, 
			ApplicationListAdapter.AdapterAction.SEARCH, 
			applications));
		 
		// The tapped Application is read from the row view's tag under application_tag_key, not
		// looked up by position.
		informationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				
				Intent appDetailsIntent = new Intent(getApplicationContext(), AppDetailsActivity.class);
			    appDetailsIntent.putExtra("application", (Application) view
						.getTag(R.id.application_tag_key));
			    startActivity(appDetailsIntent);
			}
		});
	}
	
	private class RecommendedAsyncTask extends AsyncTask<String, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			showDialog(CHECKING_DIALOG_ID);
		}

		@Override
		protected Void doInBackground(String... urls) {
			Cursor cursor = null;
			// Collects the store ids of installed packages as comma-separated text for the
			// recommendation request.
			StringBuilder installedAppIds = new StringBuilder();
			List<PackageInfo> packages = getPackageManager()
					.getInstalledPackages(0);
			if (packages != null && !packages.isEmpty()) {
				// Search results.
				for (PackageInfo packageInfo : packages) {
					cursor = getContentResolver().query(
							ApplicationsProvider.CONTENT_URI, 
							RESULT_COLS, 
							SEARCH_SQL_PACKAGE, 
							new String[] {packageInfo.packageName},
							null);
					try {
						// Only the first matching row per package is used; packages unknown to the
						// provider add nothing.
						if (cursor != null && cursor.moveToNext()) {
							installedAppIds.append(cursor.getInt(0)).append(',');
						}
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}
				}
			}
			
			// Example: ids 4 and 9 build "4,9," and the trailing comma is removed to give "4,9".
			// With no matches the text becomes "-1", so the request never carries an empty id
			// list.
			if (installedAppIds.length() == 0) {
				installedAppIds.append(-1);
			} else {
				installedAppIds.deleteCharAt(installedAppIds.lastIndexOf(","));
			}
			
			try {
				applications = DataFetcher.getInstance().getRecommendedApps(
						Recommended.this, 
						installedAppIds.toString());
			} catch (Exception e) {
				e.printStackTrace();
				applications = null;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			
			// A failed fetch keeps the list shown and tells the user.
			if (applications == null) {
				showDialog(NO_NETWORK_DIALOG);
			} else {
				showRecommendedApps(applications);
			}
		}
	}
}
