/*
 * Shows one of two application lists, editor picks or hot apps, in a screen with a section for
 * each. Each section has a gallery and a grid view, and a button that opens the selected app's
 * permissions screen. The list named by the launching intent is fetched on a background task
 * behind a progress dialog. The result is handed to that section's widgets and retained, so a
 * configuration change can show it without fetching again. The expanded section and the section
 * heights chosen in switchView are static fields, which resetSections reads and other classes
 * reach through getExpandedSection. When a new intent reaches the running instance, the screen
 * being left is pushed onto a stack, which the Back key pops to relaunch that screen.
 */
package com.calviria.sociomall.ui.activity.apps;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.ui.activity.SocioMallHome;
import com.calviria.sociomall.ui.activity.SocioMallMenuActivity;
import com.calviria.sociomall.ui.activity.search.SearchActivity;
import com.calviria.sociomall.ui.activity.search.SearchTabActivity;
import com.calviria.sociomall.ui.activity.util.LayoutSettings;
import com.calviria.sociomall.ui.widget.dialog.SocioMallProgressDialog;
import com.calviria.sociomall.ui.widget.gallery.GalleryAppsWidget;
import com.calviria.sociomall.ui.widget.grid.AppsSlidingGridViewWidget;
import com.calviria.sociomall.ui.widget.mediabar.MediaBarWidget;
import com.calviria.sociomall.ui.widget.quickaction.ActionItem;
import com.calviria.sociomall.ui.widget.quickaction.QuickAction;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;

public class EditorPicksActivity extends SocioMallMenuActivity implements OnClickListener {

	/**
	 * Intent extra key holding an ActivityEnum; handleIntent reads it, and onKeyDown writes it
	 * when relaunching a screen from the back stack.
	 */
	public static final String ACTIVITY_ENUM = "activityEnum";

	/**
	 * Picks which list this screen fetches and fills; set from the intent and pushed onto
	 * stackActivity for Back navigation.
	 */
	public enum ActivityEnum {
		EDITOR_PICKS, HOT_APPS
	};

	/**
	 * Which section fills the screen; NONE means both are shown, at the heights restored by
	 * resetSections.
	 */
	public enum EditorPicksExpandedSection {
		EDITOR_PICKS, HOT_APPS, NONE
	}
	
	/**
	 * The ordinal of each constant indexes hotAppsSwitchView and packsSwitchView, so this order
	 * must match the order of view ids in those lists: GALLERY is 0, GRID is 1, LIST is 2.
	 */
	private enum ViewType {
		GALLERY, GRID, LIST
	};

	private static final int PROGRESS_DIALOG = 1;
	private static final int PLEASE_WAIT_DIALOG = 2;
	/**
	 * Created once by onCreateDialog and reused; DataFetcherAsyncTask dismisses it when a fetch
	 * ends.
	 */
	private SocioMallProgressDialog dialog;
	private DataFetcher dataFetcher;
	private ActivityEnum activityEnum;
	/**
	 * Id of the section whose switch button last opened the popup; the popup's action items pass
	 * it to switchView.
	 */
	private int layoutID;
	private LinearLayout mainLayout;
	private QuickAction quickAction;
	/**
	 * Application last selected in the editor picks gallery, read by its download or buy button,
	 * which does nothing while this is null; currentHotApp plays the same role for hot apps.
	 */
	private Application currentEditorApp;
	private Application currentHotApp;
	/**
	 * appsOnConfigChange holds the result of the latest successful fetch in this instance, and
	 * dataOnConfigChanges the holder carried over from the previous instance;
	 * onRetainNonConfigurationInstance prefers the first.
	 */
	private DataHolder appsOnConfigChange;
	private DataHolder dataOnConfigChanges;
	/**
	 * Screens to return to on Back, most recent on top; filled in onNewIntent and emptied by
	 * onKeyDown.
	 */
	private Stack<EditorPicksActivity.ActivityEnum> stackActivity;
	/**
	 * False only between a Back relaunch in onKeyDown and the onNewIntent it causes, so that
	 * relaunch does not push its screen back onto the stack.
	 */
	private boolean backButton = true;
	private int windowHeight;
	
