package com.calviria.sociomall.ui.activity.search;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import com.calviria.sociomall.R;
import com.calviria.sociomall.listeners.NetworkConnectivityListener;
import com.calviria.sociomall.ui.activity.SocioMallHome;
import com.calviria.sociomall.utils.data.MarketResolver;

/**
 * This class provides search functionality for books and apps.
 * This also contains two tabs that contain search capabilities for books and apps.
 * 
 */
public class SearchTabActivity extends TabActivity implements View.OnClickListener {

    private LayoutInflater inflater;
    private Handler handler;
    private NetworkConnectivityListener networkConnectivityListener;
    public static final int HANDLER_MESSAGE_ID = 0x1;
    private static final int NO_INTERNET_DIALOG = 1;
    public static Configuration lastConfiguration;
    private SearchActivity.SearchType searchType;

	/**
     * This method is called when the activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Clears the static query shared with SearchActivity, so the tabs do not start from text
    	// left by an earlier search screen.
    	SearchActivity.searchQuery = null;
        setContentView(R.layout.search_tab_layout);
        inflater = getLayoutInflater();
        searchType = SearchActivity.SearchType.APPLICATIONS;
        
        // This must run before onResume, because it creates the handler that onResume registers
        // with the listener.
        startNetworkListener();
        handleIntent();
        initView();
	}
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes the change on to the activity in the current tab, so the embedded screen can lay
        // itself out again too.
        getCurrentActivity().onConfigurationChanged(newConfig);
    }
    
    /**
     * This method handles the intents that are passed into this activity.
     */
    private void handleIntent(){
    	// The default tab stays APPLICATIONS, as set in onCreate. The extra must hold a
    	// SearchType, or the cast below throws ClassCastException.
    	final Bundle bundle = getIntent().getExtras();
    	if (bundle != null){
    		// Keep the default tab when no tab was requested
    		final SearchActivity.SearchType requested = (SearchActivity.SearchType) bundle.get(SearchTabActivityExtras.TAB_REQUIRED);
    		if (requested != null){
    			searchType = requested;
    		}
    	}
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
    /**
     * This method initializes the layout for the search activity.
     */
    private void initView(){
    	findViewById(R.id.home_image_button).setOnClickListener(this);
    	TabHost tabHost = getTabHost();
    	TabHost.TabSpec spec;
    	// With a new Intent create a Tab and add it to the TabHost
    	Intent intent = new Intent().setClass(this, SearchActivity.class);
    	// Add any information passed to this Activity to the new Activity embedded in the Tab
    	final Bundle bundle = getIntent().getExtras();
    	// Copies every extra, including TAB_REQUIRED, so the embedded SearchActivity sees the
    	// same request.
    	if (bundle != null){
    		intent.putExtras(getIntent().getExtras());
    	}
    	
    	// If we were started via intent, resolve the package app via its package name and add the extra
    	final String intentUri = getIntent().getDataString();
    	// This only runs when the activity was opened with a data URI. The resolved package name
    	// is handed to the tab as "packageName".
    	if (getIntent().getData() != null){
    	    final String packageName = MarketResolver.getInstance().resolvePackageName(intentUri);
    	    intent.putExtra("packageName", packageName);
    	}
    	
    	// setCurrentTab below uses the SearchType ordinal as the tab index. Tabs must therefore be
    	// added in the declaration order of SearchType.
    	intent.putExtra("searchType", SearchActivity.SearchType.APPLICATIONS);
		spec = tabHost.newTabSpec("applications").setIndicator(inflater.inflate(R.layout.custom_tab_one, null)).setContent(intent);
		tabHost.addTab(spec);
		
		intent.putExtra("searchType", SearchActivity.SearchType.BOOKS);
		spec = tabHost.newTabSpec("books").setIndicator(inflater.inflate(R.layout.custom_tab_two, null)).setContent(intent);
		tabHost.addTab(spec);
		tabHost.setCurrentTab(searchType.ordinal());
    }

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.home_image_button:
			final Intent intent = new Intent();
            // REORDER_TO_FRONT brings an existing home screen forward instead of stacking a new
            // one, and finish() drops this screen from the back stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.setClass(getApplicationContext(), SocioMallHome.class);
            startActivity(intent);
            finish();
			break;
		}
	}
	
	/**
	 * Starts listening for any change in Network connectivity
	 */
	private void startNetworkListener(){
        networkConnectivityListener = new NetworkConnectivityListener();
        networkConnectivityListener.startListening(this);
        handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                switch (msg.what) {
                    default:
                        super.handleMessage(msg);
                    break;
                    case HANDLER_MESSAGE_ID:
                    	// The listener sends HANDLER_MESSAGE_ID when connectivity is lost. The
                    	// user gets a toast and the search screen closes.
                    	Toast.makeText(getApplicationContext(), R.string.no_internet_access_message, Toast.LENGTH_LONG).show();
                    	finish();
                    break;
                }
            }
        };
		
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // This registration is paired with unregisterHandler in onPause, so messages arrive only
        // while the screen is in the foreground. Listening, stopped in onPause, starts again here.
        networkConnectivityListener.startListening(this);
        networkConnectivityListener.registerHandler(handler, HANDLER_MESSAGE_ID);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        // Guards the case where onCreate failed before the listener was created.
        if (networkConnectivityListener != null) {
        	networkConnectivityListener.unregisterHandler(handler);
        	networkConnectivityListener.stopListening();
        }
    }
	
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case NO_INTERNET_DIALOG:
            	dialog = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(R.string.no_internet_access_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						// Any dismissal through OK closes the whole search screen, not just the
						// dialog.
						finish();
					}
				}).create();
            break;
            default:
                dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }
    
    /**
     * A list of extras that are/can be passed to this activity.
     *
     */
    public class SearchTabActivityExtras{
    	public static final String TAB_REQUIRED = "tabRequiered";
    }
	
}
