/*
 * Wraps one private SharedPreferences file with typed getters and setters, one key constant per
 * setting, so callers never handle raw keys. Every setter opens an editor, writes one value and
 * calls commit, which writes to storage before returning, so a read right after a set sees the new
 * value. Three settings (voted apps, my apps, classes to refresh) are lists kept in a single
 * string: the record or add method appends "value," and the matching getter splits the string on
 * commas. Getters supply a default when the key was never written.
 */
package com.calviria.sociomall.utils.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Arrays;
import java.util.List;

/**
 * Helper class used to manipulate preferences
 */

public class PreferencesUtil {

	/**
	 * Every method reads and writes through this one file, so all the keys below share it.
	 */
	private final transient SharedPreferences prefs;

	private static final String CURRENT_VIEW = "currentView";
	private static final String CURRENT_CATEGORY = "currentCat";
	private static final String AUTO_UPDATE = "autoupdate";
	private static final String DEVICE_TYPE = "deviceType";
	private static final String ADULT_CONTENT = "adultContent";
	private static final String VOTED_APPS = "votedApps";
	private static final String MY_APPS = "myApps";
	private static final String UPDATE_METHOD = "updateMethod";
	private static final String SECTION_EDITORS_HEIGHT = "editorsSectionHeight";
	private static final String SECTION_HOT_APPS_HEIGHT = "hotAppsSectionHeight";
	private static final String SEARCH_BY = "search by";
	/**
	 * Holds a comma-terminated list of class names that addClassToRefresh fills and
	 * resetClassToRefresh empties.
	 */
	private static final String TO_REFRESH = "REFRESH_CLASS_STACK";
	private static final String EXPANDED_SECTION = "expandedSection";
	private static final String FIRST_RUN = "firstrun";
	private static final String LAST_SEARCH = "lastSearch";

	public PreferencesUtil(Context context) {
		this.prefs = context.getSharedPreferences("com.calviria.sociomall",
				Context.MODE_PRIVATE);
	}

	/**
	 * These values are stored under CURRENT_VIEW, and getView falls back to VIEW_CATEGORIES when
	 * nothing was saved.
	 */
	public static final int VIEW_POPULAR = 0;
	public static final int VIEW_LATEST = 1;
	public static final int VIEW_CATEGORIES = 2;

	public int getView() {
		return prefs.getInt(CURRENT_VIEW, VIEW_CATEGORIES);
	}

	public void setView(int v) {
		Editor editor = prefs.edit();
		editor.putInt(CURRENT_VIEW, v);
		editor.commit();
	}
	
	public String getLastSearchString() {
		String s ="";
		try{
			// this can cause ClassCastException
		    s = prefs.getString(LAST_SEARCH, "");
		}catch (ClassCastException e) {}
		
		// Returns "" both when no search was saved and when the key holds a non-String value,
		// because the swallowed cast failure leaves s at its initial value.
		return s;
	}
	
	public void setLastSearchString(String s) {
		Editor editor = prefs.edit();
		editor.putString(LAST_SEARCH, s);
		editor.commit();
	}

	public long getCurrentCategory() {
		return prefs.getLong(CURRENT_CATEGORY, 0);
	}

	public void setCurrentCategory(long cat) {
		Editor editor = prefs.edit();
		editor.putLong(CURRENT_CATEGORY, cat);
		editor.commit();
	}

	public boolean isAutoUpdateOn() {
		return prefs.getBoolean(AUTO_UPDATE, true);// true is default
	}

	public void setAutoUpdate(boolean b) {
		Editor editor = prefs.edit();
		editor.putBoolean(AUTO_UPDATE, b);
		editor.commit();
	}

	public int getDeviceType() {
		return prefs.getInt(DEVICE_TYPE, 1); // 1 is default;
	}

	public void setDeviceType(int d) {
		Editor editor = prefs.edit();
		editor.putInt(DEVICE_TYPE, d);
		editor.commit();

	}

	public boolean isAdult() {
		return prefs.getBoolean(ADULT_CONTENT, false);
	}

	public void setAdult(boolean adult) {
		Editor editor = prefs.edit();
		editor.putBoolean(ADULT_CONTENT, adult);
		editor.commit();
	}