	/**
	 * Static, so the value is shared by every instance and outlives recreation; the two heights
	 * below are pixel sizes last computed by switchView and restored by resetSections.
	 */
	private static EditorPicksExpandedSection expandedSection;
	private static int EDITOR_PICKS_SECTION_HEIGHT;
	private static int HOT_APPS_SECTION_HEIGHT;
	
	/** A click detector listener for all the applications. */
	private AdapterView.OnItemClickListener applicationClickListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The clicked view carries its Application under the application tag key; the task
			// opens its details screen.
			new AppDetailsAsyncTask().execute((Application) v.getTag(R.id.application_tag_key));
		}
	};

	/**
	 * One id per ViewType, in ordinal order; switchView shows the child whose id equals the entry
	 * at the chosen ordinal. For GRID, ordinal 1, that is the sliding grid.
	 */
	private ArrayList<Integer> hotAppsSwitchView = new ArrayList<Integer>(Arrays.asList(R.id.hot_apps_gallery_apps_widget,
			R.id.hot_apps_sliding_grid_widget, R.id.hot_apps_list_view));
	private ArrayList<Integer> packsSwitchView = new ArrayList<Integer>(Arrays.asList(R.id.editor_picks_gallery_apps_widget,
			R.id.editor_picks_sliding_grid, R.id.editor_picks_list_view));
	/**
	 * Children of the main layout that stay visible when that section is expanded: the section
	 * itself and its title bar.
	 */
	private ArrayList<Integer> hotAppsViews = new ArrayList<Integer>(Arrays.asList(R.id.hot_apps_layout, R.id.hot_apps_title_bar_layout));
	private ArrayList<Integer> packsViews = new ArrayList<Integer>(Arrays.asList(R.id.editor_picks_layout, R.id.editor_picks_title_bar_layout));
	
	/** {@inheritDoc} */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The stack and the window height must exist before initView and the fetch tasks use them.
		stackActivity = new Stack<EditorPicksActivity.ActivityEnum>();
		windowHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		dataFetcher = DataFetcher.getInstance();
		// handleIntent sets activityEnum and the static expanded section, which initView reads
		// through disableButtonForThisView and expandSection, so it runs first.
		handleIntent(getIntent());

		// Non-null after a configuration change: the holder the previous instance retained, which
		// lets the lists be shown without a new fetch.
		dataOnConfigChanges = (DataHolder) getLastNonConfigurationInstance();

		initView();

		if (dataOnConfigChanges == null) {
			new DataFetcherAsyncTask().execute();
		} else {
			setAppsFromDataHolder(dataOnConfigChanges);
		}

		super.onCreate(savedInstanceState);
	}


	/**
	 * This method handles the intent from the previous activity.
	 * 
	 * 
	 * @param intent
	 */
	private void handleIntent(final Intent intent) {
		// An intent without extras keeps the previous activityEnum, so the first intent must carry
		// ACTIVITY_ENUM for the switch below to have a value.
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			activityEnum = (ActivityEnum) bundle.get(ACTIVITY_ENUM);
		}

		// Each screen starts with its own section expanded, replacing any NONE state left by
		// resetSections.
		switch (activityEnum) {
		case EDITOR_PICKS:
			expandedSection = EditorPicksExpandedSection.EDITOR_PICKS;
			break;
		case HOT_APPS:
			expandedSection = EditorPicksExpandedSection.HOT_APPS;
			break;
		}
	}

	/**
	 * Method that initializes the view in this Activity.
	 */
	private void initView() {

		// Also called from onNewIntent, so the layout and all listeners are rebuilt for each new
		// screen.
		setContentView(R.layout.editor_picks);

		// Locate the main layout in which the sections are .
		mainLayout = (LinearLayout) findViewById(R.id.main_editor_picks_layout);
		// Disables the media bar icon for the screen now shown and enables the other; relies on
		// expandedSection already set by handleIntent.
		disableButtonForThisView();
		findViewById(R.id.search_image_button).setOnClickListener(this);
		ImageView logo = (ImageView) findViewById(R.id.logo_image_view);
		logo.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				finish();
				// The logo closes this screen and opens the home screen.
				startActivity(new Intent(EditorPicksActivity.this, SocioMallHome.class));
			}
		});
		
		setupActionItems();
		// setupCursorsAndWidgets declares checked exceptions; any of them is printed and the rest
		// of the view setup still runs.
		try {
			setupCursorsAndWidgets();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Each download or buy button opens the permissions screen for the application last
		// selected in its gallery; REORDER_TO_FRONT brings a running instance of that screen
		// forward instead of stacking a new one.
		findViewById(R.id.btnDownloadOrBuyApp).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (currentEditorApp != null) {
					final Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("application", currentEditorApp);
					intent.setClass(getApplicationContext(), AppPermissionsActivity.class);
					startActivity(intent);
				}
			}
		});
		
		findViewById(R.id.btnDownloadOrBuyHotApp).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (currentHotApp != null) {
					final Intent intent = new Intent();
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("application", currentHotApp);
					intent.setClass(getApplicationContext(), AppPermissionsActivity.class);
					startActivity(intent);
				}
			}
		});
		
		// Applied last, once every view it hides or resizes exists.
		expandSection(expandedSection);
	}

	/** {@inheritDoc} */
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Returns the freshly fetched lists if a fetch succeeded in this instance, otherwise the
		// holder carried over from the previous one, which may be null.
		return appsOnConfigChange == null ? dataOnConfigChanges : appsOnConfigChange;
	}

	/**
	 * Method that disables the button for {@code EditorPicksActivity}.
	 */
	private void disableButtonForThisView() {
		MediaBarWidget mediaBar = (MediaBarWidget) findViewById(R.id.media_bar);
		// There is no case for NONE, so both icons keep their current state when no section is
		// expanded.
		switch(expandedSection) {
		case EDITOR_PICKS:
			mediaBar.findViewById(R.id.hot_apps_image_view).setEnabled(true);
			mediaBar.findViewById(R.id.editors_choice_image_view).setEnabled(false);
			break;
		case HOT_APPS:
			mediaBar.findViewById(R.id.hot_apps_image_view).setEnabled(false);
			mediaBar.findViewById(R.id.editors_choice_image_view).setEnabled(true);
			break;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		// A normal navigation records the screen being left. After a Back relaunch the flag is
		// false and nothing is pushed, and it is then reset for the next intent.
		if (backButton) {
			stackActivity.push(activityEnum);
		}
		backButton = true;
		// handleIntent must run before initView, which reads the new expanded section.
		handleIntent(intent);
		initView();
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		 // Both grids are resized to the window height each time the screen returns.
		 updateGrid();
		// When isRefresh reports true for this class's simple name, setRefreshed is called with
		// the same key before the lists are fetched again.
		if (isRefresh(EditorPicksActivity.class.getSimpleName())) {
			setRefreshed(EditorPicksActivity.class.getSimpleName());
			new DataFetcherAsyncTask().execute();
		}
		super.onResume();
	}
	
	private void updateGrid() {
		((AppsSlidingGridViewWidget) findViewById(R.id.hot_apps_sliding_grid_widget)).updateGrid(EditorPicksActivity.class, windowHeight);
		((AppsSlidingGridViewWidget) findViewById(R.id.editor_picks_sliding_grid)).updateGrid(EditorPicksActivity.class, windowHeight);
	}

	/** {@inheritDoc} */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case PROGRESS_DIALOG:
			// The dialog is built once per instance and returned on later requests.
			if (dialog == null) {
				dialog = new SocioMallProgressDialog(this, getString(R.string.updating_caps));
			}
			return dialog;
		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * Method that set up the cursors and the widgets used in the Activity.
	 * 
	 * @throws IOException
	 * @throws JSONException
	 * @throws GeneralSecurityException
	 * @throws URISyntaxException
	 */
	private void setupCursorsAndWidgets() throws JSONException, IOException, URISyntaxException,
			GeneralSecurityException {

		// Get the widgets and set the on item click listener
		((GalleryAppsWidget) findViewById(R.id.hot_apps_gallery_apps_widget))
				.setOnItemClickListener(applicationClickListener);
		((AppsSlidingGridViewWidget) findViewById(R.id.hot_apps_sliding_grid_widget))
				.setOnItemClickListener(applicationClickListener);
		((GalleryAppsWidget) findViewById(R.id.editor_picks_gallery_apps_widget))
				.setOnItemClickListener(applicationClickListener);
		((AppsSlidingGridViewWidget) findViewById(R.id.editor_picks_sliding_grid))
				.setOnItemClickListener(applicationClickListener);

		((GalleryAppsWidget) findViewById(R.id.hot_apps_gallery_apps_widget))
				.setOnItemSelectedListener(new OnItemSelectedListener() 
				{

					
					// Updates the hot apps caption and buy button for the newly selected item. A
					// free app shows the free label with the free icon, and a paid app shows its
					// price with the cart icon.
					public void onItemSelected(AdapterView<?> parent, View v, int position,
							long id) 
					{		
						// v is null when the gallery has nothing selected; the captions stay.
						if (v == null) {
							return;
						}
						TextView txt = (TextView) findViewById(R.id.txtNameHotApp);
						currentHotApp = (Application)v.getTag(R.id.application_tag_key);
						String s = currentHotApp.getName();
						txt.setText(s);
						if (!currentHotApp.isPaid())
						{
							s = getString(R.string.free_caps);
							((Button)findViewById(R.id.btnDownloadOrBuyHotApp)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_slider_title_free, 0, 0, 0);
						}
						else
						{
							s = currentHotApp.getPriceAsString();
							((Button)findViewById(R.id.btnDownloadOrBuyHotApp)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_slider_title_cart, 0, 0, 0);
						}
						((Button)findViewById(R.id.btnDownloadOrBuyHotApp)).setText(s);
					}

					
					public void onNothingSelected(AdapterView<?> parent) 
					{
					}

				});

		((GalleryAppsWidget) findViewById(R.id.editor_picks_gallery_apps_widget))
		.setOnItemSelectedListener(new OnItemSelectedListener() 
		{

			
			// Same as the hot apps listener, but sets currentEditorApp, the editor picks caption
			// and its button.
			public void onItemSelected(AdapterView<?> parent, View v, int position,
					long id) 
			{		
				// v is null when the gallery has nothing selected; the captions stay.
				if (v == null) {
					return;
				}
				TextView txt = (TextView) findViewById(R.id.txtNameApp);
				currentEditorApp = (Application)v.getTag(R.id.application_tag_key);
				String s = currentEditorApp.getName();
				txt.setText(s);
				if (!currentEditorApp.isPaid())
				{
					s = getString(R.string.free_caps);
					((Button)findViewById(R.id.btnDownloadOrBuyApp)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_slider_title_free, 0, 0, 0);
				}
				else
				{
					s = currentEditorApp.getPriceAsString();
					((Button)findViewById(R.id.btnDownloadOrBuyApp)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_slider_title_cart, 0, 0, 0);
				}
				((Button)findViewById(R.id.btnDownloadOrBuyApp)).setText(s);
			}

			
			public void onNothingSelected(AdapterView<?> parent) 
			{
			}

		});

		// Get the Editors Picks and Hot Apps
		new DataFetcherAsyncTask().execute();

	}

	/**
	 * Builds the popup items once. Each item calls switchView with layoutID, which the section
	 * buttons below set just before showing the popup, so one set of items serves both sections.
	 */
	private void setupActionItems() {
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
		findViewById(R.id.switch_layout_hot_apps_image_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				layoutID = R.id.hot_apps_layout;
				// A new popup anchored to the pressed button is made on every press; switchView
				// dismisses it through the quickAction field.
				quickAction = new QuickAction(v);
				quickAction.addActionItem(galleryActionItem);
				quickAction.addActionItem(gridActionItem);
				quickAction.show();
			}
		});
		findViewById(R.id.switch_layout_editor_picks_image_button).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				layoutID = R.id.editor_picks_layout;
				quickAction = new QuickAction(v);
				quickAction.addActionItem(galleryActionItem);
				quickAction.addActionItem(gridActionItem);
				quickAction.show();
			}
		});
	}

	/**
	 * Hides every child of the section, shows only the one matching the view type, then sets the
	 * section height. Gallery gets the LayoutSettings gallery height; grid gets the grid height,
	 * or the full expanded height when this section is the expanded one. The height is stored in
	 * the static field that resetSections reuses. Example: 200 dp at density 1.5 gives 300 px.
	 */
	private void switchView(ViewType viewType, int sectionID) {
		LinearLayout section = (LinearLayout) findViewById(sectionID);
		for (int i = 0; i < section.getChildCount(); ++i) {
			View child = section.getChildAt(i);
			child.setVisibility(View.GONE);
			switch(sectionID) {
			case R.id.editor_picks_layout:
				if (child.getId() == packsSwitchView.get(viewType.ordinal())) {
					child.setVisibility(View.VISIBLE);
				}
				if(viewType == ViewType.GALLERY) {
					EDITOR_PICKS_SECTION_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LayoutSettings.GALLERY_SECTION_HEIGHT,
							getResources().getDisplayMetrics());
					// The show layout is visible only in gallery mode; the else branch hides it.
					findViewById(R.id.show_editor_apps_layout).setVisibility(View.VISIBLE);
				} else {
					if(expandedSection != EditorPicksExpandedSection.EDITOR_PICKS) {
					EDITOR_PICKS_SECTION_HEIGHT = getGridModeHeight();
					} else {
						EDITOR_PICKS_SECTION_HEIGHT = getExpandedSectionHeight(R.id.editor_picks_layout);
					}
					findViewById(R.id.show_editor_apps_layout).setVisibility(View.GONE);
				}
				findViewById(R.id.editor_picks_layout).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
						EDITOR_PICKS_SECTION_HEIGHT));
				break;
			case R.id.hot_apps_layout:
				if (child.getId() == hotAppsSwitchView.get(viewType.ordinal())) {
					child.setVisibility(View.VISIBLE);
				}
				if(viewType == ViewType.GALLERY) {
					HOT_APPS_SECTION_HEIGHT = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LayoutSettings.GALLERY_SECTION_HEIGHT,
							getResources().getDisplayMetrics());
					findViewById(R.id.show_hot_apps_layout).setVisibility(View.VISIBLE);
				} else {
					if(expandedSection != EditorPicksExpandedSection.HOT_APPS) {
					HOT_APPS_SECTION_HEIGHT = getGridModeHeight();
					} else {
						HOT_APPS_SECTION_HEIGHT = getExpandedSectionHeight(R.id.hot_apps_layout);
					}
					findViewById(R.id.show_hot_apps_layout).setVisibility(View.GONE);
				}
				findViewById(R.id.hot_apps_layout).setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
						HOT_APPS_SECTION_HEIGHT));
				break;
			}
		}
		// quickAction must already exist; switchView is only called from the popup's items, so it
		// does.
		quickAction.dismiss();
	}
	
	/**
	 * Converts a dp height to pixels for a section in grid mode. In portrait the dp value depends
	 * on whether windowHeight, the display height in pixels read in onCreate, exceeds MEDIUM_RES.
	 * In landscape it is 300 dp in both branches, 450 px at density 1.5.
	 */
	private int getGridModeHeight() {
		if(!isLandscapeOn()) {
			if(windowHeight > LayoutSettings.MEDIUM_RES) {
				return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LayoutSettings.GRID_SECTION_HEIGHT,
						getResources().getDisplayMetrics());
			} else {
				return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LayoutSettings.GRID_SECTION_HEIGHT_LDPI,
						getResources().getDisplayMetrics());
			}
		} else {
			if(windowHeight > LayoutSettings.MEDIUM_RES) {
				return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
						getResources().getDisplayMetrics());
			} else {
				return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300,
						getResources().getDisplayMetrics());
			}
		}
	}

	/**
	 * Only the search button is registered with this listener; it opens the search tabs on the
	 * applications tab, and REORDER_TO_FRONT brings a running instance forward.
	 */
	public void onClick(View v) {
		final Intent intent;
		switch (v.getId()) {
		case R.id.search_image_button:
			intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra("tabRequiered", SearchActivity.SearchType.APPLICATIONS);
			intent.setClass(getApplicationContext(), SearchTabActivity.class);
			startActivity(intent);
			break;
		}
	}
	
	/**
	 * Hides every main layout child outside the chosen section's list, leaving that section and
	 * its title bar, then stretches the section to the height left on screen. HOT_APPS picks the
	 * hot apps views, and any other value, NONE included, picks the editor picks views. Both show
	 * layouts are hidden, and the choice is stored in the static field.
	 */
	private void expandSection(EditorPicksExpandedSection sectionToExpand) {
		for (int i = 0; i < mainLayout.getChildCount(); ++i) {
			View layoutChild = mainLayout.getChildAt(i);
			if (!(sectionToExpand == EditorPicksExpandedSection.HOT_APPS ? hotAppsViews : packsViews).contains(layoutChild.getId()))
				layoutChild.setVisibility(View.GONE);
		}
		
				LinearLayout layout = (LinearLayout) findViewById(sectionToExpand == EditorPicksExpandedSection.HOT_APPS ? 
																R.id.hot_apps_layout : R.id.editor_picks_layout);
				layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
						getExpandedSectionHeight(layout.getId())));
		
		findViewById(R.id.show_hot_apps_layout).setVisibility(View.GONE);
		findViewById(R.id.show_editor_apps_layout).setVisibility(View.GONE);
		
		expandedSection = sectionToExpand;
	}
	
	/**
	 * Display height minus the top logo and search bar, the media bar and this section's title
	 * bar. Example: an 800 px display with bars of 60, 50 and 40 px leaves 650 px. Before the
	 * first layout pass getHeight reports 0 for these bars, so the result is then the whole
	 * display height; DataFetcherAsyncTask expands again once data arrives.
	 */
	private int getExpandedSectionHeight(int id) {
		int titleBarHeight = 0;
		switch (id) {
		case R.id.editor_picks_layout:
			titleBarHeight = findViewById(R.id.editor_picks_title_bar_layout).getHeight();
			break;
		case R.id.hot_apps_layout:
			titleBarHeight = findViewById(R.id.hot_apps_title_bar_layout).getHeight();
			break;
		}
		
		return getWindowManager().getDefaultDisplay().getHeight() - 
				findViewById(R.id.top_logo_and_search_layout).getHeight() - findViewById(R.id.media_bar).getHeight() - titleBarHeight;
	}
	
	/**
	 * Makes every section visible and gives the one that was expanded back the height switchView
	 * last stored for it. It reads expandedSection before setting it to NONE, so that step must
	 * stay last.
	 */
	private void resetSections() {
		for (int i = 0; i < mainLayout.getChildCount(); ++i) {
			View layoutChild = mainLayout.getChildAt(i);
			layoutChild.setVisibility(View.VISIBLE);
		}
		
		findViewById(expandedSection == EditorPicksExpandedSection.HOT_APPS ? R.id.hot_apps_layout : R.id.editor_picks_layout).setLayoutParams(
					new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							expandedSection == EditorPicksExpandedSection.HOT_APPS ? HOT_APPS_SECTION_HEIGHT :  EDITOR_PICKS_SECTION_HEIGHT));
		findViewById(R.id.switch_layout_hot_apps_image_button).setVisibility(View.VISIBLE);
		findViewById(R.id.switch_layout_editor_picks_image_button).setVisibility(View.VISIBLE);
		expandedSection = EditorPicksExpandedSection.NONE;
	}
	
	/**
	 * Lets other classes read the section state without an instance of this screen; the value is
	 * the one last set by any instance.
	 */
	public static EditorPicksExpandedSection getExpandedSection() {
		return expandedSection;
	}
	
	/**
	 * The application is passed under the extra key application, the same key the download buttons
	 * use for the permissions screen.
	 */
	private void showApplicationDetails(Application application) {
		final Intent i = new Intent(getApplicationContext(), AppDetailsActivity.class);
		i.putExtra("application", application);
		startActivity(i);
	}
	
	/** {@inheritDoc} */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only a first press of Back with screens on the stack is handled here; repeats, other
		// keys and an empty stack go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 && !stackActivity.empty()) {

			// Example: going from editor picks to hot apps leaves [EDITOR_PICKS] on the stack.
			// Back pops it and relaunches this class for that screen, and REORDER_TO_FRONT routes
			// the intent to onNewIntent of this instance. The stack is then empty, so the next
			// Back reaches the superclass.
			final ActivityEnum previousScreen = stackActivity.pop();
			final Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			intent.putExtra(EditorPicksActivity.ACTIVITY_ENUM, previousScreen);
			intent.setClass(this, EditorPicksActivity.class);
			startActivity(intent);

			// Read by onNewIntent when the relaunch arrives, so the popped screen is not pushed
			// again.
			backButton = false;

			result = true;

		} else {

			result = super.onKeyDown(keyCode, event);

		}

		return result;
	}
	
	/** {@inheritDoc} */
	@Override
	protected void onDestroy() {
		((AppsSlidingGridViewWidget) findViewById(R.id.hot_apps_sliding_grid_widget)).setAdapter(null);
		((AppsSlidingGridViewWidget) findViewById(R.id.editor_picks_sliding_grid)).setAdapter(null);
		// Both grid adapters are cleared before the superclass tears the activity down.
		super.onDestroy();
	}
	
	private boolean isLandscapeOn() {
		return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * Fills only the section for the current screen, since a fetch loads only that list and leaves
	 * the other list in the holder null.
	 */
	private void setAppsFromDataHolder(DataHolder result) {
		if (activityEnum == ActivityEnum.HOT_APPS) {
			((AppsSlidingGridViewWidget) findViewById(R.id.hot_apps_sliding_grid_widget)).setApplicationsEditorPicks(result.getHotApps(),
					getClass(), windowHeight);
			((GalleryAppsWidget) findViewById(R.id.hot_apps_gallery_apps_widget))
					.setApplications(result.getHotApps(),
							getClass());
		} else if (activityEnum == ActivityEnum.EDITOR_PICKS) {
			((AppsSlidingGridViewWidget) findViewById(R.id.editor_picks_sliding_grid)).setApplications(result.getEditorPicksApps(),
					getClass(), windowHeight);
			((GalleryAppsWidget) findViewById(R.id.editor_picks_gallery_apps_widget))
					.setApplications(result.getEditorPicksApps(),
							getClass());
		}
	}
	
	/**
	 * Opens the details screen for the first application passed in; the click listener passes the
	 * one tagged on the clicked view.
	 */
	private class AppDetailsAsyncTask extends AsyncTask<Application, Void, Void> {

		@Override
		protected Void doInBackground(Application... applications) {
			showApplicationDetails(applications[0]);
			return null;
		}
		
	}
	
	/**
	 * A fetch runs in three steps: onPreExecute shows the progress dialog, doInBackground loads
	 * the list, and onPostExecute dismisses the dialog, fills the widgets and reapplies the
	 * expanded or reset layout.
	 */
	private class DataFetcherAsyncTask extends AsyncTask<Void, Void, DataHolder> {

		@Override
		protected void onPreExecute() {
			showDialog(PROGRESS_DIALOG);
		}
		
		@Override
		protected void onPostExecute(DataHolder result) {
			if (dialog != null) {
				dialog.dismiss();
			}

			// doInBackground returns null when the fetch fails, so the lists shown and retained
			// stay as they were.
			if (result != null) {
				appsOnConfigChange = result;
				setAppsFromDataHolder(result);

				// The layout is applied again after the widgets are filled: NONE restores both
				// sections at their stored heights, and any other value resizes the expanded
				// section.
				if(expandedSection == EditorPicksExpandedSection.NONE) {
					resetSections();
				} else {
					expandSection(expandedSection);
				}
			}

		}
		
		@Override
		protected DataHolder doInBackground(Void... params) {
			List<Application> editorPicksApps = null;
			List<Application> hotApps = null;
			
			try {
				// Fetches only the list for the current screen. Errors are printed and give no
				// holder.
				if (activityEnum == ActivityEnum.EDITOR_PICKS) {
					editorPicksApps = dataFetcher.getApplicationsForBundle(getApplicationContext(), getString(R.string.rest_editor_bundle));
				} else if (activityEnum == ActivityEnum.HOT_APPS) {
					hotApps = dataFetcher.getApplicationsForBundle(getApplicationContext(), getString(R.string.rest_hot_apps_bundle));
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			// At most one of the two lists is set, the one for the current screen.
			return new DataHolder(editorPicksApps, hotApps);
		}
		
	}
	
	/**
	 * Pairs the two fetched lists, so one object can be returned by the task and retained across a
	 * configuration change; the lists are kept as given.
	 */
	private static class DataHolder {
		private List<Application> editorPicksApps;
		private List<Application> hotApps;
		
		public DataHolder(List<Application> editorPicksApps, List<Application> hotApps) {
			this.editorPicksApps = editorPicksApps;
			this.hotApps = hotApps;
		}

		public List<Application> getEditorPicksApps() {
			return editorPicksApps;
		}

		public List<Application> getHotApps() {
			return hotApps;
		}
		
	}
}
