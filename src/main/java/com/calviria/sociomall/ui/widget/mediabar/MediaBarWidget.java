/*
 * Shows a horizontally scrolling bar of tab icons that open the app's main screens, plus a tab
 * that pops up a menu of categories. Construction inflates the bar, wires every tab to onClick,
 * and starts GetCategoriesTask, which fills actionItems on the UI thread once categories are read
 * from CategoryLookup or fetched through DataFetcher. Clicking the categories tab scrolls the bar
 * and builds a fresh popup from whatever actionItems holds at that moment, portrait or two-column
 * depending on orientation. Each category item opens SubcategoriesActivity and dismisses the
 * popup, and hidePopups lets the host close any popup still open.
 */
package com.calviria.sociomall.ui.widget.mediabar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Category;
import com.calviria.sociomall.ui.activity.GlobalMyStuffActivity;
import com.calviria.sociomall.ui.activity.apps.Recommended;
import com.calviria.sociomall.ui.activity.apps.SocioMallEditorPicks;
import com.calviria.sociomall.ui.activity.apps.SocioMallHotApps;
import com.calviria.sociomall.ui.activity.apps.SubcategoriesActivity;
import com.calviria.sociomall.ui.widget.quickaction.ActionItem;
import com.calviria.sociomall.ui.widget.quickaction.QuickAction;
import com.calviria.sociomall.ui.widget.quickaction.QuickActionVertical;
import com.calviria.sociomall.utils.data.CategoryLookup;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import java.util.ArrayList;
import java.util.List;

/**
 * This Widget displays icons for main tabs and a menu for available categories
 * - Handles tab clicks and shows popup bubbles appropriately
 * - Handles screen rotation
 */
public class MediaBarWidget extends HorizontalScrollView implements View.OnClickListener {

    private LayoutInflater inflater;
    /**
     * Replaced wholesale by GetCategoriesTask.onPostExecute; until then it is empty, so a popup
     * opened before loading finishes shows no categories.
     */
    ArrayList<ActionItem> actionItems = new ArrayList<ActionItem>();
    /**
     * These hold the most recently created popup of each kind so that hidePopups and the category
     * item listeners can dismiss it; each stays null until first created.
     */
    QuickAction quickAction;
    QuickActionVertical quickActionVert;

    /**
     * All three constructors run setupWidget, so the bar gets the same content whether it is built
     * in code or inflated from XML.
     */
    public MediaBarWidget(Context context) {
        super(context);
        setupWidget();
    }

