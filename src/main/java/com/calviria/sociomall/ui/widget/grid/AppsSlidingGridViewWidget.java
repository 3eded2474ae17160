/*
 * Hosts a sliding grid inflated from a layout and fills it with one of three adapters:
 * applications, editor-picks applications or bundles. It sets the grid's row count from the window
 * height, the calling activity and the orientation. Each set method installs a new adapter only
 * for a non-empty list and then calls updateGrid, which sets the rows, regroups and opens the
 * grid, and refreshes the page counter. The scroll listener, registered once during construction,
 * passes each new screen index to the same counter logic, so setupWidget must have built the grid
 * before any setter runs.
 */
package com.calviria.sociomall.ui.widget.grid;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.domain.Bundle;
import com.calviria.sociomall.ui.activity.apps.EditorPicksActivity;
import com.calviria.sociomall.ui.activity.apps.SocioMallAppsMainActivity;
import com.calviria.sociomall.ui.activity.apps.SocioMallEditorPicks;
import com.calviria.sociomall.ui.activity.apps.SocioMallHotApps;
import com.calviria.sociomall.ui.widget.grid.adapter.GridApplicationAdapter;
import com.calviria.sociomall.ui.widget.grid.adapter.GridApplicationAdapterEditorPicks;
import com.calviria.sociomall.ui.widget.grid.adapter.GridBundleAdapter;

import java.util.List;

/**
 * This is a widget (Custom component) containing a sliding recommended application grid. The grid is used in different
 * activities (EditorPicks, etc.).
 */
public class AppsSlidingGridViewWidget extends RelativeLayout {

    /**
     * Size classes returned by getPhoneHeightDisplay; only their distinct values matter, since
     * they serve as switch labels.
     */
    private static final int TABLET = 4;
    private static final int HIGH = 3;
    private static final int MEDIUM = 2;
    private static final int LOW = 1;

    private LayoutInflater inflater;
    private AppsSlidingGridView appsSlidingGridView;

    public AppsSlidingGridViewWidget(Context context) {
        super(context);
        // Every constructor ends in setupWidget, so the inner grid exists whether the widget is
        // built in code or inflated from XML.
        setupWidget();
    }

