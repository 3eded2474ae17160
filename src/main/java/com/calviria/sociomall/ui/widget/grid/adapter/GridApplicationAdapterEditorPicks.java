/*
 * Adapts a list of applications to grid cells showing an unmasked icon and the name, keeping the
 * list sorted by collated name and free of duplicates when items are added. The list passed in is
 * held both by ArrayAdapter and as allItems, so add and remove change it directly and then trigger
 * the custom filter. That filter snapshots the list on a worker thread. On the UI thread it clears
 * the adapter, re-adds the snapshot and notifies the grid once at the end.
 */
package com.calviria.sociomall.ui.widget.grid.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.ui.ImageManipulator;
import com.calviria.sociomall.ui.SoftReferenceBitmapManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The Adapter for the Grid of apps.
 */
public class GridApplicationAdapterEditorPicks extends ArrayAdapter<Application> {

    /**
     * The set of all the applications known by the Activity
     */
    public List<Application> allItems;
    /**
     * Locale-sensitive collator shared by every comparator instance, so names sort by the default
     * locale's rules.
     */
    private static final Collator sCollator = Collator.getInstance();
    private LayoutInflater mInflater;
    private Class<? extends Activity> callingClass;
    // we call this to load the apps a lot faster.
    private SoftReferenceBitmapManager softReferenceBitmapManager;

    public GridApplicationAdapterEditorPicks(Context context, List<Application> apps, Class<? extends Activity> callingClass) {
        super(context, 0, apps);
        this.callingClass = callingClass;
        mInflater = LayoutInflater.from(context);
        // The list held by super.
        allItems = apps;
        softReferenceBitmapManager = new SoftReferenceBitmapManager(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Position is clamped to the last index: with 8 items, position 10 shows item 7.
        Application app = allItems.get(Math.min(position, allItems.size() - 1));

        ViewHolder holder;

        // A new cell gets a holder for its image and name views, stored under a tag key; a
        // recycled cell reuses that holder instead of searching its layout again.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.application_boxed, parent, false);
            holder = new ViewHolder();
            holder.imgApp = (ImageView) convertView.findViewById(R.id.image);
            holder.nameApp = (TextView) convertView.findViewById(R.id.textNameApp);
            convertView.setTag(R.id.holder_tag_key, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.holder_tag_key);
        }

        // The icon is loaded through the bitmap manager with no mask, unlike
        // GridApplicationAdapter, which uses the grid mask.
        softReferenceBitmapManager.download(app.getIconURL(), holder.imgApp, ImageManipulator.MaskType.NONE);
        holder.nameApp.setText(app.getName());
        // The application is attached to the cell under its own tag key, where an item click
        // listener can read it.
        convertView.setTag(R.id.application_tag_key, allItems.get(Math.min(position, allItems.size() - 1)));
        return convertView;
    }

    @Override
    public void add(Application app) {
        boolean changed = false;

        // Synchronizing on the list makes the duplicate check, insert and sort happen as one step.
        synchronized (allItems) {

            // contains relies on Application.equals; a duplicate causes no insert, no sort and no
            // refresh.
            if (!allItems.contains(app)) {
                changed = true;
                allItems.add(app);
                Collections.sort(allItems, new ApplicationInfoComparator());

            }
        }

        if (changed) {
            updateDataSet();
        }
    }

    @Override
    public void remove(Application app) {
        boolean changed = false;

        synchronized (allItems) {
            allItems.remove(app);
            // changed is set whether or not the item was present, so every remove triggers a
            // refresh.
            changed = true;
        }
        if (changed) {
            updateDataSet();
        }

    }

    /**
     * So we can call this from publish results of the application filter.
     */
    void superAdd(Application app) {
        // Null entries are skipped when republishing.
        if (app != null) {
            super.add(app);
        }

    }

    /**
     * So we can call this from publish results of the application filter.
     */
    void superClear() {
        super.clear();
    }

    private void filterApps(List<Application> theFiltered, List<Application> theItems) {
        theFiltered.clear();

        if (theItems != null) {

            for (int i = 0, length = theItems.size(); i < length; i++) {
                Application info = theItems.get(i);

                theFiltered.add(info);

            }
        }
    }

    /**
     * Posts a message to refresh this adapter.
     */
    public void updateDataSet() {
        // Filtering with a null constraint runs the whole filter pass, copying the list and
        // republishing it.
        getFilter().filter(null);
    }

    /**
     * Returns a filter that can be used to constrain data within an adapter.
     *
     * @return a filter used to constrain data
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new CatalogueFilter();
        }
        return filter;
    }

    static class ApplicationInfoComparator implements Comparator<Application> {

        @Override
        public final int compare(Application a, Application b) {
            return sCollator.compare(a.getName(), b.getName());
        }
    }

    private CatalogueFilter filter;

    private class CatalogueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            ArrayList<Application> filt = new ArrayList<Application>();

            // Locking the same list as add and remove keeps the snapshot from seeing a half-done
            // insert or sort.
            synchronized (allItems) {

                filterApps(filt, allItems);
            }

            result.values = filt;
            result.count = filt.size();
            return result;
        }

        /**
         * Replaces the adapter contents with the filtered applications.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<Application> localFiltered = (List<Application>) results.values;

            // With automatic notification off, the clear and each re-add don't refresh the grid;
            // notifyDataSetChanged below sends a single refresh.
            GridApplicationAdapterEditorPicks.this.setNotifyOnChange(false);

            // The adapter holds the same list as allItems, so this clear empties allItems too, and
            // the loop refills it from the snapshot.
            superClear();

            for (int i = 0; i < results.count; i++) {
                superAdd(localFiltered.get(i));
            }

            notifyDataSetChanged();
        }
    }

    static class ViewHolder {
        TextView nameApp;
        ImageView imgApp;
    }
}
