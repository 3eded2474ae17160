/*
 * Shows a list of Category objects as rows of the category_item layout, putting each one's name in
 * the row. A ViewHolder kept in the row's tag lets recycled rows skip findViewById, so lookups run
 * only when a row is first inflated.
 */
package com.calviria.sociomall.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * This class adapts data for Subcategories.
 *
 */
public class SubcategoriesAdapter extends ArrayAdapter<Category> {

    private LayoutInflater mInflater;
    /**
     * The same list reference handed to the superclass, so getView reads items by the same
     * positions the adapter counts.
     */
    private List<Category> subcategories;
    
    TextView categoryName;
    TextView categoryContent;
    ArrayList<String> apps;
    
    /**
     * The class constructor.
     * 
     * @param context
     * @param textViewResourceId
     * @param objects
     * @param appsForSubcategory
     */
    public SubcategoriesAdapter(final Context context, final int textViewResourceId, final List<Category> objects, ArrayList<String> appsForSubcategory) {
        super(context, textViewResourceId, objects);
        mInflater = LayoutInflater.from(context);
        this.subcategories = objects;
        this.apps = appsForSubcategory;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means no row is available for reuse, so a new one is inflated and its
        // TextViews are cached in a holder; otherwise the cached holder is taken from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.category_item, null);

            holder = new ViewHolder();
            holder.textViewName = (TextView) convertView.findViewById(R.id.category_name);
            holder.textViewContent = (TextView) convertView.findViewById(R.id.category_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Category subcategory = subcategories.get(position);
        
        // A null entry leaves the row's name text as it already was.
        if(null != subcategory){
        	holder.textViewName.setText(subcategory.getName());
        }
        
        return convertView;
    }

    /**
     * The View Holder.
     * 
     *
     */
    public static class ViewHolder {
    	public TextView textViewName;
    	public TextView textViewContent;
    }
}