    public AppsSlidingGridViewWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWidget();
    }

    public AppsSlidingGridViewWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupWidget();
    }

    private void setupWidget() {
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initView();
    }

    private void initView() {
        // Inflating with this as root attaches the layout to the widget and returns the widget, so
        // findViewById searches the newly attached children for the grid.
        appsSlidingGridView = (AppsSlidingGridView) inflater.inflate(R.layout.apps_grid, this).findViewById(R.id.apps_grid);
        // Each time the grid scrolls to another screen, the counter is recomputed for that screen
        // index.
        appsSlidingGridView.setOnScrollChangedListener(new AppsSlidingGridView.OnScrollChangedListener() {
            @Override
            public void onScrollChanged(int whichScreen) {
                setCountText(whichScreen);
            }
        });
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
        appsSlidingGridView.setOnItemClickListener(onItemClickListener);
    }

    public void setApplications(List<Application> applications, Class<? extends Activity> callingClass, int windowHeight) {
        // A null or empty list leaves the current adapter and row setup unchanged.
        if (applications != null && !applications.isEmpty()) {
            GridApplicationAdapter gridAdapter = new GridApplicationAdapter(getContext(), applications, callingClass);
            appsSlidingGridView.setAdapter(gridAdapter);
            updateGrid(callingClass, windowHeight);
        }
    }

    public void setApplicationsEditorPicks(List<Application> applications, Class<? extends Activity> callingClass, int windowHeight) {
        if (applications != null && !applications.isEmpty()) {
            GridApplicationAdapterEditorPicks gridAdapter = new GridApplicationAdapterEditorPicks(getContext(), applications, callingClass);
            appsSlidingGridView.setAdapter(gridAdapter);
            updateGrid(callingClass, windowHeight);
        }
    }

    public void setBundles(List<Bundle> bundles, Class<? extends Activity> callingClass, int windowHeight) {
        if (bundles != null && !bundles.isEmpty()) {
            GridBundleAdapter gridAdapter = new GridBundleAdapter(getContext(), bundles, callingClass);
            appsSlidingGridView.setAdapter(gridAdapter);
            updateGrid(callingClass, windowHeight);
        }
    }

    public void updateGrid(Class<? extends Activity> callingClass, int windowHeight) {

        // setup the number of rows of the grid depending on the window height and orientation.
        setupGridRows(callingClass, windowHeight);
        appsSlidingGridView.updateAppGrp();
        appsSlidingGridView.open(true);
        // setCountText reads the adapter's count without a null check, so it runs only when an
        // adapter with at least one item is installed.
        if (appsSlidingGridView.getAdapter() != null && !appsSlidingGridView.getAdapter().isEmpty()) {
            setCountText(appsSlidingGridView.getScreenNumber());
        }
    }

    private void setupGridRows(Class<? extends Activity> callingClass, int winHeight) {
        int rowNums, rowNumsExpand;

        // Example: a window height of 600 maps to HIGH, giving 2 rows normally and 3 when a
        // section is expanded; 1000 maps to TABLET, giving 2 and 4.
        switch (getPhoneHeightDisplay(winHeight)) {
            case HIGH: {
                rowNums = 2;
                rowNumsExpand = 3;
                break;
            }
            case TABLET: {
                rowNums = 2;
                rowNumsExpand = 4;
                break;
            }
            case MEDIUM:
            case LOW:
            default: {
                rowNums = 1;
                rowNumsExpand = 2;
                break;
            }
        }

        // Classes are compared by identity; a calling class not listed here leaves the grid's
        // current row count as it was.
        if (callingClass == SocioMallAppsMainActivity.class) {
            // Set Number of rows for the active module.
            if (SocioMallAppsMainActivity.getExpandedSection() == SocioMallAppsMainActivity.ExpandedSection.NONE) {
                appsSlidingGridView.setNumRows(rowNums);
            } else {
                appsSlidingGridView.setNumRows(rowNumsExpand);
            }
        } else if (callingClass == EditorPicksActivity.class) {
            // On the editor picks screen an expanded section gets the larger count only in
            // portrait.
            if (EditorPicksActivity.getExpandedSection() == EditorPicksActivity.EditorPicksExpandedSection.NONE) {
                appsSlidingGridView.setNumRows(rowNums);
            } else {
                // portrait uses the expanded row count, landscape the normal one
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    appsSlidingGridView.setNumRows(rowNumsExpand);
                } else {
                    appsSlidingGridView.setNumRows(rowNums);
                }
            }
        } else if (callingClass == SocioMallEditorPicks.class || callingClass == SocioMallHotApps.class) {
            // portrait uses the expanded row count, landscape the normal one
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                appsSlidingGridView.setNumRows(rowNumsExpand);
            } else {
                appsSlidingGridView.setNumRows(rowNums);
            }
        }
    }

    /**
     * Classify the window height into a display size.
     */
    private int getPhoneHeightDisplay(int winHeight) {
        // Thresholds are exclusive upper bounds: 349 is LOW, 350 is MEDIUM, 500 is HIGH, and 900
        // and above is TABLET.
        if (winHeight < 350) {
            return LOW;
        } else if (winHeight < 500) {
            return MEDIUM;
        } else if (winHeight < 900) {
            return HIGH;
        } else {
            return TABLET;
        }
    }

    /**
     * Installs an adapter without recomputing the rows or the counter; updateGrid does that.
     */
    public void setAdapter(GridApplicationAdapter adapter) {
        appsSlidingGridView.setAdapter(adapter);
    }

    /**
     * Computes the item counter for the Apps Sliding Grid View on the given screen.
     */
    private void setCountText(final int whichScreen) {
        // Integer division is non-zero only when the item count is at least the page count, and
        // then the last screen shows the total. Example: with 10 items on 2 pages, screen 1 uses
        // 10.
        if (appsSlidingGridView.getAdapter().getCount() / appsSlidingGridView.getPageCount() != 0
                && whichScreen == appsSlidingGridView.getPageCount() - 1) {
            appsSlidingGridView.getAdapter().getCount();
        } else {
            // Other screens assume full pages: with 6 items per page, screen 1 gives 12.
            int shownCount = appsSlidingGridView.getItemsPerPage() * (whichScreen + 1);
        }
    }
}
