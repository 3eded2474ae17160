/*
 * Hosts two tabs, downloads and app management, each backed by its own activity, under a title bar
 * whose home and search buttons finish this screen and bring another one forward. The tab to show
 * comes from the "type" extra of the launching intent or of a later one, with downloads as the
 * fallback when extras exist but lack that key. A network listener is started in onCreate, stopped
 * in onPause and restarted in onResume. While it is registered, a message with HANDLER_MESSAGE_ID
 * reaching the handler shows a no-internet toast and closes the screen.
 */
package com.calviria.sociomall.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.calviria.sociomall.R;
import com.calviria.sociomall.listeners.NetworkConnectivityListener;
import com.calviria.sociomall.ui.activity.apps.DownloadsActivity;
import com.calviria.sociomall.ui.activity.apps.ManageApps;
import com.calviria.sociomall.ui.activity.search.SearchActivity;
import com.calviria.sociomall.ui.activity.search.SearchTabActivity;

public class GlobalMyStuffActivity extends TabActivity {

	/**
	 * Id of the handler message and of the no internet dialog
	 */
	public static final int HANDLER_MESSAGE_ID = 1;
	/**
	 * Shares the value 1 with HANDLER_MESSAGE_ID, but it is used only as a dialog id in
	 * onCreateDialog.
	 */
	private static final int NO_INTERNET_DIALOG = 1;
	
	/**
	 * Handle the network changes
	 * (Internet connectivity)
	 */
	private NetworkConnectivityListener networkConnectivityListener;
	private Handler handler;
	
	/**
	 * Tag of the tab to select, matching one of the TypeMedia tab tags.
	 */
	private String tabRequired;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);
		startNetworkListener();
		// handleIntent must run before initView, because initView selects the tab by tabRequired
		// once both tabs are added.
		handleIntent(getIntent());
		initView();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		Bundle bundle;
		bundle = intent.getExtras();
		// The tabs already exist when a new intent arrives, so only the selection changes; with no
		// extras, the previous tabRequired is kept.
		if (bundle != null){
			tabRequired = bundle.getString(TypeMedia.TYPE_INTENT);
		}
		getTabHost().setCurrentTabByTag(tabRequired);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The tab content runs as a child activity of this TabActivity, so the change is passed on
		// to the current one.
		this.getCurrentActivity().onConfigurationChanged(newConfig);
	}
	
	/**
	 * Handle the intent for set the selected tab
	 */
	private void handleIntent(Intent intent){
		Bundle bundle;
		bundle = intent.getExtras();
		if (bundle != null){
			tabRequired = bundle.getString(TypeMedia.TYPE_INTENT);
			// Extras exist but have no "type" key, so the downloads tab is used; with no extras at
			// all, tabRequired keeps its current value.
			if (tabRequired == null){
				tabRequired = TypeMedia.DOWNLOADS_INTENT;
			}
		}
	}

	/**
	 * Init the view
	 */
	private void initView(){
		((TextView)findViewById(R.id.title_textview)).setText(R.string.my_stuff_caps);
		findViewById(R.id.home_image_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				GlobalMyStuffActivity.this.finish();
				Intent intent = new Intent();
				// REORDER_TO_FRONT brings an existing instance of the target activity forward
				// instead of stacking a new one; this screen is finished first.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClass(getApplicationContext(), SocioMallHome.class);
				startActivity(intent);
			}
		});
		
		findViewById(R.id.search_image_button).setVisibility(View.VISIBLE);
		findViewById(R.id.search_image_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				GlobalMyStuffActivity.this.finish();
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Asks the search screen to open on its applications search type.
				intent.putExtra("tabRequiered", SearchActivity.SearchType.APPLICATIONS);
				intent.setClass(GlobalMyStuffActivity.this, SearchTabActivity.class);
				startActivity(intent);
				
			}
		});
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated without a parent because the TabHost attaches these views as tab indicators.
		LinearLayout tabOneView = (LinearLayout) inflater.inflate(R.layout.custom_tab_one, null);
		((TextView)tabOneView.findViewById(R.id.custom_tab_one_tv)).setText(R.string.downloads_caps);
		
		TextView tabTwoView = (TextView) inflater.inflate(R.layout.custom_tab_two, null);
		tabTwoView.setText(R.string.manage_caps);
		
		TabHost tabHost = getTabHost();  // The activity TabHost
		TabHost.TabSpec spec;  // Resusable TabSpec for each tab
		Intent intent;  // Reusable Intent for each tab

		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, DownloadsActivity.class);

		// Initialize a TabSpec for each tab and add it to the TabHost
		spec = tabHost.newTabSpec(TypeMedia.DOWNLOADS_INTENT).setIndicator(tabOneView)
		              .setContent(intent);
		// The tag given to newTabSpec is what setCurrentTabByTag matches, so the tags must equal
		// the TypeMedia values carried in intents.
		tabHost.addTab(spec);

		// Do the same for the other tabs
		intent = new Intent().setClass(this, ManageApps.class);
		spec = tabHost.newTabSpec(TypeMedia.MANAGE_INTENT).setIndicator(tabTwoView)
		              .setContent(intent);
		tabHost.addTab(spec);
		
		// Runs after both tabs are added so that the tag can match one of them.
		tabHost.setCurrentTabByTag(tabRequired);
	}
	
	/**
	 * The type of tab that will be load
	 */
	public class TypeMedia{
		/**
		 * These values double as tab tags and as values of the extra keyed by TYPE_INTENT.
		 */
		public static final String DOWNLOADS_INTENT = "downloads";
		public static final String MANAGE_INTENT = "manage";
		public static final String TYPE_INTENT = "type";
	}

	/**
	 * Method for the  network listener
	 */
	private void startNetworkListener() {
		networkConnectivityListener = new NetworkConnectivityListener();
		networkConnectivityListener.startListening(this);

		handler = new Handler() {

			@Override
			public void handleMessage(final Message msg) {
				switch (msg.what) {
				// Only this id is handled here: a toast, then the screen closes.
				case HANDLER_MESSAGE_ID:
					Toast.makeText(getApplicationContext(), R.string.no_internet_access_message, Toast.LENGTH_LONG).show();
					GlobalMyStuffActivity.this.finish();
					break;

				default:
					super.handleMessage(msg);
					break;
				}
			}

		};

		// Registered with the same id that the switch above checks.
		networkConnectivityListener.registerHandler(handler, HANDLER_MESSAGE_ID);
	}

	/**
	 * Overrided method for create a dialog of no internet connection
	 */
	@Override
	protected Dialog onCreateDialog(int id)	{
		Dialog dialog;
		switch (id) {
		// Its only button finishes the activity; other ids fall back to the default handling.
		case NO_INTERNET_DIALOG:
			dialog = new AlertDialog.Builder(GlobalMyStuffActivity.this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setMessage(R.string.no_internet_access_message)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {
					GlobalMyStuffActivity.this.finish();
				}
			})
			.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Method onResume for listening again, as onPause stops the networkConnectivityListener
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// onResume also follows onCreate, so on first start the listener is started and the
		// handler registered a second time after startNetworkListener.
		networkConnectivityListener.startListening(this);
		networkConnectivityListener.registerHandler(handler, HANDLER_MESSAGE_ID);
	}

	/**
	 * Method onPause for unregister the the networkConnectivityListener
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if(networkConnectivityListener != null){
			// The handler is unregistered before listening stops; both are restored in onResume.
			networkConnectivityListener.unregisterHandler(handler);
			networkConnectivityListener.stopListening();
		}
	}

}
