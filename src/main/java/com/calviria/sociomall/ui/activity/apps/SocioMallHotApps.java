/*
 * An activity that fetches a "hot apps" list in the background and shows it inside one section,
 * either as a gallery or as a sliding grid. onCreate builds the views, then either reuses the
 * DataHolder returned by getLastNonConfigurationInstance or starts DataFetcherAsyncTask. That
 * task's onPostExecute stores the result in appsOnConfigChange and fills the widgets through
 * setAppsFromDataHolder. The user picks the layout from a quick action popup, which calls
 * switchView. Landscape forces the gallery and hides the switch button, while currentViewType
 * keeps the user's choice so portrait can restore it.
 */
package com.calviria.sociomall.ui.activity.apps;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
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
import com.calviria.sociomall.utils.data.PreferencesUtil;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class SocioMallHotApps extends SocioMallMenuActivity implements View.OnClickListener {

  /**
   * Id passed to showDialog and matched in onCreateDialog to build the progress dialog.
   */
  private final static int PROGRESS_DIALOG = 1;

  /**
   * DataHolder returned by getLastNonConfigurationInstance; when non-null, onCreate fills the
   * views from it instead of fetching again.
   */
  private DataHolder dataOnConfigChanges;

  private DataFetcher dataFetcher;

  private PreferencesUtil prefUtil;

  /**
   * Last fetched result, set in onPostExecute; switchView uses it to refill the grid and to hide
   * the grid when the list is empty.
   */
  private DataHolder appsOnConfigChange;

  /**
   * Progress dialog, created at most once in onCreateDialog and dismissed in onPostExecute.
   */
  private SocioMallProgressDialog dialog;

  /**
   * Display height in pixels, read once in onCreate and passed to the grid each time it gets
   * applications.
   */
  private int windowHeight;

  /**
   * App shown in the gallery captions, set when the gallery selects an item and reset to null
   * before each fetch; while it is null the download/buy button does nothing.
   */
  private Application currentHotApp;

  /**
   * Section height in pixels, written by setAppsFromDataHolder and switchView just before the
   * section's layout params are replaced; being static, it is shared by all instances of the
   * activity.
   */
  private static int HOT_APPS_SECTION_HEIGHT;

  /**
   * Click listener when an application is pressed.
   */
  private AdapterView.OnItemClickListener applicationClickListener = new AdapterView.OnItemClickListener() {

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The clicked view's tag under application_tag_key holds its Application;
      // AppDetailsAsyncTask then starts AppDetailsActivity for it.
      new AppDetailsAsyncTask().execute((Application) view.getTag(R.id.application_tag_key));
    }

  };

  /**
   * Popup rebuilt on every press of the switch layout button and kept here so switchView can
   * dismiss it.
   */
  private QuickAction quickAction;

  /** Map of view types (by ordinal) to the ids of the associated layouts */
  private ArrayList<Integer> hotAppsSwitchView = new ArrayList<Integer>(Arrays.asList(
      new Integer[] {
          R.id.hot_apps_gallery_apps_widget,
          R.id.hot_apps_sliding_grid_widget, R.id.hot_apps_list_view }));

  /**
   * Ordinals index hotAppsSwitchView, so GALLERY maps to the gallery widget id, GRID to the
   * sliding grid and LIST to the list view; reordering constants breaks that mapping.
   */
  private static enum ViewType {
    GALLERY,
    GRID,
    LIST
  }

  /** The current view type for this activity */
  private ViewType currentViewType = ViewType.GRID;

  @Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    windowHeight = getWindowManager().getDefaultDisplay().getHeight();

    dataFetcher = DataFetcher.getInstance();
    prefUtil = new PreferencesUtil(getApplicationContext());

    // Non-null only when the previous instance handed a DataHolder across a configuration change.
    dataOnConfigChanges = (DataHolder) getLastNonConfigurationInstance();

    // Views must exist before setAppsFromDataHolder, which looks them up by id.
    initView();

    if (dataOnConfigChanges != null) {
      // there are data on config changes, then use it
      setAppsFromDataHolder(dataOnConfigChanges);
    }
    else {
      new DataFetcherAsyncTask().execute();
    }
  }

  @Override
