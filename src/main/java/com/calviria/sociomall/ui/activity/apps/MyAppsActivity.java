/*
 * Shows the user's applications from DataFetcher.getMyApps, refreshed on every onResume by
 * GetMyAppsTask. The task records each fetched id in PreferencesUtil and replaces the adapter.
 * Tapping an item opens AppDetailsActivity for the entry at that position in myApps, which
 * onPostExecute sets together with the adapter. The header buttons return to the home screen or
 * open the application search tab.
 */
package com.calviria.sociomall.ui.activity.apps;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.ui.activity.SocioMallFlurryAgent;
import com.calviria.sociomall.ui.activity.SocioMallHome;
import com.calviria.sociomall.ui.activity.adapter.ApplicationListAdapter;
import com.calviria.sociomall.ui.activity.search.SearchActivity;
import com.calviria.sociomall.ui.activity.search.SearchTabActivity;
import com.calviria.sociomall.utils.data.PreferencesUtil;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import java.util.List;

public class MyAppsActivity extends SocioMallFlurryAgent {

	private ListView appList;
	private PreferencesUtil prefs;
	private List<Application> myApps = null;
	private ApplicationListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.downloads_apps);
		
		prefs = new PreferencesUtil(this);
		appList = (ListView) findViewById(R.id.results_list);
		
		((TextView)findViewById(R.id.app_name_text_view)).setText(R.string.my_apps_caps);
		
		// Finishes this screen, then brings the home activity forward with REORDER_TO_FRONT so an
		// already running instance is moved to the front.
		findViewById(R.id.expand_app_image_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MyAppsActivity.this.finish();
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
				// Asks the search tab to open on application search, passed under the extra key
				// tabRequiered.
				activityIntent.putExtra("tabRequiered", SearchActivity.SearchType.APPLICATIONS);
				activityIntent.setClass(getApplicationContext(), SearchTabActivity.class);
				startActivity(activityIntent);
			}
		});
		
		appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// The position indexes myApps directly, which matches the rows because the adapter
				// was built from that same list.
				intent.putExtra("application", myApps.get(pos));
				intent.setClass(getApplicationContext(), AppDetailsActivity.class);
				startActivity(intent);
			}
		});	
	}

	@Override
	protected void onResume() {
		super.onResume();
		new GetMyAppsTask().execute();
	}
	
	private class GetMyAppsTask extends AsyncTask<Void, Void, List<Application>> {

		@Override
		protected List<Application> doInBackground(Void... params) {
			try {
				return DataFetcher.getInstance().getMyApps(
						getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(List<Application> apps) {
			// A failed fetch leaves the list on screen as it was.
			if (apps == null) {
				return;
			}
			// Set here with the adapter, so a tap reads the list it shows.
			myApps = apps;
			for(Application app : apps){
				// Every fetched id is passed to recordMyApp on each successful load, including ids
				// that earlier runs already passed.
				prefs.recordMyApp(app.getId());
			}
			
			adapter = new ApplicationListAdapter(getApplicationContext(),
					ApplicationListAdapter.AdapterAction.SEARCH, apps);
			appList.setAdapter(adapter);
		}
	}
}