	public void setUpdateMethod(int check) {
		Editor editor = prefs.edit();
		editor.putInt(UPDATE_METHOD, check);
		editor.commit();
	}

	public int getUpdateMethod() {
		return prefs.getInt(UPDATE_METHOD, 0);
	}

	/**
	 * Repeats are not checked: voting twice for id 42 on an empty entry stores "42,42,", and
	 * getVotedApps then lists "42" twice.
	 */
	public void recordAppVote(long id) {
		String prefentry = prefs.getString(VOTED_APPS, "");
		Editor editor = prefs.edit();
		editor.putString(VOTED_APPS, prefentry.concat(Long.toString(id))
				.concat(","));
		editor.commit();
	}

	public List<String> getVotedApps() {
		String prefentry = prefs.getString(VOTED_APPS, "");
		// Every entry ends with a comma, so split drops the trailing empty piece and "5,7," gives
		// ["5","7"]; an empty entry gives a one-element list holding "", not an empty list, and
		// Arrays.asList makes the list fixed-size.
		List<String> apps = Arrays.asList(prefentry.split(","));
		return apps;
	}

	public void recordMyApp(long id) {
		String prefentry = prefs.getString(MY_APPS, "");
		Editor editor = prefs.edit();
		editor.putString(MY_APPS, prefentry.concat(Long.toString(id))
				.concat(","));
		editor.commit();
	}

	public List<String> getMyApps() {
		String prefentry = prefs.getString(MY_APPS, "");
		// Uses the same format and edge cases as getVotedApps, and ids come back as strings, so
		// recordMyApp(9) later yields "9".
		List<String> apps = Arrays.asList(prefentry.split(","));
		return apps;
	}

	public void setEditorsContentHeight(int height) {
		Editor editor = prefs.edit();
		editor.putInt(SECTION_EDITORS_HEIGHT, height);
		editor.commit();
	}

	/**
	 * Returns 0 both when nothing was saved and when 0 was stored.
	 */
	public int getEditorsContentHeight() {
		return prefs.getInt(SECTION_EDITORS_HEIGHT, 0);
	}

	public void setHotAppsContentHeight(int height) {
		Editor editor = prefs.edit();
		editor.putInt(SECTION_HOT_APPS_HEIGHT, height);
		editor.commit();
	}

	public int getHotAppsContentHeight() {
		return prefs.getInt(SECTION_HOT_APPS_HEIGHT, 0);
	}

	/**
	 * Sets the search criteria for search activity
	 * 
	 * @param criteria
	 *            the search criteria
	 */
	public void setSearchBookCriteria(int criteria) {
		Editor editor = prefs.edit();
		editor.putInt(SEARCH_BY, criteria);
		editor.commit();
	}

	public int getSearchBookCriteria() {
		return prefs.getInt(SEARCH_BY, 0);
	}

	public void addClassToRefresh(String clazzName) {
		String prefentry = prefs.getString(TO_REFRESH, "");
		Editor editor = prefs.edit();
		// The name is stored as given, so a name that contains a comma comes back from
		// getRefreshedClasses as two entries.
		editor.putString(TO_REFRESH, prefentry.concat(clazzName).concat(","));
		editor.commit();
	}

	public List<String> getRefreshedClasses() {
		String prefentry = prefs.getString(TO_REFRESH, "");
		List<String> classes = Arrays.asList(prefentry.split(","));
		return classes;
	}

	public void resetClassToRefresh() {
		Editor editor = prefs.edit();
		editor.putString(TO_REFRESH, "");
		editor.commit();
	}
	

	/**
	 * Stays true until markEndOfFirstRun stores false, and resetFirstRun stores true again.
	 */
	public boolean isFirstRun() {
		return  prefs.getBoolean(FIRST_RUN, true);
	}
	
	public void markEndOfFirstRun() {
		Editor editor = prefs.edit();
		editor.putBoolean(FIRST_RUN, false);
		editor.commit();
	}
	
	public void resetFirstRun() {
		Editor editor = prefs.edit();
		editor.putBoolean(FIRST_RUN, true);
		editor.commit();
	}

}
