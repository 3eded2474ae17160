/*
 * Shows two sections of applications, hot apps and editor picks, and lets each section switch
 * between a gallery and a sliding grid through a quick-action popup. onCreate builds the views. It
 * then either starts DataFetcherAsyncTask, which fetches both bundles off the UI thread and
 * returns a DataHolder, or reuses the holder kept across a configuration change.
 * setAppsFromDataHolder then pushes each list into the gallery and grid of its section. switchView
 * shows one child of a section and resizes it. Landscape forces gallery mode, and portrait
 * restores the remembered per-section choices. Section heights and expandedSection are static, so
 * every instance shares them.
 */
package com.calviria.sociomall.ui.activity.apps;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.domain.Bundle;
import com.calviria.sociomall.ui.activity.SocioMallHome;
import com.calviria.sociomall.ui.activity.SocioMallMenuActivity;
import com.calviria.sociomall.ui.activity.search.SearchActivity;
import com.calviria.sociomall.ui.activity.search.SearchTabActivity;
import com.calviria.sociomall.ui.activity.util.LayoutSettings;
import com.calviria.sociomall.ui.widget.dialog.SocioMallProgressDialog;
import com.calviria.sociomall.ui.widget.gallery.GalleryAppsWidget;
import com.calviria.sociomall.ui.widget.grid.AppsSlidingGridViewWidget;
import com.calviria.sociomall.ui.widget.quickaction.ActionItem;
import com.calviria.sociomall.ui.widget.quickaction.QuickAction;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

/**
 * Handles the expand and search buttons itself through onClick; every other view gets an anonymous
 * listener.
 */
public class SocioMallAppsMainActivity extends SocioMallMenuActivity implements OnClickListener {
	/**
	 * Written only by setVerticalLayoutGrid, which picks it from windowHeight and applies it to
	 * both sections.
	 */
	private static int GRID_VERTICAL_SECTION_HEIGHT;
	/**
	 * Dialog id passed to showDialog in the fetch task and matched in onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG = 1;
    /**
     * Static, so getExpandedSection can read it without an instance. onCreate resets it to NONE,
     * and switchView reads it to choose a grid height.
     */
    private static ExpandedSection expandedSection;
    /**
     * These start from LayoutSettings values, but initView replaces both with the gallery height
     * in px. switchView rewrites them whenever a section changes view type, and resetSections uses
     * them to restore an expanded section.
     */
    private static int HOT_APPS_SECTION_HEIGHT = LayoutSettings.GRID_SECTION_HEIGHT_IN_PX;
    private static int PACKS_SECTION_HEIGHT = LayoutSettings.GALLERY_SECTION_HEIGHT_IN_PX;
    
    /**
     * Created once, lazily, in onCreateDialog and reused on later fetches; onPostExecute dismisses
     * it through this reference.
     */
    private SocioMallProgressDialog dialog;
    
    /**
     * Section layout id stored by a switch button just before its popup opens. The shared action
     * items read it when tapped, so one set of items serves both sections.
     */
    private int layoutID;
	private QuickAction quickAction;

	private DataFetcher dataFetcher;
	
	/**
	 * Written on the background thread by doInBackground and reset to null at the start of each
	 * run.
	 */
	List<Application> hotApps;
	List<Application> editorPicksApps;
	
    /**
     * Last tapped application; both click listeners set it just before putting it in the intent.
     */
    private Application applicationClicked;
    private Bundle bundleClicked;
    
    private boolean isApplication;
    /**
     * Display height in px, read in onCreate and again on every configuration change. It drives
     * grid sizing, expanded heights and the scroll target.
     */
    private int windowHeight;
    private LinearLayout mainLayout;
    private LinearLayout showHotAppName;
    private LinearLayout showEditorAppName;
    
    /**
     * Holder returned by getLastNonConfigurationInstance; it is null on a fresh start.
     */
    private DataHolder dataOnConfigChanges;
    /**
     * Holder from the latest fetch that finished in this instance; null until one does.
     */
    private DataHolder appsOnConfigChange;
    /**
     * Application named in each gallery caption. The selection listeners set these, each fetch
     * clears them, and the buy buttons do nothing while they are null.
     */
    private Application currentEditorApp;
    private Application currentHotApp;

    ScrollView mainScrollView;
    
    /** 
     * Groups the different kind of views (List/Grid/Gallery) for each section.
     * */
    private ArrayList<Integer> hotAppsSwitchView =
		new ArrayList<Integer>(Arrays.asList(
				R.id.hot_apps_gallery_apps_widget, R.id.hot_apps_sliding_grid, R.id.hot_apps_list_view));
    