    public MediaBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWidget();
    }

    public MediaBarWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupWidget();
    }

    /**
     * Set up LayoutInflater and initializes the View after the Widget is
     * constructed.
     */
    private void setupWidget() {
        // The inflater must be set before initView, which uses it to inflate the bar.
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initView();
    }

    /**
     * Creates a LinearLayout and adds it to the Widget. Then
     * initializes references to views in this LinearLayout, declares the
     * onClickListener for those, and starts loading the categories.
     */
    private void initView() {
        // Inflated with no parent, so the layout params are supplied in addView instead.
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.media_bar, null);
        // Stretches the inner row to the scroll view's width when it is narrower, so the tabs fill
        // the bar instead of packing at the start.
        setFillViewport(true);
        addView(linearLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        findViewById(R.id.editors_choice_image_view).setOnClickListener(this);
        findViewById(R.id.hot_apps_image_view).setOnClickListener(this);
        findViewById(R.id.categories_image_view).setOnClickListener(this);
        findViewById(R.id.recommended_apps_image_view).setOnClickListener(this);
        findViewById(R.id.my_apps_image_view).setOnClickListener(this);
        // Categories load off the UI thread; actionItems stays empty until the task delivers its
        // result in onPostExecute.
        new GetCategoriesTask().execute();
    }
    
    /**
     * Scrolls the MediaBar
     */
    private void smoothTransition() {
        // Scrolls so that the point 3.5 first-tab widths from the bar's start sits in the middle
        // of the view; with a 480 px view and 100 px tabs, targetX is 350, halfWidth is 240 and
        // the scroll goes to x 110.
        float halfWidth = this.getWidth() / 2.0f;
        LinearLayout internalWrapper = (LinearLayout) this.getChildAt(0);
        View firstTab = internalWrapper.getChildAt(0);
        float targetX = 3.5f * firstTab.getWidth();
        this.smoothScrollTo((int) (targetX - halfWidth),
                this.getScrollY());
    }

    /**
     * Creates a popup window with the list of available categories
     */
    private void showQuickAction(final View v) {
        // check screen orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait uses QuickAction with the CATEGORIES kind; any other orientation falls
            // through to the two-column QuickActionVertical.
            quickAction = new QuickAction(v, QuickAction.PopUpAction.CATEGORIES);
            //create list of items
            for (int i = 0; i < actionItems.size(); i++) {
                quickAction.addActionItem(actionItems.get(i));
            }
            quickAction.show();
            return;
        }
        // A new popup is built on every click and only the latest one is kept in the field.
        quickActionVert = new QuickActionVertical(v);
        //create list of items
        for (int i = 0; i < actionItems.size(); i++) {
            quickActionVert.addActionItem(actionItems.get(i));
        }
        quickActionVert.show();
    }

    /**
     * Handles onClick-s for Media Bar tabs. Also processes invocation of the category bubble.
     */
    @Override
    public void onClick(final View v) {
        Intent activityIntent = new Intent();
        // REORDER_TO_FRONT brings an already running instance of the target activity forward
        // instead of stacking a new one.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        switch (v.getId()) {
            case R.id.editors_choice_image_view:
                FlurryAgent.onEvent("Editor Picks");
                activityIntent.setClass(getContext(), SocioMallEditorPicks.class);
                break;
            case R.id.hot_apps_image_view:
                FlurryAgent.onEvent("Hot Apps");
                activityIntent.setClass(getContext(), SocioMallHotApps.class);
                break;
            case R.id.categories_image_view:
                FlurryAgent.onEvent("Categories Selected");
                // The categories tab opens a popup in place rather than an activity, so no class
                // is set on the intent here.
                this.smoothTransition();
                this.showQuickAction(v);
                break;
            case R.id.recommended_apps_image_view:
                FlurryAgent.onEvent("Recommended Apps");
                activityIntent.setClass(getContext(), Recommended.class);
                break;
            case R.id.my_apps_image_view:
                FlurryAgent.onEvent("My Stuff");
                activityIntent.putExtra("type", "downloads");
                activityIntent.setClass(getContext(), GlobalMyStuffActivity.class);
                break;
            default:
                break;
        }
        
        // Only the categories tab skips starting an activity, since its intent was never given a
        // target class.
        if (v.getId() != R.id.categories_image_view)
            getContext().startActivity(activityIntent);
    }

    /*
     * Closes the popups if they are still open.
     */
    public void hidePopups() {
        // Each null check lets this be called before a popup of that kind has ever been made.
        if (quickAction != null) {
            quickAction.dismiss();
        }
        if (quickActionVert != null) {
            quickActionVert.dismiss();
        }
    }

    /**
     * AsyncTask wrapper which gets all default categories from the API or
     * storage asyncroniously
     */
    private class GetCategoriesTask extends AsyncTask<Void, Void, List<Category>> {
        @Override
        protected List<Category> doInBackground(Void... params) {
            // Categories already registered in the shared CategoryLookup are reused, so the
            // network fetch runs only while that cache is empty.
            CategoryLookup categoryManager = CategoryLookup.getDefaultLookup();
            DataFetcher fetcher = DataFetcher.getInstance();
            List<Category> categoriesAll = categoryManager.lookupAll();
            if (categoriesAll != null) {
                int size = categoriesAll.size();
                try {
                    if (size != 0)
                        return categoriesAll;
                } catch (Exception e) {
                }
            }
            try {
                // Each fetched category is registered under its name, so the next load finds it in
                // the cache; if the fetch throws, categoriesAll still holds the empty list from
                // lookupAll and that is what gets returned.
                categoriesAll = fetcher.getAllCategories(MediaBarWidget.this.getContext());
                for (Category category : categoriesAll) {
                    categoryManager.registerCategory(category.getName(), category);
                }
                return categoriesAll;
            } catch (Exception e) {}
            return categoriesAll;
        }

        /**
         * Add action items to popup after the list with Categories is loaded.
         */
        @Override
        protected void onPostExecute(final List<Category> categoriesAll) {
            // set the go to the subcategory activity for every item
            actionItems = new ArrayList<ActionItem>();
            // Runs on the UI thread after doInBackground; the new list replaces the old one, so a
            // popup already on screen keeps its earlier items.
            for (int i = 0; i < categoriesAll.size(); i++) {
                final ActionItem aItem = new ActionItem();
                aItem.setTitle(categoriesAll.get(i).getName());
                // define the category handling
                aItem.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        Intent intent = new Intent(MediaBarWidget.this.getContext(), SubcategoriesActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // The category name that was set as the item's title is passed under the
                        // key "Subcategory Name".
                        intent.putExtra("Subcategory Name", aItem.getTitle());
                        // Dismisses the portrait popup when one has ever been created, otherwise
                        // the two-column one.
                        if (MediaBarWidget.this.quickAction != null) {
                            MediaBarWidget.this.quickAction.dismiss();
                        } else {
                            MediaBarWidget.this.quickActionVert.dismiss();
                        }
                        MediaBarWidget.this.getContext().startActivity(intent);
                    }
                });
                actionItems.add(aItem);
            }
        }
    }
}
