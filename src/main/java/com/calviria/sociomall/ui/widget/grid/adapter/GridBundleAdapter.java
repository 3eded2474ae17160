package com.calviria.sociomall.ui.widget.grid.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Bundle;
import com.calviria.sociomall.ui.ImageManipulator;
import com.calviria.sociomall.ui.SoftReferenceBitmapManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The Adapter for the Grid of bundles.
 */
public class GridBundleAdapter extends ArrayAdapter<Bundle> {

    /**
     * The set of all the bundles known by the Activity
     */
    public List<Bundle> allItems;
    /**
     * Shared collator ordering bundle names by the default locale.
     */
    private static final Collator sCollator = Collator.getInstance();
    private LayoutInflater mInflater;
    private Class<? extends Activity> callingClass;
    // we call this to load the apps a lot faster.
    private SoftReferenceBitmapManager softReferenceBitmapManager;

    public GridBundleAdapter(Context context, List<Bundle> bundles, Class<? extends Activity> callingClass) {
        super(context, 0, bundles);
        this.callingClass = callingClass;
        mInflater = LayoutInflater.from(context);
        // The list held by super.
        allItems = bundles;
        softReferenceBitmapManager = new SoftReferenceBitmapManager(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // No clamping here, so position must be below the list size.
        Bundle bundle = allItems.get(position);

        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.application_boxed, parent, false);
            holder = new ViewHolder();
            // This holder keeps only the name view, found under R.id.name.
            holder.nameBundle = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(R.id.holder_tag_key, holder);
        } else {
            holder = (ViewHolder) convertView.getTag(R.id.holder_tag_key);
        }

        softReferenceBitmapManager.download(bundle.getLogoURL(), holder.nameBundle, ImageManipulator.MaskType.GRID);
        holder.nameBundle.setText(bundle.getName());
        // Lets click handlers read the bundle from the cell.
        convertView.setTag(R.id.application_tag_key, allItems.get(position));
        return convertView;
    }

    @Override
    public void add(Bundle bundle) {
        boolean changed = false;

        // Lock the list so the check, insert and sort happen together.
        synchronized (allItems) {

            if (!allItems.contains(bundle)) {
                changed = true;
                allItems.add(bundle);
                // Keeps bundles sorted by collated name. An equal bundle already present is
                // ignored.
                Collections.sort(allItems, new BundleComparator());

            }
        }

        if (changed) {
            updateDataSet();
        }
    }

    @Override
    public void remove(Bundle bundle) {
        boolean changed = false;

        synchronized (allItems) {
            allItems.remove(bundle);
            changed = true;
        }
        if (changed) {
            updateDataSet();
        }

    }

    /**
     * So we can call this from publish results of the application filter.
     */
    void superAdd(Bundle bundle) {
        if (bundle != null) {
            super.add(bundle);
        }

    }

    /**
     * So we can call this from publish results of the application filter.
     */
    void superClear() {
        super.clear();
    }

    private void filterApps(List<Bundle> theFiltered, List<Bundle> theItems) {
        theFiltered.clear();

        if (theItems != null) {

            for (int i = 0, length = theItems.size(); i < length; i++) {
                Bundle info = theItems.get(i);

                theFiltered.add(info);

            }
        }
    }

    /**
     * Posts a message to refresh this adapter.
     */
    public void updateDataSet() {
        getFilter().filter(null);
    }

    /**
     * Returns a filter that can be used to constrain data within an adapter.
     *
     * @return a filter used to constrain data
     */
    @Override
    public Filter getFilter() {
        // Created lazily once and reused, so repeated refreshes share one filter.
        if (filter == null) {
            filter = new CatalogueFilter();
        }
        return filter;
    }


    static class BundleComparator implements Comparator<Bundle> {

        @Override
        public final int compare(Bundle a, Bundle b) {
            return sCollator.compare(a.getName(), b.getName());
        }
    }

    private CatalogueFilter filter;

    private class CatalogueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            // A separate copy is needed: publishResults clears the adapter's list, which is
            // allItems itself, before re-adding from this copy.
            ArrayList<Bundle> filt = new ArrayList<Bundle>();

            // Filter.performFiltering runs on a worker thread, hence the lock against add and
            // remove on the same list.
            synchronized (allItems) {

                filterApps(filt, allItems);
            }

            result.values = filt;
            result.count = filt.size();
            return result;
        }

        /**
         * Replaces the adapter contents with the filtered bundles.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<Bundle> localFiltered = (List<Bundle>) results.values;

            // Stops each superAdd from notifying on its own. The single notifyDataSetChanged below
            // sends one update and turns notify-on-change back on.
            GridBundleAdapter.this.setNotifyOnChange(false);

            // Clear, then re-add in the copy's order, so the adapter ends up matching the filtered
            // snapshot exactly.
            superClear();

            for (int i = 0; i < results.count; i++) {
                superAdd(localFiltered.get(i));
            }

            notifyDataSetChanged();
        }
    }

    static class ViewHolder {
        TextView nameBundle;
    }
}
