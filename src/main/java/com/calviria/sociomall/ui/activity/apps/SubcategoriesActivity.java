/*
 * Shows the subcategories of one category, whose name arrives as an intent extra, and switches to
 * that subcategory's application list when the category has exactly one subcategory. onCreate and
 * onNewIntent both read the extra and then start GetSubcategoriesTask. The task shows the progress
 * dialog, fills allSubcategories, singleSubcategory and applications on its background thread, and
 * hands a DataHolder to onPostExecute, which picks the list adapter. The row click listener reads
 * singleSubcategory and the same applications list to choose between opening
 * ApplicationsByCategory and AppDetailsActivity. Flurry sessions are opened in onStart and closed
 * in onStop.
 */
package com.calviria.sociomall.ui.activity.apps;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.domain.Category;
import com.calviria.sociomall.ui.activity.SocioMallFlurryAgent;
import com.calviria.sociomall.ui.activity.SocioMallHome;
import com.calviria.sociomall.ui.activity.adapter.ApplicationListAdapter;
import com.calviria.sociomall.ui.activity.search.SearchActivity;
import com.calviria.sociomall.ui.activity.search.SearchTabActivity;
import com.calviria.sociomall.ui.adapters.SubcategoriesAdapter;
import com.calviria.sociomall.ui.widget.dialog.SocioMallProgressDialog;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import java.util.ArrayList;
import java.util.List;