    /**
     * Parallel to hotAppsSwitchView for the editor picks section, indexed by the same ViewType
     * ordinals.
     */
    private ArrayList<Integer> packsSwitchView =
		new ArrayList<Integer>(Arrays.asList(
				R.id.editor_picks_gallery_widget, R.id.editor_picks_sliding_grid, R.id.packs_list_view));
    
    /** 
     * Groups the Horizontal sections views (Hot Apps/Packs).
     * */
    private ArrayList<Integer> hotAppsViews = new ArrayList<Integer>(Arrays.asList(R.id.hot_apps_layout, R.id.hot_apps_title_bar_layout));
    /**
     * Children of mainLayout that stay visible when the packs section is expanded.
     */
    private ArrayList<Integer> packsViews = new ArrayList<Integer>(Arrays.asList(R.id.packs_layout, R.id.packs_title_bar_layout));
    
    /**
     * User's chosen view type per section, kept so portrait can restore it after landscape forces
     * gallery mode.
     */
    private ViewType currentViewTypeEditors = ViewType.GALLERY;
    private ViewType currentViewTypeHotApps = ViewType.GALLERY;
    
    /** 
     * Defines the different kinds of views (Gallery/Grid/List).
     * It is useful to differentiate the interface views and the section heights.
     * */
    private enum ViewType {
    	/**
    	 * These constants are used by their ordinal()
    	 * as an index into hotAppsSwitchView and packsSwitchView, so GALLERY, GRID, LIST must stay
    	 * in the same order as the view ids in those lists or switchView shows the wrong widget.
    	 */
    	GALLERY,
    	GRID,
    	LIST
    }
    
