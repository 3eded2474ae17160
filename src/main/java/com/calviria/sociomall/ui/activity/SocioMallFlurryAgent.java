/*
 * Base activity for the signed-in screens. It checks connectivity on creation and resume, and on
 * resume it finishes when no credentials are stored, except in SocioMallRegisterActivity. Two
 * broadcast receivers react to credential errors and server timeouts; they are registered in
 * onCreate, removed in onPause and registered again in onResume, with receiversPaused recording
 * which state they are in so onDestroy does not remove them twice. It also runs the Flurry session
 * from onStart to onStop, sends the search key to the search tabs, and hides media bar popups on
 * configuration changes.
 */
package com.calviria.sociomall.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.calviria.sociomall.R;
import com.calviria.sociomall.providers.CredentialsProvider;
import com.calviria.sociomall.ui.activity.search.SearchActivity;
import com.calviria.sociomall.ui.activity.search.SearchTabActivity;
import com.calviria.sociomall.ui.widget.mediabar.MediaBarWidget;
import com.calviria.sociomall.utils.data.NetworkManager;
import com.calviria.sociomall.utils.system.Log;
import com.nullwire.trace.ExceptionHandler;

import dalvik.system.VMRuntime;

/**
 * Base activity that handles Flurry Agent events.
 * 
 */
public class SocioMallFlurryAgent extends Activity {

	/**
	 * Used as the minimum heap size by this class and by LoginActivity.
	 */
	public static long vmSize = 3554432;

	/**
	 * Credentials cursor opened in onResume; onStop closes it as well.
	 */
	private Cursor cursor;

	/**
	 * Set by setContentView; it is null when the layout has no media_bar view.
	 */
	private MediaBarWidget mediaBarWidget;

	/**
	 * True while the receivers are unregistered by onPause, until onResume registers them again.
	 */
	private boolean receiversPaused = false;

	/**
	 * BroadcastReceiver that receive and handles an event of credentials error.
	 */
	private BroadcastReceiver credentialsErrorReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Closing the progress dialog may fail, for example when this activity never showed
			// it, and that failure is ignored. Stored credentials are then erased and the login
			// screen is opened while this activity finishes.
			try {
				dismissDialog(LoginActivity.CHECKING_DIALOG_ID);
			} catch (Exception exception) {
			}
			Toast.makeText(SocioMallFlurryAgent.this.getApplicationContext(),
					getString(R.string.error_getting_credentials),
					Toast.LENGTH_SHORT).show();
			SocioMallFlurryAgent.this.getContentResolver().delete(
					CredentialsProvider.CONTENT_URI, null, null);
			Intent loginIntent = new Intent();
			loginIntent.setClass(getApplicationContext(), LoginActivity.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			SocioMallFlurryAgent.this.finish();
			startActivity(loginIntent);
		}
	};
	private BroadcastReceiver serverTimeoutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Shows the timeout message and closes only this activity, without touching stored
			// credentials.
			Toast.makeText(SocioMallFlurryAgent.this.getApplicationContext(),
					getString(R.string.error_server_timeout),
					Toast.LENGTH_LONG).show();
			SocioMallFlurryAgent.this.finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		NetworkManager.init(this);
		// Checking for internet connection
		if (!NetworkManager.isInternetOn()) {
			Toast.makeText(getApplicationContext(),
					R.string.no_internet_access_message, Toast.LENGTH_LONG)
					.show();
			finish();
		}
		ExceptionHandler
				.register(
						this,
						getString(R.string.socio_mall_andappstore_url)
								+ getString(R.string.socio_mall_exception_handler));
		// set the minimum heap size to optimize memory.
		VMRuntime.getRuntime().setMinimumHeapSize(
				SocioMallFlurryAgent.vmSize);
		// Registered here while receiversPaused is still false, so the first onResume does not
		// register them a second time.
		registerReceiver(credentialsErrorReceiver, new IntentFilter(
				"com.calviria.sociomall.CREDENTIALS_ERROR"));
		registerReceiver(serverTimeoutReceiver, new IntentFilter(
				"com.calviria.sociomall.SERVER_TIMEOUT"));
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			FlurryAgent.onStartSession(this, getString(R.string.flury_context));
		} catch (Exception e) {
			Log.e("SMP-AppStoreError", e.getMessage());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checking for internet connection
		if (!NetworkManager.isInternetOn()) {
			Toast.makeText(getApplicationContext(),
					R.string.no_internet_access_message, Toast.LENGTH_LONG)
					.show();
			finish();
		}
		// Without stored credentials this activity is closed
		cursor = getContentResolver().query(CredentialsProvider.CONTENT_URI,
				null, null, null, null);
		// An empty credentials table finishes the activity; SocioMallRegisterActivity is exempt
		// and stays open without stored credentials.
		if (((cursor == null) || !cursor.moveToFirst())
				&& !(this instanceof SocioMallRegisterActivity)) {
			finish();
		}
		if (cursor != null) {
			cursor.close();
		}
		// Registers again only what onPause removed.
		if (receiversPaused) {
			registerReceiver(credentialsErrorReceiver, new IntentFilter(
					"com.calviria.sociomall.CREDENTIALS_ERROR"));
			registerReceiver(serverTimeoutReceiver, new IntentFilter(
					"com.calviria.sociomall.SERVER_TIMEOUT"));
			receiversPaused = false;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both receivers are removed while the activity is in the background, so broadcasts then
		// neither show toasts nor finish it.
		if (serverTimeoutReceiver != null) {
			unregisterReceiver(serverTimeoutReceiver);
		}
		if (credentialsErrorReceiver != null) {
			unregisterReceiver(credentialsErrorReceiver);
		}
		receiversPaused = true;
	}

	@Override
	protected void onStop() {
		if (cursor != null) {
			cursor.close();
		}
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Skipped when onPause has already unregistered them; a second unregister throws, which
		// the catch only logs. On success the field is nulled so it is never unregistered again.
		if (credentialsErrorReceiver != null && !receiversPaused) {
			try {
				unregisterReceiver(credentialsErrorReceiver);
				credentialsErrorReceiver = null;
			} catch (Exception excp) {
				Log.e("SMP-AppStoreError",
						"Error Unregistering receiver credentialsErrorReceiver.. receiver killed by OS");
			}
		}

		if (serverTimeoutReceiver != null && !receiversPaused) {
			try {
				unregisterReceiver(serverTimeoutReceiver);
				serverTimeoutReceiver = null;
			} catch (Exception exc) {
				Log.e("SMP-AppStoreError",
						"Error Unregistering receiver serverTimeoutReceiver.. receiver killed by OS");
			}
		}
	}

	@Override
	public boolean onSearchRequested() {
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Opens the search tabs on the applications tab; returning false reports that no system
		// search was started.
		intent.putExtra("tabRequiered", SearchActivity.SearchType.APPLICATIONS);
		intent.setClass(getApplicationContext(), SearchTabActivity.class);
		startActivity(intent);
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Open media bar popups are hidden when the activity handles a configuration change
		// itself.
		if (mediaBarWidget != null) {
			mediaBarWidget.hidePopups();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		// The media bar is looked up right after every layout is inflated, so subclasses get it
		// without extra code.
		mediaBarWidget = (MediaBarWidget) findViewById(R.id.media_bar);
	}
}