public void onConfigurationChanged(Configuration newConfig) {
    // Landscape always forces the gallery and hides the layout switch. Going back to portrait
    // restores the type the user chose.
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      setOnlyGalleryMode();
    }
    else {
      resetOnlyGalleryMode();
    }

    super.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Check if the activity needs to be refreshed.
    if (SocioMallMenuActivity.isRefresh(SocioMallHotApps.class.getSimpleName())) {
      // The refresh flag for this class name is cleared before fetching, so the next resume
      // refetches only if it is flagged again.
      SocioMallMenuActivity.setRefreshed(SocioMallHotApps.class.getSimpleName());
      new DataFetcherAsyncTask().execute();
    }

    // Re-applies the orientation rule on every resume, using the current configuration.
    tryResetOnlyGalleryMode();
  }

  /**
   * Initialize the view when this activity starts.
   */
  private void initView() {
    setContentView(R.layout.hot_apps);

    final MediaBarWidget mediaBar = (MediaBarWidget) findViewById(R.id.media_bar);
    // This screen's own media bar icon is disabled while the editors' choice icon stays enabled.
    mediaBar.findViewById(R.id.hot_apps_image_view).setEnabled(false);
    mediaBar.findViewById(R.id.editors_choice_image_view).setEnabled(true);

    findViewById(R.id.expand_app_image_button).setOnClickListener(this);
    findViewById(R.id.search_image_button).setOnClickListener(this);
    // The section stays hidden until setAppsFromDataHolder receives data.
    findViewById(R.id.hot_apps_layout).setVisibility(View.GONE);

    ImageView logo = (ImageView) findViewById(R.id.logo_image_view);
    logo.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        // Finishing first removes this activity before the home activity starts.
        finish();
        startActivity(new Intent(SocioMallHotApps.this, SocioMallHome.class));
      }
    });

    setupActionItems();

    try {
      // Any exception from widget setup is printed and swallowed, so the screen still opens, but
      // possibly without its item listeners.
      setupCursorsAndWidgets();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    Button btnPrice = (Button) findViewById(R.id.btnDownloadOrBuyHotApp);
    btnPrice.setOnClickListener(this);
  }

  private void setupCursorsAndWidgets() throws JSONException, IOException,
      URISyntaxException, GeneralSecurityException {

    GalleryAppsWidget hotAppsGallery =
        (GalleryAppsWidget) findViewById(R.id.hot_apps_gallery_apps_widget);
    // Both widgets share one click listener; only the gallery also drives the captions below.
    hotAppsGallery.setOnItemClickListener(applicationClickListener);

    AppsSlidingGridViewWidget hotAppsGrid =
        (AppsSlidingGridViewWidget) findViewById(R.id.hot_apps_sliding_grid_widget);
    hotAppsGrid.setOnItemClickListener(applicationClickListener);

    hotAppsGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // view is null when the gallery has nothing selected; the captions stay.
        if (view == null) {
          return;
        }
        TextView txtName = (TextView) findViewById(R.id.txtNameHotApp);

        // Captions follow the selected item's tagged Application, and it becomes the target of the
        // download/buy button.
        currentHotApp = (Application) view.getTag(R.id.application_tag_key);
        String name = currentHotApp.getName();
        txtName.setText(name);

        String buttonText;
        // Free apps show the free text with the free icon; paid apps show getPriceAsString with
        // the cart icon.
        if (!currentHotApp.isPaid()) {
          buttonText = getString(R.string.free_caps);
          ((Button) findViewById(R.id.btnDownloadOrBuyHotApp))
              .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_slider_title_free, 0, 0, 0);
        }
        else {
          buttonText = currentHotApp.getPriceAsString();
          ((Button) findViewById(R.id.btnDownloadOrBuyHotApp))
              .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_slider_title_cart, 0, 0, 0);
        }

        ((Button) findViewById(R.id.btnDownloadOrBuyHotApp)).setText(buttonText);
      }

      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
  }

  /**
   * Click listener for the expand, search and download/buy buttons.
   */
  public void onClick(View v) {
    Intent activityIntent;

    switch (v.getId()) {
      case R.id.expand_app_image_button:
        activityIntent = new Intent();
        // Reorder-to-front brings an existing instance of the target forward instead of stacking a
        // new one.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activityIntent.setClass(getApplicationContext(), SocioMallHome.class);
        startActivity(activityIntent);
        break;

      case R.id.search_image_button:
        activityIntent = new Intent();
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Opens search on the applications tab; the extra key must match the spelling the search
        // screen reads.
        activityIntent.putExtra("tabRequiered", SearchActivity.SearchType.APPLICATIONS);
        activityIntent.setClass(getApplicationContext(), SearchTabActivity.class);
        startActivity(activityIntent);
        break;

      case R.id.btnDownloadOrBuyHotApp:
        // Pressing before any gallery selection, or during a fetch, is ignored.
        if (currentHotApp != null) {
          activityIntent = new Intent();
          activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          activityIntent.putExtra("application", currentHotApp);
          activityIntent.setClass(getApplicationContext(), AppPermissionsActivity.class);
          startActivity(activityIntent);
        }
      break;
    }
  }

  /**
   * Inner class to store information between different instances of the activity.
   */
  private class DataHolder {
    /**
     * May be null when the fetch failed, so readers check before using it.
     */
    private List<Application> hotApps;

    public DataHolder(List<Application> editorPicksApps, List<Application> hotApps) {
      this.hotApps = hotApps;
    }

    public List<Application> getHotApps() {
      return hotApps;
    }
  }

  /**
   * Sets the applications in the application view from the data passed
   * 
   * @param result data holder containing apps to use.
   */
  private void setAppsFromDataHolder(DataHolder result) {
    // Reveals the section hidden in initView.
    findViewById(R.id.hot_apps_layout).setVisibility(View.VISIBLE);

    // GRID fills the window height left after the bars; any other type gets the gallery height,
    // converted from dp to pixels with the display metrics.
    if (currentViewType == ViewType.GRID) {
      HOT_APPS_SECTION_HEIGHT = getExpandedSectionHeight();
    }
    else {
      HOT_APPS_SECTION_HEIGHT =
          (int) TypedValue
              .applyDimension(TypedValue.COMPLEX_UNIT_DIP, LayoutSettings.GALLERY_SECTION_HEIGHT, getResources().getDisplayMetrics());
    }
    findViewById(R.id.hot_apps_layout).setLayoutParams(
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, HOT_APPS_SECTION_HEIGHT));
    GalleryAppsWidget hotAppsGallery =
        (GalleryAppsWidget) findViewById(R.id.hot_apps_gallery_apps_widget);
    // The gallery receives the list even when it is null or empty; the grid only receives a
    // non-empty list and is hidden otherwise.
    hotAppsGallery.setApplications(result.getHotApps(), getClass());

    if (result.getHotApps() != null && result.getHotApps().size() > 0) {
      findViewById(R.id.hot_apps_sliding_grid_widget).setVisibility(View.VISIBLE);
      AppsSlidingGridViewWidget hotAppsGrid =
          (AppsSlidingGridViewWidget) findViewById(R.id.hot_apps_sliding_grid_widget);
      hotAppsGrid.setApplications(result.getHotApps(), getClass(), windowHeight);
    }
    else {
      findViewById(R.id.hot_apps_sliding_grid_widget).setVisibility(View.GONE);
    }
  }

  /**
   * Sets up the action items in the quick action window.
   */
  private void setupActionItems() {
    ActionItem galleryActionItem = new ActionItem();
    galleryActionItem.setTitle(getString(R.string.slider));
    galleryActionItem.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        switchView(ViewType.GALLERY);
        currentViewType = ViewType.GALLERY;
      }
    });

    ActionItem gridActionItem = new ActionItem();
    gridActionItem.setTitle(getString(R.string.thumbnails));
    gridActionItem.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        switchView(ViewType.GRID);
        currentViewType = ViewType.GRID;
      }
    });

    findViewById(R.id.switch_layout_hot_apps_image_button).setOnClickListener(
        new View.OnClickListener() {

          public void onClick(View view) {
            // Each press builds a new popup holding the two items; either item calls switchView,
            // which dismisses it.
            quickAction = new QuickAction(view);

            quickAction.addActionItem(galleryActionItem);
            quickAction.addActionItem(gridActionItem);

            quickAction.show();
          }
        });
  }

  /**
   * Switch between views for the different item types.
   * 
   * @param viewType the ViewType to switch to.
   */
  private void switchView(ViewType viewType) {
    // Recorded first; setOnlyGalleryMode overwrites it afterwards to keep the user's portrait
    // choice.
    currentViewType = viewType;
    LinearLayout section = (LinearLayout) findViewById(R.id.hot_apps_layout);

    // Every child is hidden, then only the child whose id matches the type's entry in
    // hotAppsSwitchView is shown again.
    for (int index = 0; index < section.getChildCount(); index++) {
      View childView = section.getChildAt(index);

      childView.setVisibility(View.GONE);

      if (childView.getId() == hotAppsSwitchView.get(viewType.ordinal())) {
        childView.setVisibility(View.VISIBLE);
      }

      // Gallery mode uses the fixed gallery height and shows show_hot_apps_layout; the other modes
      // use the expanded height and hide it.
      if (viewType == ViewType.GALLERY) {
        HOT_APPS_SECTION_HEIGHT =
            (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LayoutSettings.GALLERY_SECTION_HEIGHT,
                getResources().getDisplayMetrics());
        findViewById(R.id.show_hot_apps_layout).setVisibility(View.VISIBLE);
      }
      else {
        HOT_APPS_SECTION_HEIGHT = getExpandedSectionHeight();
        // An empty (not null) last result hides the grid again, even if the loop has just made it
        // visible.
        if (appsOnConfigChange != null && appsOnConfigChange.hotApps != null
            && appsOnConfigChange.hotApps.size() == 0) {
          findViewById(R.id.hot_apps_sliding_grid_widget).setVisibility(View.GONE);
        }
        findViewById(R.id.show_hot_apps_layout).setVisibility(View.GONE);
      }

      findViewById(R.id.hot_apps_layout).setLayoutParams(
          new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, HOT_APPS_SECTION_HEIGHT));
    }

    if (quickAction != null) {
      quickAction.dismiss();
    }

    // Refills the grid with the last fetched list so it is laid out again for windowHeight after
    // the switch.
    if (appsOnConfigChange != null) {
      AppsSlidingGridViewWidget hotAppsGrid =
          (AppsSlidingGridViewWidget) findViewById(R.id.hot_apps_sliding_grid_widget);
      hotAppsGrid.setApplications(appsOnConfigChange.getHotApps(), getClass(), windowHeight);
    }
  }

  /**
   * Get the height of the Hot Apps section (to scale it to the remaining window)
   */
  private int getExpandedSectionHeight() {
    // Sums the three bars above the section; before the first layout pass each getHeight returns
    // 0.
    int barsHeight = findViewById(R.id.hot_apps_title_bar_layout).getHeight();
    barsHeight += findViewById(R.id.top_logo_and_search_layout).getHeight();
    barsHeight += findViewById(R.id.media_bar).getHeight();

    // A zero sum means nothing is measured yet, so the height saved from an earlier measurement is
    // used; otherwise the new sum is saved. With a display height of 800 and bars of 50, 60 and
    // 70, the result is 800 - 180 = 620.
    if (barsHeight == 0) {
      barsHeight = prefUtil.getHotAppsContentHeight();
    }
    else {
      prefUtil.setHotAppsContentHeight(barsHeight);
    }

    return getWindowManager().getDefaultDisplay().getHeight() - barsHeight;
  }

  /**
   * Inner class to fetch data from DataFetcher in the background.
   */
  private class DataFetcherAsyncTask extends AsyncTask<Void, Void, DataHolder> {

    @Override
    protected void onPreExecute() {
      // showDialog goes through onCreateDialog, which creates or reuses the progress dialog.
      showDialog(PROGRESS_DIALOG);
      // Clears the selection so the download/buy button ignores presses until new data is
      // selected.
      currentHotApp = null;
      resetCaptions();
    }

    private void resetCaptions() {
      ((TextView) findViewById(R.id.txtNameHotApp)).setText("");
      ((Button) findViewById(R.id.btnDownloadOrBuyHotApp)).setText("");
      ((Button) findViewById(R.id.btnDownloadOrBuyHotApp)).
      setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    @Override
    protected void onPostExecute(DataHolder result) {
      // dialog is only assigned in onCreateDialog, hence the null guard.
      if (dialog != null) {
          dialog.dismiss();
      }

      if (result != null) {
        appsOnConfigChange = result;
        setAppsFromDataHolder(result);
      }
    }

    @Override
    protected DataHolder doInBackground(Void... params) {
      // On failure the exception is printed and hotApps stays null; a DataHolder is still
      // returned, so the section appears with the grid hidden.
      List<Application> hotApps = null;
      try {
        hotApps =
            dataFetcher.getApplicationsForBundle(getApplicationContext(),
                getString(R.string.rest_hot_apps_bundle));
      }
      catch (Exception e) {
        e.printStackTrace();
      }
      return new DataHolder(null, hotApps);
    }
  }

  /**
   * Inner class that opens the details of an application from a background task.
   */
  private class AppDetailsAsyncTask extends AsyncTask<Application, Void, Void> {

    @Override
    protected Void doInBackground(Application... params) {
      // Runs on the task's background thread, so the details activity is started from there.
      showApplicationDetails(params[0]);
      return null;
    }
  }

  /**
   * Show the application details for the application passed as param.
   * 
   * @param application the application whose details are shown
   */
  private void showApplicationDetails(Application application) {
    Intent activityIntent = new Intent(getApplicationContext(), AppDetailsActivity.class);
    activityIntent.putExtra("application", application);
    startActivity(activityIntent);
  }

  /**
   * Creates the activity-specific dialog.
   * 
   * @param id the Dialog to create.
   * @return The Dialog to create.
   */
  @Override
protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case PROGRESS_DIALOG:
        // One dialog instance is created and reused for every fetch.
        if (this.dialog == null) {
          this.dialog = new SocioMallProgressDialog(this, getString(R.string.updating_caps));
        }
        dialog = this.dialog;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  private void setOnlyGalleryMode() {
    // switchView records the type it shows; the user's choice is kept for portrait.
    ViewType chosenViewType = currentViewType;
    switchView(ViewType.GALLERY);
    currentViewType = chosenViewType;
    // Hiding the switch button stops the user from leaving gallery mode while in landscape.
    findViewById(R.id.switch_layout_hot_apps_image_button).setVisibility(View.GONE);
  }

  private void tryResetOnlyGalleryMode() {
    // Portrait restores the chosen type and the switch button; any other orientation forces the
    // gallery.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      resetOnlyGalleryMode();
    }
    else {
      setOnlyGalleryMode();
    }
  }

  private void resetOnlyGalleryMode() {
    // Shows the type saved in currentViewType, which setOnlyGalleryMode preserved.
    switchView(currentViewType);
    findViewById(R.id.switch_layout_hot_apps_image_button).setVisibility(View.VISIBLE);
  }
}