    // Methods implementation:---------------------------------------------

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.main);
        // Height of the default display in px, taken before initView because updateGrid sizes the
        // grids from it.
        windowHeight = getWindowManager().getDefaultDisplay().getHeight();
    
	    dataFetcher = DataFetcher.getInstance();
		// A previous instance may have left the shared static set to an expanded section, so each
		// new instance starts from NONE.
		expandedSection = ExpandedSection.NONE;
		
		dataOnConfigChanges = (DataHolder) getLastNonConfigurationInstance();
    	
    	// initView must run before setAppsFromDataHolder, which finds the widgets by id.
    	initView();
	    
	    // A fresh start fetches both lists; after a rotation the retained lists are shown without
	    // a fetch.
	    if (dataOnConfigChanges == null) {
    		new DataFetcherAsyncTask().execute();
    	} else {
    		setAppsFromDataHolder(dataOnConfigChanges);
    	}
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	// Reuses the lists fetched by this instance, and fetches only when no fetch has finished
    	// yet.
    	if (appsOnConfigChange == null) {
    		new DataFetcherAsyncTask().execute();
    	} else {
            setAppsFromDataHolder(appsOnConfigChange);
    	}
    	super.onNewIntent(intent);
    }

	@Override
    public Object onRetainNonConfigurationInstance() {
		// Prefers this instance's latest fetch and falls back to what it received at creation, so
		// the lists survive repeated rotations even when no fetch ran between them. Returns null
		// when neither exists.
		return (appsOnConfigChange == null) ? dataOnConfigChanges : appsOnConfigChange;
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        // Height is refreshed before switching modes because switchView sizes grid sections from
        // windowHeight.
        windowHeight = getWindowManager().getDefaultDisplay().getHeight();
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setOnlyGalleryMode();
		} else {
			resetOnlyGalleryMode();
		}
		super.onConfigurationChanged(newConfig);
	}
	
	private void initView() {
        // Find the views:
	    mainLayout = (LinearLayout) findViewById(R.id.main_linear_layout);
	    ImageView logo = (ImageView) findViewById(R.id.logo_image_view);
	    // Both buttons are routed to this activity's onClick, which dispatches on view id.
	    findViewById(R.id.expand_app_image_button).setOnClickListener(this);
	    findViewById(R.id.search_image_button).setOnClickListener(this);
	    
	    // Set the initial sections height:
	    HOT_APPS_SECTION_HEIGHT = PACKS_SECTION_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
	                LayoutSettings.GALLERY_SECTION_HEIGHT, getResources().getDisplayMetrics());
		// Both sections start at gallery size. For example, 100 dip on a screen of density 1.5
		// gives 150 px.
		findViewById(R.id.hot_apps_layout).setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, HOT_APPS_SECTION_HEIGHT));
		findViewById(R.id.packs_layout).setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, PACKS_SECTION_HEIGHT));
		
		// Linear layouts that contains the application names in the Gallery mode:
		showHotAppName = (LinearLayout) findViewById(R.id.show_hot_apps_layout);
		showEditorAppName = (LinearLayout) findViewById(R.id.show_editor_apps_layout);
	    
	    // The scroll for displaying the sections when they are expanded:
	    mainScrollView = (ScrollView) findViewById(R.id.main_scroll_view);
	    
	    // Initialize the switch view popup:
		setupActionItems();
		
		// Any exception is printed and initView carries on, leaving the section widgets without
		// click or selection listeners.
		try {
            // Set up the click and selection listeners of the section widgets.
			setupCursorsAndWidgets();
		} catch (Exception e) {
			e.printStackTrace();
		}

	    // Finishes this activity, then brings the home activity forward;
	    // FLAG_ACTIVITY_REORDER_TO_FRONT moves an existing home instance in the task to the top
	    // instead of stacking a new one.
	    logo.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		finish();
	    		Intent activityIntent = new Intent();
			    activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activityIntent.setClass(getApplicationContext(), SocioMallHome.class);
				startActivity(activityIntent);
	    	}
	    });

		// Sizes both grids from windowHeight before any data has arrived.
		updateGrid();
		  
		// Opens the permissions screen for the app named in the editor picks caption. It does
		// nothing before the first selection or while a fetch is running.
		findViewById(R.id.btnDownloadOrBuyApp).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (currentEditorApp != null) {
					Intent appIntent = new Intent();
			        appIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			        appIntent.putExtra("application", currentEditorApp);
			        appIntent.setClass(getApplicationContext(), AppPermissionsActivity.class);
			        startActivity(appIntent);
				}
			}
		});
		
		// Same as the editor picks button, but for the app named in the hot apps caption.
		findViewById(R.id.btnDownloadOrBuyHotApp).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (currentHotApp != null) {
					Intent appIntent = new Intent();
			        appIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			        appIntent.putExtra("application", currentHotApp);
			        appIntent.setClass(getApplicationContext(), AppPermissionsActivity.class);
			        startActivity(appIntent);
				}
			}
		});
	}

    /**
     * Refreshes both grids; the two single-section variants below let switchView refresh only the
     * section it changed.
     */
    @Deprecated
    private void updateGrid() {
        ((AppsSlidingGridViewWidget) findViewById(R.id.hot_apps_sliding_grid)).updateGrid(SocioMallAppsMainActivity.class, windowHeight);
        ((AppsSlidingGridViewWidget) findViewById(R.id.editor_picks_sliding_grid)).updateGrid(SocioMallAppsMainActivity.class, windowHeight);
    }
    
    private void updateHotAppsGrid() {
        ((AppsSlidingGridViewWidget) findViewById(R.id.hot_apps_sliding_grid)).updateGrid(SocioMallAppsMainActivity.class, windowHeight);
    }
    
    private void updateEditorPicksGrid() {
        ((AppsSlidingGridViewWidget) findViewById(R.id.editor_picks_sliding_grid)).updateGrid(SocioMallAppsMainActivity.class, windowHeight);
    }
    
    /**
     * Detaches the adapters from both grids before the activity is torn down.
     */
    @Override
	protected void onDestroy() {
		((AppsSlidingGridViewWidget) findViewById(R.id.hot_apps_sliding_grid)).setAdapter(null);
		((AppsSlidingGridViewWidget) findViewById(R.id.editor_picks_sliding_grid)).setAdapter(null);
		super.onDestroy();
	}

	/**
	 * Activity calls this only the first time an id is shown and caches the result, so the field
	 * is the way onPostExecute reaches the dialog to dismiss it.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;

	    switch (id) {
		    case PROGRESS_DIALOG:
                if (this.dialog == null) {
                    this.dialog = new SocioMallProgressDialog(this, getString(R.string.loading_CAPS));
                }
                dialog = this.dialog;
			    break;
		    default:
			    dialog = super.onCreateDialog(id);
			    break;
	    }
	    return dialog;
    }
	
	/**
	 * Each section's gallery and grid share one click listener. The two gallery selection
	 * listeners keep the caption and buy button in step with the centred item.
	 */
	@SuppressWarnings("deprecation")
	private void setupCursorsAndWidgets() throws JSONException, IOException, URISyntaxException, GeneralSecurityException {
        ((GalleryAppsWidget) findViewById(R.id.hot_apps_gallery_apps_widget)).setOnItemClickListener(applicationClickListener);
        ((AppsSlidingGridViewWidget) findViewById(R.id.hot_apps_sliding_grid)).setOnItemClickListener(applicationClickListener);
        ((GalleryAppsWidget) findViewById(R.id.editor_picks_gallery_widget)).setOnItemClickListener(editorsClickListener);
        ((AppsSlidingGridViewWidget) findViewById(R.id.editor_picks_sliding_grid)).setOnItemClickListener(editorsClickListener);
        ((GalleryAppsWidget) findViewById(R.id.editor_picks_gallery_widget)).setOnItemSelectedListener(new OnItemSelectedListener() {

			// Reads the Application tagged on the item view under application_tag_key. A free app
			// shows the free text with the free icon; a paid app shows its price string with the
			// cart icon. The text is set last, after the branch. A null view changes nothing.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TextView appText = (TextView) findViewById(R.id.txtNameApp);
				Button b;
				String cadena = "";
				if (view != null) {
					currentEditorApp = (Application)view.getTag(R.id.application_tag_key);
					String name = currentEditorApp.getName();
					appText.setText(name);
					if(!currentEditorApp.isPaid()){
						cadena = getString(R.string.free_caps);
						b = (Button) findViewById(R.id.btnDownloadOrBuyApp);
						b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_slider_title_free, 0, 0, 0);
					}else{
						cadena = currentEditorApp.getPriceAsString();
						b = (Button) findViewById(R.id.btnDownloadOrBuyApp);
						b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_slider_title_cart, 0, 0, 0);
					}
					b = (Button) findViewById(R.id.btnDownloadOrBuyApp);
					b.setText(cadena);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
        ((GalleryAppsWidget) findViewById(R.id.hot_apps_gallery_apps_widget)).setOnItemSelectedListener(new OnItemSelectedListener() {

			// Mirrors the editor picks listener for the hot apps caption and its buy button.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TextView appText = (TextView) findViewById(R.id.txtNameHotApp);
				Button b;
				String cadena = "";
				// view is null when the gallery has nothing selected; the captions stay.
				if (view == null) {
					return;
				}
				currentHotApp = (Application)view.getTag(R.id.application_tag_key);
				String name = currentHotApp.getName();
				appText.setText(name);
				if(!currentHotApp.isPaid()){
					cadena = getString(R.string.free_caps);
					b = (Button) findViewById(R.id.btnDownloadOrBuyHotApp);
					b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_slider_title_free, 0, 0, 0);
				}else{
					cadena = currentHotApp.getPriceAsString();
					b = (Button) findViewById(R.id.btnDownloadOrBuyHotApp);
					b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_slider_title_cart, 0, 0, 0);
				}
				b = (Button) findViewById(R.id.btnDownloadOrBuyHotApp);
				b.setText(cadena);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
     * Listener of the applications widgets.
     * */
    private OnItemClickListener applicationClickListener = new OnItemClickListener() {
        // Opens AppDetailsActivity for the Application tagged on the tapped item view, reordering
        // an existing details instance to the front.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            applicationClicked = (Application)view.getTag(R.id.application_tag_key);
            
            Intent activityIntent = new Intent();
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activityIntent.putExtra("application", applicationClicked);
            activityIntent.setClass(getApplicationContext(), AppDetailsActivity.class);
            startActivity(activityIntent);
        }
    };

    /**
     * Listener of the editor applications widgets.
     * */
    private OnItemClickListener editorsClickListener = new OnItemClickListener() {
        // Same behaviour as applicationClickListener, attached to the editor picks gallery and
        // grid.
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            applicationClicked = (Application)view.getTag(R.id.application_tag_key);
            
            Intent activityIntent = new Intent();
            activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activityIntent.putExtra("application", applicationClicked);
            activityIntent.setClass(getApplicationContext(), AppDetailsActivity.class);
            startActivity(activityIntent);
        }
    };

    @Override
	protected void onResume() {
	    super.onResume();
	    
	    // When the base class reports a pending refresh for this class's simple name, it is marked
	    // as done and a new fetch starts.
	    if(isRefresh(SocioMallAppsMainActivity.class.getSimpleName())){
	    	setRefreshed(SocioMallAppsMainActivity.class.getSimpleName());
	    	new DataFetcherAsyncTask().execute();
	    }

	    // Re-applies the mode for the current orientation every time the activity comes to the
	    // front.
	    tryResetOnlyGalleryMode();
	}

	/**
	 * Three items are built, but both popups add only the gallery and grid items. Each item calls
	 * switchView with whatever section layoutID holds when it is tapped.
	 */
	private void setupActionItems() {
		/* Defines several items to change the views of the applications widgets.
		 * Each item contains the specific view to change and the text to be shown. */
		final ActionItem galleryActionItem = new ActionItem();
		galleryActionItem.setTitle(getString(R.string.slider));
		galleryActionItem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				switchView(ViewType.GALLERY, layoutID);
			}
		});
		final ActionItem gridActionItem = new ActionItem();
		gridActionItem.setTitle(getString(R.string.thumbnails));
		gridActionItem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				switchView(ViewType.GRID, layoutID);
			}
		});
		final ActionItem listActionItem = new ActionItem();
		listActionItem.setTitle(getString(R.string.list));
		listActionItem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				switchView(ViewType.LIST, layoutID);
			}
		});
		
		// A new QuickAction anchored to the tapped button is built on every tap and replaces the
		// previous reference, which switchView later dismisses.
		findViewById(R.id.switch_layout_hot_apps_image_button).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				layoutID = R.id.hot_apps_layout;
				quickAction = new QuickAction(view);
				quickAction.addActionItem(galleryActionItem);
				quickAction.addActionItem(gridActionItem);
				quickAction.show();
			}
		});
		
		findViewById(R.id.switch_layout_packs_image_button).setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				layoutID = R.id.packs_layout;
				quickAction = new QuickAction(view);
				quickAction.addActionItem(galleryActionItem);
				quickAction.addActionItem(gridActionItem);
				quickAction.show();
			}
		});
    }
	
	/**
	 * Every child of the section is hidden, and the child whose id equals the list entry at
	 * viewType.ordinal() is shown; for example, GRID (ordinal 1) on hot_apps_layout shows
	 * hot_apps_sliding_grid. The height and caption work sits inside the child loop, so it runs
	 * once per child with the same result.
	 */
	private void switchView(ViewType viewType, int sectionID) {
        LinearLayout section = (LinearLayout) findViewById(sectionID);
		
		for (int i = 0; i < section.getChildCount(); i++) {
			View child = section.getChildAt(i);
			child.setVisibility(View.GONE);

			switch (sectionID) {
				case R.id.hot_apps_layout:
                    if (child.getId() == hotAppsSwitchView.get(viewType.ordinal())) {
		                child.setVisibility(View.VISIBLE);
	                }
					// Gallery mode uses the gallery height and shows the caption row. Any other
					// type, GRID or LIST, records GRID and hides the caption.
					if (viewType == ViewType.GALLERY) {
						HOT_APPS_SECTION_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						        LayoutSettings.GALLERY_SECTION_HEIGHT, getResources().getDisplayMetrics());
						showHotAppName.setVisibility(LinearLayout.VISIBLE);
						currentViewTypeHotApps = ViewType.GALLERY;
					} else {
                        currentViewTypeHotApps = ViewType.GRID;
                        if (expandedSection != ExpandedSection.HOT_APPS) {
						    HOT_APPS_SECTION_HEIGHT = getGridModeHeight();
                        } else {
                            HOT_APPS_SECTION_HEIGHT = getExpandedSectionHeight(HOT_APPS_SECTION_HEIGHT);
                        }	
						showHotAppName.setVisibility(LinearLayout.GONE);
						// An empty fetched list hides the grid widget. A null list, from a failed
						// fetch or no finished fetch, leaves it as is.
						if (appsOnConfigChange != null && appsOnConfigChange.getHotApps() != null
								&& appsOnConfigChange.getHotApps().size() == 0)
							findViewById(R.id.hot_apps_sliding_grid).setVisibility(View.GONE);
						updateHotAppsGrid();
					}
					// Fresh params are applied once the height is decided, replacing whatever
					// params the section had.
					findViewById(R.id.hot_apps_layout).setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, HOT_APPS_SECTION_HEIGHT));
					break;
				case R.id.packs_layout:
	                if (child.getId() == packsSwitchView.get(viewType.ordinal())) {
		                child.setVisibility(View.VISIBLE);
	                }
					// Editor picks counterpart of the hot apps branch, writing
					// PACKS_SECTION_HEIGHT and currentViewTypeEditors.
					if (viewType == ViewType.GALLERY) {
	                    currentViewTypeEditors = ViewType.GALLERY;
						PACKS_SECTION_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						        LayoutSettings.GALLERY_SECTION_HEIGHT, getResources().getDisplayMetrics());
						showEditorAppName.setVisibility(LinearLayout.VISIBLE);
					} else {
                        currentViewTypeEditors = ViewType.GRID;
                        if (expandedSection != ExpandedSection.HOT_APPS) {
                            PACKS_SECTION_HEIGHT = getGridModeHeight();	
                        } else {
                            PACKS_SECTION_HEIGHT = getExpandedSectionHeight(PACKS_SECTION_HEIGHT);
                        }
						showEditorAppName.setVisibility(LinearLayout.GONE);
						// Same empty-list rule as the hot apps branch, using the editor picks
						// list.
						if (appsOnConfigChange != null && appsOnConfigChange.getEditorPicksApps() != null
								&& appsOnConfigChange.getEditorPicksApps().size() == 0) {
							findViewById(R.id.editor_picks_sliding_grid).setVisibility(View.GONE);
						}
						updateEditorPicksGrid();
					}
					findViewById(R.id.packs_layout).setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, PACKS_SECTION_HEIGHT));
					break;
			}
		}

		// Closes the popup that triggered the switch. It also runs when orientation code calls
		// switchView, closing any popup still open.
		if (quickAction != null) {
			quickAction.dismiss();
		}
	}

    /**
     * Screens taller than MEDIUM_RES px get GRID_SECTION_HEIGHT dip, others
     * GRID_SECTION_HEIGHT_LDPI, converted to px with the display density; for example, 120 dip at
     * density 2.0 gives 240 px.
     */
    private int getGridModeHeight() {
        return (windowHeight > LayoutSettings.MEDIUM_RES) ?
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LayoutSettings.GRID_SECTION_HEIGHT,
                        getResources().getDisplayMetrics())
                :
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LayoutSettings.GRID_SECTION_HEIGHT_LDPI,
                        getResources().getDisplayMetrics());
    }
	
	/**
	 * Only the two buttons registered in initView reach here; other ids fall through. Unlike the
	 * logo, the expand button does not finish this activity.
	 */
	@Override
	public void onClick(View v) {
	    Intent activityHomeIntent;
		
	    switch (v.getId()) {
	    case R.id.expand_app_image_button:
	    	activityHomeIntent = new Intent();
	    	activityHomeIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    	activityHomeIntent.setClass(getApplicationContext(), SocioMallHome.class);
	    	startActivity(activityHomeIntent);
	    	break;
	    case R.id.search_image_button:
		    Intent activityIntent = new Intent();
	        activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        // The extra key is used exactly as spelled here, so any reader of this extra has to
	        // use the same string.
	        activityIntent.putExtra("tabRequiered", SearchActivity.SearchType.APPLICATIONS);
	        activityIntent.setClass(getApplicationContext(), SearchTabActivity.class);
	        startActivity(activityIntent);

		    break;
	    }
	}
	
    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground on a worker thread.
     * onCreate, onNewIntent and onResume each start a new task, so more than one can be in flight.
     */
    private class DataFetcherAsyncTask extends AsyncTask<Void, Void, DataHolder>{
    	@Override
    	protected void onPreExecute() {
			showDialog(PROGRESS_DIALOG);
			// Clearing these makes both buy buttons inert until the galleries report a new
			// selection.
			currentEditorApp = null;
			currentHotApp = null;
			resetCaptions();
    	}
    	
    	private void resetCaptions(){
			((TextView) findViewById(R.id.txtNameApp)).setText("");
			((TextView) findViewById(R.id.txtNameHotApp)).setText("");
			((Button) findViewById(R.id.btnDownloadOrBuyApp)).setText("");
			((Button) findViewById(R.id.btnDownloadOrBuyHotApp)).setText("");
			((Button) findViewById(R.id.btnDownloadOrBuyApp)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			((Button) findViewById(R.id.btnDownloadOrBuyHotApp)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    	}
	    
    	@Override
	    protected void onPostExecute(DataHolder result) {
    		// Dismisses through the field set by onCreateDialog; the null check covers a dialog
    		// that was never created.
    		if (dialog != null) dialog.dismiss();
        	
	    	// doInBackground always returns a holder, though its lists may be null. Storing it
	    	// makes it the data handed over on rotation and reused by onNewIntent.
	    	if (result != null) {
	    		appsOnConfigChange = result;
	            setAppsFromDataHolder(result);
	    	}
	    }

	    @Override
	    protected DataHolder doInBackground(Void... params) {
		    // The two fetches run in order. If the hot apps fetch throws, the editor fetch is
		    // skipped and both lists stay null. If only the second throws, the hot list is kept
		    // and the editor list is null.
		    hotApps = null;
		    editorPicksApps = null; 
		    
	    	try {
                hotApps = dataFetcher.getApplicationsForBundle(getApplicationContext(),
                        getString(R.string.rest_hot_apps_bundle));
                editorPicksApps = dataFetcher.getApplicationsForBundle(getApplicationContext(),
                        getString(R.string.rest_editor_bundle));

		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		    
		    return new DataHolder(hotApps, editorPicksApps);
	    }
    }
    
    /**
     * Pairs the two lists, either of which may be null. Being a static nested class, a retained
     * instance holds no reference to the activity that made it.
     */
    private static class DataHolder {
    	private List<Application> hotApps;
    	private List<Application> editorPicksApps;
    	
    	public DataHolder(List<Application> hotApps, List<Application> editorPicks) {
			this.hotApps = hotApps;
			this.editorPicksApps = editorPicks;
    	}
    	
    	public List<Application> getHotApps() {
    		return hotApps;
    	}
    	
    	public List<Application> getEditorPicksApps() {
    		return editorPicksApps;
    	}
    }

    /** Scroll down the entire view to show the section text bar.*/
    private void scrollToBottom(boolean show) {
        // Scrolls vertically to windowHeight px and keeps the horizontal offset; a false argument
        // does nothing.
        if (show) {
            mainScrollView.smoothScrollTo(mainScrollView.getScrollX(), windowHeight);
        }
    }

    private void setupAppDetailsView(Application application) {
    }
    
    private void setupBundleDetailsView(Bundle bundle) {
    }

    /**
     * Hides every mainLayout child outside the expanded section's id list. It sizes that section
     * to the window height minus the media bar and its title bar, hides its switch button, and
     * records the section in the shared static.
     */
    private void expandSection(ExpandedSection sectionToExpand) {
        // Shows only the sections to be displayed:
        for (int i = 0; i < mainLayout.getChildCount(); i++) {
            View layoutChild = mainLayout.getChildAt(i);

            // In addition, if you not exists the group of views to expand,
            // the current section is hidden.
            if (!(sectionToExpand == ExpandedSection.HOT_APPS ? hotAppsViews : packsViews).contains(layoutChild.getId())) {
                layoutChild.setVisibility(View.GONE);
            }
        }

        // Sets the height of the expanded section:
	    LinearLayout layout = (LinearLayout) findViewById((sectionToExpand == ExpandedSection.HOT_APPS) ? R.id.hot_apps_layout : R.id.packs_layout);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT, getExpandedSectionHeight(layout.getId())));

        // Hide the change layout button:
		if (sectionToExpand == ExpandedSection.HOT_APPS) {
			findViewById(R.id.switch_layout_hot_apps_image_button).setVisibility(View.GONE);
        } else if (sectionToExpand == ExpandedSection.PACKS) {
			findViewById(R.id.switch_layout_packs_image_button).setVisibility(View.GONE);
        }
		expandedSection = sectionToExpand;
    }

	/**
	 * Shows every mainLayout child again and gives the previously expanded section its stored
	 * height; with NONE this resizes the packs section. Both switch buttons are then shown and the
	 * state returns to NONE.
	 */
	private void resetSections() {
		// Show all sections:
		for (int i = 0; i < mainLayout.getChildCount(); i++) {
			View layoutChild = mainLayout.getChildAt(i);
			layoutChild.setVisibility(View.VISIBLE);
		}

		// Set original section height:
		findViewById((expandedSection == ExpandedSection.HOT_APPS) ? R.id.hot_apps_layout : R.id.packs_layout).setLayoutParams(new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			(expandedSection == ExpandedSection.HOT_APPS) ? HOT_APPS_SECTION_HEIGHT : PACKS_SECTION_HEIGHT));

		// Show layout change buttons:
		findViewById(R.id.switch_layout_hot_apps_image_button).setVisibility(View.VISIBLE);
		findViewById(R.id.switch_layout_packs_image_button).setVisibility(View.VISIBLE);
		expandedSection = ExpandedSection.NONE;
	}

    /** Get the maximum section height in case it is expanded.
     * Parameter id : Is the id of the section layout (hot apps or packs), each section has a bar layout that occupy some space in the window. */
	private int getExpandedSectionHeight(int id) {
		int titleBarHeight = 0;
		switch (id) {
			case R.id.hot_apps_layout:
				titleBarHeight = findViewById(R.id.hot_apps_title_bar_layout).getHeight();
				break;
			case R.id.packs_layout:
				titleBarHeight = findViewById(R.id.packs_title_bar_layout).getHeight();
				break;
		}
		// The title bar and media bar heights are 0 until layout has run, so an early call returns
		// the full windowHeight; an id matching neither case also leaves titleBarHeight at 0. Example: 800 - 50
		// (media bar) - 40 (title bar) = 710px.
		return windowHeight - findViewById(R.id.media_bar).getHeight() - titleBarHeight;
	}

	/**
	 * Static read of the shared state, so it reflects whichever instance last changed it.
	 */
	public static ExpandedSection getExpandedSection() {
		return expandedSection;
	}
    
    private boolean isLandscapeOn() {
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }
    
    /**
     * Sets both sections to one height: 110 dip on screens taller than MEDIUM_RES px, otherwise
     * GRID_SECTION_HEIGHT_LDPI_VERTICAL dip. It then invalidates the packs layout and refreshes
     * both grids.
     */
    private void setVerticalLayoutGrid() {
        if (windowHeight > LayoutSettings.MEDIUM_RES) {
            GRID_VERTICAL_SECTION_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    110, getResources().getDisplayMetrics());
        } else {
            GRID_VERTICAL_SECTION_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    LayoutSettings.GRID_SECTION_HEIGHT_LDPI_VERTICAL, getResources().getDisplayMetrics());
        }
        
        findViewById(R.id.hot_apps_layout).setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, GRID_VERTICAL_SECTION_HEIGHT));
        
        findViewById(R.id.packs_layout).setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, GRID_VERTICAL_SECTION_HEIGHT));
        
        findViewById(R.id.packs_layout).postInvalidate();
        
        updateGrid();
    }

    /**
     * In landscape the grids get 0 instead of windowHeight. Each non-null list fills its gallery
     * and grid, with the editor picks grid using its own setter. A null list leaves both widgets
     * as they were, and an empty list hides that section's grid.
     */
    private void setAppsFromDataHolder(DataHolder holder){
	    int gridWindowHeight = 0;
	    if (!isLandscapeOn())
	        gridWindowHeight = windowHeight;
	    
		if (holder.getHotApps() != null) {
			((GalleryAppsWidget) findViewById(R.id.hot_apps_gallery_apps_widget)).setApplications(holder.getHotApps(), getClass());
            ((AppsSlidingGridViewWidget) findViewById(R.id.hot_apps_sliding_grid)).setApplications(holder.getHotApps(), getClass(), gridWindowHeight);
		}
		if (holder.getEditorPicksApps() != null) {
			((GalleryAppsWidget) findViewById(R.id.editor_picks_gallery_widget)).setApplications(holder.getEditorPicksApps(), getClass());
            ((AppsSlidingGridViewWidget) findViewById(R.id.editor_picks_sliding_grid)).setApplicationsEditorPicks(holder.getEditorPicksApps(), getClass(), gridWindowHeight);
        }
		if (holder.getHotApps() != null && holder.getHotApps().size() == 0) findViewById(R.id.hot_apps_sliding_grid).setVisibility(View.GONE);
		if (holder.getEditorPicksApps() != null && holder.getEditorPicksApps().size() == 0) findViewById(R.id.editor_picks_sliding_grid).setVisibility(View.GONE);
	}
	
    private void setOnlyGalleryMode() {
        // switchView also records GALLERY as the current type of each section; the user's
        // choices are put back for portrait.
        ViewType chosenEditors = currentViewTypeEditors;
        ViewType chosenHotApps = currentViewTypeHotApps;
        switchView(ViewType.GALLERY, R.id.hot_apps_layout);
    	switchView(ViewType.GALLERY, R.id.packs_layout);
    	currentViewTypeEditors = chosenEditors;
    	currentViewTypeHotApps = chosenHotApps;
    	// Hiding both switch buttons keeps the user from leaving gallery mode while in landscape.
    	findViewById(R.id.switch_layout_hot_apps_image_button).setVisibility(View.GONE);
		findViewById(R.id.switch_layout_packs_image_button).setVisibility(View.GONE);
    }
    
    /**
     * Any orientation other than portrait gets gallery-only mode.
     */
    private void tryResetOnlyGalleryMode() {
    	if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
    		resetOnlyGalleryMode();
    	} else {
    		setOnlyGalleryMode();
    	}
    }

    /**
     * Re-applies the remembered types, which are only ever GALLERY or GRID because switchView
     * records GRID for anything else, then shows both switch buttons again.
     */
    private void resetOnlyGalleryMode() {
        switchView(currentViewTypeEditors, R.id.packs_layout);
        switchView(currentViewTypeHotApps, R.id.hot_apps_layout);
		findViewById(R.id.switch_layout_hot_apps_image_button).setVisibility(View.VISIBLE);
		findViewById(R.id.switch_layout_packs_image_button).setVisibility(View.VISIBLE);
    }
    
    /**
     * NONE means both sections are shown at their normal heights with their switch buttons
     * visible.
     */
    public enum ExpandedSection {
		HOT_APPS,
		PACKS,
		NONE;
	}
}
