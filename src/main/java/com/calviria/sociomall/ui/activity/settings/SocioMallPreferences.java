/*
 * Builds the settings screen from the update preferences XML and attaches two listeners. A new
 * choice in the device list is parsed to an integer, saved through PreferencesUtil, and raises the
 * refresh flag of SocioMallMenuActivity. A click on the profile entry opens the profile settings
 * screen. The search key is redirected to the search tabs with the applications tab requested.
 */
package com.calviria.sociomall.ui.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.flurry.android.FlurryAgent;
import com.calviria.sociomall.R;
import com.calviria.sociomall.ui.activity.SocioMallMenuActivity;
import com.calviria.sociomall.ui.activity.SocioMallProfileSettings;
import com.calviria.sociomall.ui.activity.search.SearchActivity;
import com.calviria.sociomall.ui.activity.search.SearchTabActivity;
import com.calviria.sociomall.utils.data.PreferencesUtil;

public class SocioMallPreferences extends PreferenceActivity {
	
	public static final int UPDATE_AUTOMATIC = 0;
	public static final int UPDATE_DAILY = 1;
	public static final int UPDATE_WEEKLY = 2;
	public static final int UPDATE_MONTHLY = 3;

	/**
	 * Created in onCreate before the listeners are attached, so both listeners can rely on it
	 * being set.
	 */
	protected transient PreferencesUtil prefsUtil;
	
	/**
	 * This method is fired when the activity is created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Load the app update preferences
		addPreferencesFromResource(R.xml.preferences_update);
		
		// Initialize the preference util
		this.prefsUtil = new PreferencesUtil(this);
		
		/*
		 * Setup the onPreferenceChange listeners
		 */

		// Device filtering
		ListPreference listPreferenceDevice = (ListPreference) findPreference("devicePref");
		// ListPreference hands the chosen entry value over as a String. An entry value "2" becomes
		// setDeviceType(2); a non-numeric value would make Integer.parseInt throw.
		listPreferenceDevice.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {        		
        		prefsUtil.setDeviceType(Integer.parseInt((String) newValue));
        		SocioMallMenuActivity.setRefresh(true);
        		
        		FlurryAgent.onEvent("Device Filtering");
        		// Returning true lets the preference store the new value; false would reject the
        		// change.
        		return true;
			}

		});
		
		/*
		 * Setup the onClick listeners for the user profile 
		 */
		Preference profilePref = findPreference("profilePref");
		profilePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
                final Intent intent = new Intent();
                // REORDER_TO_FRONT brings an existing profile settings activity forward instead of
                // stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClass(SocioMallPreferences.this, SocioMallProfileSettings.class);
				startActivity(intent);
				
				return true;
			}
			
		});
	}
	
    @Override
    public boolean onSearchRequested() {
        final Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // The enum travels as a serializable extra; SearchTabActivity reads it back under the same
        // key and selects the tab by its ordinal.
        intent.putExtra(SearchTabActivity.SearchTabActivityExtras.TAB_REQUIRED, SearchActivity.SearchType.APPLICATIONS);
        intent.setClass(getApplicationContext(), SearchTabActivity.class);
        startActivity(intent);
    	// Returning false reports that no framework search dialog was launched, since the search
    	// screen is started directly instead.
    	return false;
    }
    
}
