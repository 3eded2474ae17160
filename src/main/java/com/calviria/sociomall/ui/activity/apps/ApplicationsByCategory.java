/*
 * Shows the applications of one category and subcategory, whose names arrive as a two-element
 * string list in an intent extra, and titles the screen with the subcategory in upper case. Every
 * resume and every new intent starts a GetAppsTask. The task shows the progress dialog, fetches
 * the list off the UI thread, then dismisses the dialog and swaps in a new adapter together with
 * the applications field. Tapping a row opens the details screen for the application at that
 * position. The header buttons return to the home screen or open search on its applications tab.
 */
package com.calviria.sociomall.ui.activity.apps;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.ui.activity.SocioMallFlurryAgent;
import com.calviria.sociomall.ui.activity.SocioMallHome;
import com.calviria.sociomall.ui.activity.adapter.ApplicationListAdapter;
import com.calviria.sociomall.ui.activity.search.SearchActivity;
import com.calviria.sociomall.ui.activity.search.SearchTabActivity;
import com.calviria.sociomall.ui.widget.dialog.SocioMallProgressDialog;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import java.util.ArrayList;
import java.util.List;

public class ApplicationsByCategory extends SocioMallFlurryAgent {
    /**
     * Id handed to showDialog and matched in onCreateDialog; it is the only dialog this activity
     * builds itself, and any other id goes to the superclass.
     */
    private static final int PROGRESS_DIALOG = 2;
    private ListView appList;
    private String  categoryName;
    private String  subCategoryName;
    private ApplicationListAdapter adapter;
    private SocioMallProgressDialog dialog;
    /**
     * The same list the current adapter shows, so a row position indexes it directly; it stays
     * null until the first successful load.
     */
    private List<Application> applications;

    public class AppsbyCategoryIntentExtras {
        /**
         * The extra under this key is a string list in which element 0 is the category name and
         * element 1 the subcategory name.
         */
        public static final String APPS_FOR_CATEGORY = "appsForCategory";
    }

    @Override
    protected void onCreate(final android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloads_apps);
        appList = (ListView) findViewById(R.id.results_list);
        // Must run before the title is set, because the next lines read subCategoryName.
        getExtras();
        final TextView titleText = (TextView)findViewById(R.id.app_name_text_view);  
        titleText.setText(subCategoryName.toUpperCase());
        final ImageButton expandButton = (ImageButton)findViewById(R.id.expand_app_image_button); 
        expandButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                
                // The activity finishes itself first, so it is not left on the back stack under
                // the home screen it opens.
                ApplicationsByCategory.this.finish();
                
                Intent homeActivity = new Intent();
                // REORDER_TO_FRONT brings an existing home instance forward instead of stacking a
                // new one.
                homeActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                homeActivity.setClass(getApplicationContext(), SocioMallHome.class);
                startActivity(homeActivity);
                
            }
        });

        findViewById(R.id.search_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent searchIntent = new Intent();
                searchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Tells the search screen which tab to open; the application tab is chosen here.
                searchIntent.putExtra("tabRequiered", SearchActivity.SearchType.APPLICATIONS);
                searchIntent.setClass(getApplicationContext(), SearchTabActivity.class);
                startActivity(searchIntent);
            }
        });

        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(ApplicationsByCategory.this, AppDetailsActivity.class);
                // The whole Application object travels as an extra, so the details screen needs no
                // second fetch.
                intent.putExtra("application",
                        applications.get(position));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) { 
        // The activity is reused for a new category; if the new intent has no extras, the previous
        // names and title are kept.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            ArrayList<String> categoryNames = extras.getStringArrayList(AppsbyCategoryIntentExtras.APPS_FOR_CATEGORY);
            categoryName = categoryNames.get(0);
            subCategoryName = categoryNames.get(1);
        }
        final TextView titleText = (TextView)findViewById(R.id.app_name_text_view);  
        titleText.setText(subCategoryName.toUpperCase());
        // Reloads the list for the category just received.
        new GetAppsTask().execute();
        super.onNewIntent(intent);
    }

    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the foreground, so the list always reflects the data fetched
        // most recently.
        new GetAppsTask().execute();
    }

    private void getExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The list must hold at least two entries: category first, then subcategory.
            ArrayList<String> categoryNames = extras.getStringArrayList(AppsbyCategoryIntentExtras.APPS_FOR_CATEGORY);
            categoryName = categoryNames.get(0);
            subCategoryName = categoryNames.get(1);
        }
    }

    private class GetAppsTask extends AsyncTask<Void, Void, List<Application>> {
        @Override
        protected void onPreExecute() {

            // The first showDialog call makes the framework call onCreateDialog; later calls reuse
            // that dialog.
            showDialog(PROGRESS_DIALOG);
            super.onPreExecute();
        }

        @Override
        protected List<Application> doInBackground(Void... params) {
            try {

                // Any exception is printed and turned into a null result, which onPostExecute
                // treats as a failed load.
                return DataFetcher.getInstance().getAllApplicationsForCategory(
                                getApplicationContext(), categoryName, subCategoryName);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(List<Application> result) {
            if (dialog != null) {
                dialog.dismiss();
            }
            // A failed load leaves the list on screen as it was.
            if (result == null) {
                return;
            }
            // Set here with the adapter, so a tap reads the list it shows.
            applications = result;
            adapter = new ApplicationListAdapter(getApplicationContext(), ApplicationListAdapter.AdapterAction.SEARCH, result);
            appList.setAdapter(adapter);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case PROGRESS_DIALOG:
            // Built once and kept in the field, so onPostExecute can dismiss the same instance
            // that showDialog displayed.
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
}
