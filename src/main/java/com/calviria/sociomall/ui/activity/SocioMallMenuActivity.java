/*
 * Base activity that supplies the shared options menu and a process-wide refresh flag.
 * setRefresh(true) opens a refresh cycle. Each screen then calls isRefresh with its class name
 * and, when it gets true, calls setRefreshed, so it reloads once per cycle. The refreshed names
 * are kept both in the static list and in preferences through prefs, which onCreate assigns.
 */
package com.calviria.sociomall.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.calviria.sociomall.R;
import com.calviria.sociomall.providers.CredentialsProvider;
import com.calviria.sociomall.ui.activity.apps.MyAppsActivity;
import com.calviria.sociomall.ui.activity.apps.SocioMallAppsMainActivity;
import com.calviria.sociomall.ui.activity.search.SearchActivity;
import com.calviria.sociomall.ui.activity.search.SearchTabActivity;
import com.calviria.sociomall.ui.activity.settings.SocioMallPreferences;
import com.calviria.sociomall.utils.data.PreferencesUtil;

import java.util.ArrayList;

public class SocioMallMenuActivity extends SocioMallFlurryAgent {

	/**
	 * Once set to true it is never set back to false here, and setRefresh(false) does nothing.
	 */
	private static boolean REFRESH = false;
	/**
	 * Loaded from prefs on the first isRefresh after a cycle starts; null forces that load.
	 */
	static ArrayList<String> refreshedClasses;
	static PreferencesUtil prefs;

	/**
	 * Example: after setRefresh(true), isRefresh("SocioMallHome") loads the stored list, finds no
	 * entry and returns true; after setRefreshed("SocioMallHome") the same call returns false.
	 * prefs must already have been assigned by some onCreate.
	 */
	public static boolean isRefresh(String className) {
		if(!REFRESH)
			return false;
		if(refreshedClasses == null)
			refreshedClasses = new ArrayList<String>(prefs.getRefreshedClasses());		
		return !refreshedClasses.contains(className);
	}

	/**
	 * Call isRefresh first in the same cycle, since it loads refreshedClasses. The class is recorded
	 * both in prefs and in memory.
	 */
	public static void setRefreshed(String className) {
		prefs.addClassToRefresh(className);
		refreshedClasses.add(className);
	}

	public static void setRefresh(boolean refresh) {
		if(refresh){
			REFRESH = true;
			refreshedClasses = null;
			prefs.resetClassToRefresh();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Static, so each new menu activity replaces the shared instance used by the static
		// refresh methods.
		prefs = new PreferencesUtil(getApplicationContext());

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.socio_mall_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every handled item opens its screen with REORDER_TO_FRONT; unhandled items go to the
		// superclass, and nothing is launched here for them.
		Intent activityIntent = new Intent();
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		switch (item.getItemId()) {

		case R.id.apps_menu:
			activityIntent.setClass(getApplicationContext(),
					SocioMallAppsMainActivity.class);
			break;

		case R.id.ebooks_menu:
			FlurryAgent.onEvent("Ebooks");
			activityIntent.putExtra("tabRequiered",
					SearchActivity.SearchType.BOOKS);
			activityIntent.setClass(getApplicationContext(),
					SearchTabActivity.class);
			break;

		case R.id.myapps_menu:
			FlurryAgent.onEvent("My Apps");
			activityIntent
					.setClass(getApplicationContext(), MyAppsActivity.class);
			break;

		case R.id.settings_menu:
			FlurryAgent.onEvent("Settings");
			activityIntent.setClass(getApplicationContext(),
					SocioMallPreferences.class);
			break;

		case R.id.logout_menu:
			FlurryAgent.onEvent("Logged Out");
            // All stored credentials are deleted before the login screen opens.
            getContentResolver().delete(CredentialsProvider.CONTENT_URI, null, null);
			activityIntent.setClass(getApplicationContext(),
					LoginActivity.class);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		startActivity(activityIntent);
		return true;
	}

}