public class SubcategoriesActivity extends SocioMallFlurryAgent {
    private static final int PROGRESS_DIALOG = 1;
    private String categoryName;
    private List<Category> allSubcategories;
    private DataFetcher dataFetcher;
    private Boolean singleSubcategory;
    private List<String> appsString;
    private List<Application> applications;
    private SubcategoriesAdapter adapter;
    private ListView categoryList;
    SocioMallProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so categoryName is set before any view work. The intent must
        // carry the SubcategoryDetailsIntentExtras.SUBCATEGORY_NAME extra, because categoryName is
        // upper-cased unconditionally further down.
        processExtras(getIntent().getExtras());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_apps);
        categoryList = (ListView) findViewById(R.id.application_list);
        dataFetcher = DataFetcher.getInstance();
        findViewById(R.id.expand_app_image_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes this screen first. With FLAG_ACTIVITY_REORDER_TO_FRONT, a SocioMallHome
                // instance already in the task is brought forward instead of a new one being
                // stacked.
                finish();
                final Intent openHomeIntent = new Intent();
                openHomeIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                openHomeIntent.setClass(getApplicationContext(), SocioMallHome.class);
                startActivity(openHomeIntent);
            }
        });
        findViewById(R.id.search_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent openSearchIntent = new Intent();
                openSearchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The key is spelled "tabRequiered" as it stands, so the search screen must read
                // exactly that string to open on the applications tab.
                openSearchIntent.putExtra("tabRequiered", SearchActivity.SearchType.APPLICATIONS);
                openSearchIntent.setClass(getApplicationContext(), SearchTabActivity.class);
                startActivity(openSearchIntent);
            }
        });
        ((TextView) findViewById(R.id.category_name)).setText(categoryName.toUpperCase());
        // The task sets singleSubcategory and applications, which the click listener below relies on to
        // decide what a row stands for.
        new GetSubcategoriesTask().execute();
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                //Multiple subcategories
                if (!singleSubcategory) {

                    // The subcategory name comes from the tapped row's text view, so it is
                    // whatever SubcategoriesAdapter displayed. The extra is a two-element list in
                    // the order category, subcategory, for example ["Games", "Puzzle"].
                    String subCategoryName = ((TextView) view.findViewById(R.id.category_name)).getText().toString();
                    ArrayList<String> intentExtra = new ArrayList<String>();
                    intentExtra.add(categoryName);
                    intentExtra.add(subCategoryName);
                    intent.putExtra("appsForCategory", intentExtra);
                    intent.setClass(getApplicationContext(), ApplicationsByCategory.class);

                    //Single subcategory
                } else {

                    // pos indexes the same applications list that onPostExecute handed to
                    // ApplicationListAdapter, so row positions and list indices line up.
                    intent.putExtra("application", applications.get(pos));
                    intent.setClass(getApplicationContext(), AppDetailsActivity.class);
                }
                startActivity(intent);
            }

        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Takes the category name from the new intent and fetches again, so this instance is
        // reused for a different category. Extras that lack the name key set categoryName to null,
        // because Bundle.getString returns null for a missing key.
        dataFetcher = DataFetcher.getInstance();
        processExtras(intent.getExtras());
        new GetSubcategoriesTask().execute();
        super.onNewIntent(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds at most one SocioMallProgressDialog and keeps it in the dialog field, so
        // onPostExecute can dismiss the same instance.
        Dialog tempDialog = null;
        switch (id) {
            case PROGRESS_DIALOG:
                if (dialog == null)
                    dialog = new SocioMallProgressDialog(this, getString(R.string.updating_caps));
                tempDialog = dialog;
                break;
            default:
                tempDialog = super.onCreateDialog(id);
                break;
        }
        return tempDialog;
    }

    private void processExtras(Bundle extras) {
        // A null bundle keeps the previous categoryName, while a bundle without the key overwrites
        // it with null.
        if (extras != null) {
            categoryName = extras.getString(SubcategoryDetailsIntentExtras.SUBCATEGORY_NAME);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, getString(R.string.flury_context));
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    /**
     * Holds the extra key under which callers pass the name that ends up in categoryName.
     */
    public class SubcategoryDetailsIntentExtras {
        public static final String SUBCATEGORY_NAME = "Subcategory Name";
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Carries one task result to the UI thread. A null appsList marks the single-subcategory case,
     * and a null applications list marks the multi-subcategory case.
     */
    private class DataHolder {

        public DataHolder(List<Category> subcategories, ArrayList<String> appsList, List<Application> applications) {
            this.subcategories = subcategories;
            this.appsList = appsList;
            this.applications = applications;
        }

        public List<Category> getSubcategories() {
            return subcategories;
        }

        public ArrayList<String> getAppsList() {
            return appsList;
        }

        public List<Application> getApplications() {
            return applications;
        }

        private List<Category> subcategories = new ArrayList<Category>();
        private ArrayList<String> appsList = new ArrayList<String>();
        private List<Application> applications = new ArrayList<Application>();
    }

    private class GetSubcategoriesTask extends AsyncTask<Void, Void, DataHolder> {

        @Override
        protected void onPreExecute() {
            showDialog(PROGRESS_DIALOG);
        }

        @Override
        protected DataHolder doInBackground(Void... params) {
            DataHolder dataHolder = null;
            List<Category> subcategories = new ArrayList<Category>();
            try {
                allSubcategories = dataFetcher.getAllSubcategories(getApplicationContext(), categoryName);
                List<String> apps = new ArrayList<String>();
                // Any count other than one takes this branch, including zero. Zero yields an empty
                // subcategory list and three yields a copy of all three. Exactly one instead
                // fetches the applications for that subcategory's name.
                if (allSubcategories.size() != 1) {
                    singleSubcategory = false;
                    for (int i = 0; i < allSubcategories.size(); i++) {
                        subcategories.add(allSubcategories.get(i));
                    }

                    // apps is always an empty ArrayList here. It is passed non-null so that
                    // onPostExecute chooses SubcategoriesAdapter.
                    dataHolder = new DataHolder(subcategories, (ArrayList<String>) apps, null);
                } else {
                    singleSubcategory = true;
                    applications = DataFetcher.getInstance().getAllApplicationsForCategory(getApplicationContext(), categoryName, allSubcategories.get(0).getName());
                    dataHolder = new DataHolder(allSubcategories, null, applications);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return dataHolder;
        }

        @Override
        protected void onPostExecute(DataHolder dataHolder) {
            // dialog is non-null only after onCreateDialog has built it for PROGRESS_DIALOG.
            if (dialog != null)
                dialog.dismiss();
            List<Category> subcategories = new ArrayList<Category>();

            if (dataHolder != null) {
                subcategories = dataHolder.getSubcategories();
                ArrayList<String> appsList = dataHolder.getAppsList();
                // A null appsList means the single-subcategory branch ran, so the rows are
                // applications rather than subcategories.
                if (appsList == null) {
                    categoryList.setAdapter(new ApplicationListAdapter(getApplicationContext(), ApplicationListAdapter.AdapterAction.SEARCH, dataHolder.getApplications()));
                } else {
                    SubcategoriesAdapter adapter = new SubcategoriesAdapter(getBaseContext(), R.layout.category_item, subcategories, appsList);
                    categoryList.setAdapter(adapter);
                }
                ((TextView) findViewById(R.id.category_name)).setText(categoryName.toUpperCase());
            }
        }
    }
}
