/*
 * Shows editor-picked applications, fetched in the background, in one section that holds either a
 * gallery or a sliding grid, and sizes that section to match the view in use. onCreate builds the
 * views. It then reuses the DataHolder retained across a configuration change, or starts
 * DataFetcherAsyncTask, whose result is kept in appsOnConfigChange and passed to both widgets by
 * setAppsFromDataHolder. A quick-action menu calls switchView to change widgets. Landscape forces
 * the gallery but keeps the user's choice in currentViewType for portrait. The gallery's selected
 * app fills the name caption and the free or price button, which opens the permissions screen.
 */
package com.calviria.sociomall.ui.activity.apps;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import com.calviria.sociomall.utils.data.PreferencesUtil;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class SocioMallEditorPicks extends SocioMallMenuActivity implements
		OnClickListener {
	/**
	 * Id passed to showDialog by the fetch task and matched in onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG = 1;

	/**
	 * Static, so every instance of this activity shares it; each path that sizes
	 * editor_picks_layout writes it just before use, from getExpandedSectionHeight for GRID or
	 * from the fixed dip height for GALLERY.
	 */
	private static int EDITOR_PICKS_SECTION_HEIGHT;

	private SocioMallProgressDialog dialog;
	/**
	 * Latest successful fetch in this instance, null until one completes;
	 * onRetainNonConfigurationInstance prefers it and switchView refills the grid from it.
	 */
	private DataHolder appsOnConfigChange;
	private DataFetcher dataFetcher;
	/**
	 * DataHolder handed over by the previous instance at creation; null on a first launch.
	 */
	private DataHolder dataOnConfigChanges;
	private PreferencesUtil prefUtil;
	/**
	 * App last selected in the gallery; a new fetch sets it back to null, so the buy button does
	 * nothing until the gallery selects again.
	 */
	private Application currentEditorApp;
	private QuickAction quickAction;
	/**
	 * Display height read once in onCreate and given to the sliding grid each time it receives
	 * apps.
	 */
	private int windowHeight;

	/**
	 * Shared by the gallery and the grid; each item view must carry its Application under
	 * application_tag_key.
	 */
	private OnItemClickListener applicationClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The tapped item's Application comes from its view tag and is opened through
			// AppDetailsAsyncTask.
			new AppDetailsAsyncTask().execute((Application) view
					.getTag(R.id.application_tag_key));
		}
	};

	/**
	 * The ordinal indexes packsSwitchView, so GALLERY (0) picks the gallery widget id and GRID (1)
	 * the sliding grid id.
	 */
	private enum ViewType {
		GALLERY, GRID, LIST
	}

	// add the new widgets to the list
	private ArrayList<Integer> packsSwitchView = new ArrayList<Integer>(
			Arrays.asList(R.id.editor_picks_gallery_apps_widget,
					R.id.editor_picks_sliding_grid));

	/**
	 * Starting as GRID makes the first setAppsFromDataHolder size the section from the measured
	 * bars.
	 */
	private ViewType currentViewType = ViewType.GRID;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		windowHeight = getWindowManager().getDefaultDisplay().getHeight();
		dataFetcher = DataFetcher.getInstance();
		prefUtil = new PreferencesUtil(getApplicationContext());
		// Non-null only when the previous instance returned data from
		// onRetainNonConfigurationInstance, in which case the network fetch is skipped.
		dataOnConfigChanges = (DataHolder) getLastNonConfigurationInstance();
		// Must run before setAppsFromDataHolder, which looks up views in the inflated layout.
		initView();
		if (dataOnConfigChanges != null) {
			setAppsFromDataHolder(dataOnConfigChanges);
		} else {
			new DataFetcherAsyncTask().execute();
		}
	}

	/**
	 * Falling back to the holder received at creation keeps the data across several rotations even
	 * when no fetch finished in between.
	 */
	@Override
    public Object onRetainNonConfigurationInstance() {
		// if the list is refresh, returns the new result, else return the old one
		return appsOnConfigChange == null ? dataOnConfigChanges : appsOnConfigChange;
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		// Landscape shows only the gallery and hides the switch button; any other orientation
		// restores the recorded view type.
		if (newConfig.orientation  == Configuration.ORIENTATION_LANDSCAPE) {
			setOnlyGalleryMode();
		} else {
			resetOnlyGalleryMode();
		}
		
        super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void onResume() {
		super.onResume();
		
		// The refresh flag is keyed by this class's simple name and is marked refreshed before the
		// refetch starts.
		if (isRefresh(SocioMallEditorPicks.class.getSimpleName())) {
			setRefreshed(SocioMallEditorPicks.class.getSimpleName());
			new DataFetcherAsyncTask().execute();
		}
		
		// Runs on every resume, so the visible widget matches the current orientation.
		tryResetOnlyGalleryMode();
	}

	private void initView() {
		setContentView(R.layout.editor_apps);

		MediaBarWidget mediaBar = (MediaBarWidget) findViewById(R.id.media_bar);
		// In the media bar the hot-apps entry is enabled and the editor's-choice entry, the one
		// for this screen, is disabled.
		View view = mediaBar
				.findViewById(R.id.hot_apps_image_view);
		view.setEnabled(true);

		view = mediaBar.findViewById(R.id.editors_choice_image_view);
		view.setEnabled(false);

		// add listener to onclick
		view = findViewById(R.id.expand_app_image_button);
		view.setOnClickListener(this);

		view = findViewById(R.id.search_image_button);
		view.setOnClickListener(this);
		
		// The section stays hidden until setAppsFromDataHolder shows it with data.
		findViewById(R.id.editor_picks_layout).setVisibility(View.GONE);

		ImageView logoImageView = (ImageView) findViewById(R.id.logo_image_view);
		logoImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing first removes this screen from the back stack before home starts.
				finish();
				startActivity(new Intent(SocioMallEditorPicks.this, SocioMallHome.class));
			}
		});

		// setup the quick action button
		setupActionItems();

		// Any exception from widget setup is printed and swallowed, so the screen still opens,
		// possibly without the item listeners.
		try {
			setupCursorsAndWidgets();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		findViewById(R.id.btnDownloadOrBuyApp).setOnClickListener(this);

	}

	private void setupCursorsAndWidgets() throws JSONException, IOException,
			URISyntaxException, GeneralSecurityException {
		GalleryAppsWidget galleryAppsWidget = (GalleryAppsWidget) findViewById(R.id.editor_picks_gallery_apps_widget);
		galleryAppsWidget.setOnItemClickListener(applicationClickListener);

		AppsSlidingGridViewWidget appsSlidingGridWidget = (AppsSlidingGridViewWidget) findViewById(R.id.editor_picks_sliding_grid);
		appsSlidingGridWidget.setOnItemClickListener(applicationClickListener);
		
		((GalleryAppsWidget)findViewById(R.id.editor_picks_gallery_apps_widget)).setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// view is null when the gallery has nothing selected; the captions stay.
				if (view == null) {
					return;
				}
				TextView appText = (TextView) findViewById(R.id.txtNameApp);
				
				// Stored so the download-or-buy click knows which app to open.
				currentEditorApp = (Application) view
						.getTag(R.id.application_tag_key);
				
				String appName = currentEditorApp.getName();
				appText.setText(appName);
				
				String buttonText;
				
				// Free apps get the free caption and icon; paid apps get their price string and
				// the cart icon.
				if (!currentEditorApp.isPaid()) {
					buttonText = getString(R.string.free_caps);
					((Button)findViewById(R.id.btnDownloadOrBuyApp)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_slider_title_free, 0, 0, 0);;
				} else {
					buttonText = currentEditorApp.getPriceAsString();
					((Button)findViewById(R.id.btnDownloadOrBuyApp)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_slider_title_cart, 0, 0, 0);
				}
				
				((Button)findViewById(R.id.btnDownloadOrBuyApp)).setText(buttonText);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}

	public void onClick(View v) {
		// TODO add the others buttons, if necessary
		switch (v.getId()) {
		case R.id.expand_app_image_button:
			Intent activityHomeIntent = new Intent();
			// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target forward
			// instead of stacking a new one.
			activityHomeIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			activityHomeIntent.setClass(getApplicationContext(),
					SocioMallHome.class);
			startActivity(activityHomeIntent);
			break;
		case R.id.search_image_button:
			Intent activityIntent = new Intent();
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// The search screen gets the applications search type under the key "tabRequiered".
			activityIntent.putExtra("tabRequiered",
					SearchActivity.SearchType.APPLICATIONS);
			activityIntent.setClass(getApplicationContext(),
					SearchTabActivity.class);
			startActivity(activityIntent);
			break;
		case R.id.btnDownloadOrBuyApp:
			// Without a gallery selection the click is ignored.
			if (currentEditorApp != null) {
				activityIntent = new Intent();
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activityIntent.putExtra("application",
						currentEditorApp);
				activityIntent.setClass(getApplicationContext(),
						AppPermissionsActivity.class);
				startActivity(activityIntent);
			}			
		default:
			break;
		}

	}

	private void setAppsFromDataHolder(DataHolder sections) {
		findViewById(R.id.editor_picks_layout).setVisibility(View.VISIBLE);
		if (currentViewType == ViewType.GRID) {
			// For example, an 800 px display with 180 px of bars gives a 620 px section in GRID;
			// GALLERY uses LayoutSettings.GALLERY_SECTION_HEIGHT converted from dip to pixels.
			EDITOR_PICKS_SECTION_HEIGHT = getExpandedSectionHeight();
		} else {
			EDITOR_PICKS_SECTION_HEIGHT = (int) (TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				LayoutSettings.GALLERY_SECTION_HEIGHT,
				getResources().getDisplayMetrics()));
		}
		
		// LinearLayout parameters: full width, with the height just computed.
		findViewById(R.id.editor_picks_layout).setLayoutParams(
				new LayoutParams(LayoutParams.FILL_PARENT, EDITOR_PICKS_SECTION_HEIGHT));

		((GalleryAppsWidget) findViewById(R.id.editor_picks_gallery_apps_widget))
		.setApplications(sections.getEditorPicksApps(), getClass());

		// The gallery receives the list in every case, but a null or empty list hides the grid.
		if (sections.getEditorPicksApps() != null  && sections.getEditorPicksApps().size() > 0) {
			findViewById(R.id.editor_picks_sliding_grid).setVisibility(View.VISIBLE);
			((AppsSlidingGridViewWidget) findViewById(R.id.editor_picks_sliding_grid))
					.setApplications(sections.getEditorPicksApps(),
							getClass(), windowHeight);
		} else {
			findViewById(R.id.editor_picks_sliding_grid).setVisibility(View.GONE);
		}
	}

	private void setupActionItems() {
		// Both items are built once and added to each new QuickAction.
		ActionItem galleryActionItem = new ActionItem();
		galleryActionItem.setTitle(getString(R.string.slider));
		galleryActionItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				switchView(ViewType.GALLERY);
				currentViewType = ViewType.GALLERY;
			}
		});
		ActionItem gridActionItem = new ActionItem();
		gridActionItem.setTitle(getString(R.string.thumbnails));
		gridActionItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				switchView(ViewType.GRID);
				currentViewType = ViewType.GRID;
			}
		});

		View switchImageButton = findViewById(R.id.switch_layout_editor_picks_image_button);
		switchImageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// A new popup anchored to the tapped button on every click; the field lets
				// switchView dismiss it.
				quickAction = new QuickAction(view);
				quickAction.addActionItem(galleryActionItem);
				quickAction.addActionItem(gridActionItem);
				quickAction.show();
			}
		});
	}

	// enables and disables the packs views depending on viewType
	private void switchView(ViewType viewType) {
		// Records the type here, so callers that save and restore currentViewType around this call
		// can override it.
		currentViewType = viewType;
		View view = null;
		LinearLayout packsLayout = (LinearLayout) findViewById(R.id.editor_picks_layout);
		// Every child is hidden, then only the one whose id equals packsSwitchView at the type's
		// ordinal is shown; for example GRID, ordinal 1, shows editor_picks_sliding_grid.
		for (int i = 0; i < packsLayout.getChildCount(); i++) {
			view = packsLayout.getChildAt(i);
			view.setVisibility(View.GONE);
			if (view.getId() == packsSwitchView.get(viewType.ordinal()))
				view.setVisibility(View.VISIBLE);
			// The gallery uses the fixed height and shows show_editor_apps_layout with the name
			// and button; the grid uses the expanded height and hides it.
			if (viewType == ViewType.GALLERY) {
				EDITOR_PICKS_SECTION_HEIGHT = (int) (TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, LayoutSettings.GALLERY_SECTION_HEIGHT, getResources()
								.getDisplayMetrics()));
				findViewById(R.id.show_editor_apps_layout).setVisibility(View.VISIBLE);
			} else {
				EDITOR_PICKS_SECTION_HEIGHT = getExpandedSectionHeight();
				findViewById(R.id.show_editor_apps_layout).setVisibility(View.GONE);
			}
			findViewById(R.id.editor_picks_layout).setLayoutParams(
					new LayoutParams(LayoutParams.FILL_PARENT,
							EDITOR_PICKS_SECTION_HEIGHT));
		}
		// Also closes the popup when the switch comes from an orientation change rather than a
		// menu tap.
		if (quickAction != null)
			quickAction.dismiss();
		
		// refresh the sliding grid with the loaded apps
		if (appsOnConfigChange != null) {
			((AppsSlidingGridViewWidget) findViewById(R.id.editor_picks_sliding_grid))
					.setApplications(appsOnConfigChange.getEditorPicksApps(),
							getClass(), windowHeight);
			
			// The grid was just made visible with the list, so an empty list hides it again.
			if (appsOnConfigChange.editorPicksApps != null && appsOnConfigChange.editorPicksApps.size() == 0) {
				findViewById(R.id.editor_picks_sliding_grid).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Window height minus the title, logo-and-search and media bars; for example 48 + 60 + 72 =
	 * 180 px on an 800 px display leaves 620 px.
	 */
	private int getExpandedSectionHeight() {
		int barsHeight = 0;
		barsHeight = findViewById(R.id.editor_picks_title_bar_layout).getHeight();
		barsHeight += findViewById(R.id.top_logo_and_search_layout).getHeight();
		barsHeight += findViewById(R.id.media_bar).getHeight();
		// A zero sum means the bars have not been measured yet, as during onCreate, so the height
		// saved by an earlier measured call is used instead.
		if (barsHeight == 0) {
			barsHeight = prefUtil.getEditorsContentHeight();
		} else {
			prefUtil.setEditorsContentHeight(barsHeight);
		}
		return getWindowManager().getDefaultDisplay().getHeight()
				- barsHeight;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case PROGRESS_DIALOG:
			// Created once and reused on every later showDialog(PROGRESS_DIALOG).
			if (this.dialog == null)
				this.dialog = new SocioMallProgressDialog(this,
						getString(R.string.updating_caps));
			dialog = this.dialog;
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	// gets the details of the applications
	private void showApplicationDetails(Application application) {
		Intent intent = new Intent(getApplicationContext(),
				AppDetailsActivity.class);
		intent.putExtra("application", application);
		startActivity(intent);
	}

	private class DataFetcherAsyncTask extends
			AsyncTask<Void, Void, DataHolder> {
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the fetch: shows progress and clears the selection and
			// captions of the old list.
			showDialog(PROGRESS_DIALOG);
			currentEditorApp = null;
			resetCaptions();
		}
		
		private void resetCaptions() {
			((TextView) findViewById(R.id.txtNameApp)).setText("");;
			((Button) findViewById(R.id.btnDownloadOrBuyApp)).setText("");
			((Button)findViewById(R.id.btnDownloadOrBuyApp)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		@Override
		protected void onPostExecute(DataHolder result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			// doInBackground returns null when the fetch fails, so the apps shown and retained stay
			// as they were.
			if (result != null) {
				appsOnConfigChange = result;
				setAppsFromDataHolder(result);
			}
		}

		@Override
		protected DataHolder doInBackground(Void... params) {
			List<Application> editorPicksApps = null;
			try {
				// The bundle name comes from the rest_editor_bundle string resource.
				editorPicksApps = dataFetcher.getApplicationsForBundle(
						getApplicationContext(), getString(R.string.rest_editor_bundle));
			} catch (Exception e1) {
				e1.printStackTrace();
				return null;
			}

			// The second argument is passed as null.
			return new DataHolder(editorPicksApps, null);
		}
	}

	// holds the data that wil be refreshed when screen rotates
	private static class DataHolder {

		private List<Application> editorPicksApps;

		/**
		 * hotApps is not stored.
		 */
		public DataHolder(List<Application> editorPicksApps,
				List<Application> hotApps) {
			this.editorPicksApps = editorPicksApps;
		}

		/**
		 * @return the editorPicksApps
		 */
		public List<Application> getEditorPicksApps() {
			return editorPicksApps;
		}

	}

	// opens the application details from an async task
	private class AppDetailsAsyncTask extends AsyncTask<Application, Void, Void> {

		@Override
		protected Void doInBackground(Application... params) {
			// Builds the details intent for the first argument and starts AppDetailsActivity.
			showApplicationDetails(params[0]);
			return null;
		}

	}
	
	
	private void setOnlyGalleryMode() {
		// switchView records the type it shows; the user's choice is kept for portrait.
		ViewType chosenViewType = currentViewType;
		switchView(ViewType.GALLERY);
		currentViewType = chosenViewType;
		// Hiding the switch button keeps the user from leaving gallery mode while in landscape.
		findViewById(R.id.switch_layout_editor_picks_image_button).setVisibility(View.GONE);
	}
	
	private void tryResetOnlyGalleryMode() {
		// Portrait restores the saved view; any other orientation forces the gallery.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			resetOnlyGalleryMode();
		} else {
			setOnlyGalleryMode();
		}
	}
	
	private void resetOnlyGalleryMode() {
		// Reapplies the saved choice, then shows the switch button again.
		switchView(currentViewType);
		findViewById(R.id.switch_layout_editor_picks_image_button).setVisibility(View.VISIBLE);		
	}
}
