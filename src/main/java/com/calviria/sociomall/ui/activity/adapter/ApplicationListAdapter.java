/*
 * Binds a list of Application objects to rows inflated from item_search_list. Rows are reused
 * through a view holder, and icons load asynchronously through SoftReferenceBitmapManager. The
 * AdapterAction given at construction fixes what each row's button does. In SEARCH it shows a
 * price or free label and opens the permissions screen. In MANAGE_APPS it launches the system
 * uninstaller. In DOWNLOADS it shows the installed or update state and the installed version.
 * Every click starts an activity from the adapter's Context and passes the bound Application under
 * the extra "application".
 */
package com.calviria.sociomall.ui.activity.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.ui.ImageManipulator;
import com.calviria.sociomall.ui.SoftReferenceBitmapManager;
import com.calviria.sociomall.ui.activity.apps.AppDetailsActivity;
import com.calviria.sociomall.ui.activity.apps.AppPermissionsActivity;

import java.util.List;

/**
 * 
 * This adapter can be used to display the applications from different sources
 * 1. Applications from search. 2. Downloaded applications 3. Manage applications, this is handled using AdapterAction
 */

public class ApplicationListAdapter extends ArrayAdapter<Application>
{
    
    /**
     * Chosen once per adapter in the constructor, so every row of one list takes the same branch
     * in getView. PLAIN sets no button text, visibility or listeners, so the button stays as the
     * layout declares it.
     */
    public static enum AdapterAction
    {
        /**
         * getView switches on these values. A constant added without its own case gets PLAIN's
         * behaviour through default.
         */
        SEARCH, MANAGE_APPS, DOWNLOADS, PLAIN
    }
    
    private static final float SEARCH_ADAPTER_BUTTON_WIDTH = 60;
    /**
     * Fetched from the system service once, not once per row.
     */
    private LayoutInflater inflater;
    /**
     * ArrayAdapter keeps the list it is given without copying it. Changes the caller makes appear
     * once notifyDataSetChanged runs.
     */
    private List<Application> applications;
    /**
     * There is one manager per adapter, but its bitmap cache and thread pool are static. Icons
     * already decoded for another list show immediately.
     */
    private SoftReferenceBitmapManager softReferenceBitmapManager;
    /**
     * Final, so every row of this adapter takes the same switch branch. getView therefore never
     * has to undo what another mode set on a recycled row.
     */
    private final AdapterAction adapterAction;
    
    public ApplicationListAdapter(Context context, AdapterAction adapterAction, List<Application> applications)
    {
        super(context, R.layout.item_search_list, applications);
        
        // getView reads rows through this field while the row count comes from the base class, so
        // both must stay the same list.
        this.applications = applications;
        this.adapterAction = adapterAction;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        softReferenceBitmapManager = new SoftReferenceBitmapManager(context);
    }
    
    /**
     * Caches the row's child views so a recycled row skips findViewById. category is bound to the
     * category_app id.
     */
    static class ListItemViewHolder
    {
        ImageView image_app_logo;
        TextView name_app;
        TextView publisher_app;
        TextView category;
        RatingBar rating_app;
        Button uninstall_app;
    }
    
    @Override
    public View getView(int position, View convertView, final ViewGroup parent)
    {
        
        ListItemViewHolder holder = null;
        // A null convertView means the list has no row to recycle, so a new row and holder are
        // built. Otherwise the holder stored on the recycled row is reused.
        if (convertView == null)
        {
            // With attachToRoot false, the ListView adds the row itself; parent is passed so the
            // row's layout params are resolved against it.
            convertView = inflater.inflate(R.layout.item_search_list, parent, false);
            holder = new ListItemViewHolder();
            holder.image_app_logo = (ImageView) convertView.findViewById(R.id.image_app_logo);
            holder.name_app = (TextView) convertView.findViewById(R.id.name_app);
            holder.publisher_app = (TextView) convertView.findViewById(R.id.publisher_app);
            holder.rating_app = (RatingBar) convertView.findViewById(R.id.rating_app);
            holder.uninstall_app = (Button) convertView.findViewById(R.id.uninstall_app);
            holder.category = (TextView) convertView.findViewById(R.id.category_app);
            // Two different tag keys let the holder and the bound Application sit on the same view
            // without overwriting each other.
            convertView.setTag(R.id.holder_tag_key, holder);
        }
        else
        {
            holder = (ListItemViewHolder) convertView.getTag(R.id.holder_tag_key);
        }
        
        // Final because the anonymous listeners below capture it. SEARCH and MANAGE_APPS install
        // fresh listeners on every bind, so a recycled row opens its current item, not the
        // previous one.
        final Application appInfo = applications.get(position);
        // Called on every bind, including recycled rows, so the image view is pointed at this
        // row's icon URL.
        softReferenceBitmapManager.download(appInfo.getIconURL(), holder.image_app_logo, ImageManipulator.MaskType.GRID);
        holder.name_app.setText(appInfo.getName());
        
        // Builds e.g. "by <publisher>". String.concat throws on a null argument, so the publisher
        // name must not be null. DOWNLOADS mode replaces this text with the version.
        holder.publisher_app.setText(getContext().getString(R.string.by).concat(" ").concat(appInfo.getPublisherName()));
        // Narrowed from double to float, the type RatingBar takes.
        holder.rating_app.setRating((float) appInfo.getRating());
        // TextView shows null as empty text, so a missing category name leaves the line blank.
        holder.category.setText(appInfo.getCategoryName());
        // Set on every bind because the row itself takes clicks and opens the details screen in
        // SEARCH mode.
        convertView.setClickable(true);
        convertView.setFocusable(true);
        // Stores the bound Application on the row under its own key, beside the holder, so it can
        // be read back with getTag(R.id.application_tag_key). It is the same object as appInfo.
        convertView.setTag(R.id.application_tag_key, applications.get(position));
        
        // A case sets the button's text, visibility and listeners on every bind. Because rows are
        // recycled, anything a case leaves untouched keeps whatever an earlier bind in the same
        // mode set.
        switch (adapterAction)
        {
            
            case SEARCH:
                // setWidth takes pixels, so this width is not scaled for screen density.
                holder.uninstall_app.setWidth(50);
                // Paid apps show their price with a cart icon, and free apps show the capitalised
                // free label. Both paths replace the text and the left drawable, so a recycled row
                // never keeps the other kind's.
                if (appInfo.isPaid())
                {
                    holder.uninstall_app.setText(appInfo.getPriceAsString());
                    holder.uninstall_app.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_slider_title_cart, 0, 0, 0);
                }
                else
                {
                    holder.uninstall_app.setText(parent.getContext().getString(R.string.free_caps));
                    holder.uninstall_app.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_slider_title_free, 0, 0, 0);
                }
                holder.uninstall_app.setVisibility(View.VISIBLE);
                // The price button opens the permissions screen, while the row click below opens
                // the details screen; both carry the same Application.
                holder.uninstall_app.setOnClickListener(new View.OnClickListener()
                    {
                        
                        @Override
                        public void onClick(View v)
                        {
                            final Intent activityIntent = new Intent();
                            // NEW_TASK lets startActivity succeed even when the adapter's context
                            // is not an Activity.
                            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activityIntent.putExtra("application", appInfo);
                            activityIntent.setClass(getContext(), AppPermissionsActivity.class);
                            getContext().startActivity(activityIntent);
                        }
                    });
                
                // Replaces the recycled row's earlier listener, so a tap opens this position's
                // application.
                convertView.setOnClickListener(new View.OnClickListener()
                    {
                        
                        @Override
                        public void onClick(View v)
                        {
                            // Identical to the button's intent except for the target class.
                            final Intent activityIntent = new Intent();
                            activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activityIntent.putExtra("application", appInfo);
                            activityIntent.setClass(getContext(), AppDetailsActivity.class);
                            getContext().startActivity(activityIntent);
                        }
                    });
                break;
            
            case MANAGE_APPS:
                // The button is shown and labelled uninstall on each bind. The package name goes
                // into a final local because the listener captures it.
                holder.uninstall_app.setVisibility(View.VISIBLE);
                holder.uninstall_app.setText(parent.getContext().getString(R.string.uninstall_text));
                final String packageName = appInfo.getPackageName();
                holder.uninstall_app.setOnClickListener(new View.OnClickListener()
                    {
                        
                        @Override
                        public void onClick(View v)
                        {
                            // Builds e.g. "package:com.example.app". ACTION_DELETE with this URI
                            // opens the system uninstall prompt. No NEW_TASK flag is set, so the
                            // context must be able to start activities without it.
                            Uri packageURI = Uri.parse("package:" + packageName);
                            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                            getContext().startActivity(uninstallIntent);
                        }
                    });
                break;
            
            case DOWNLOADS:
                // Both catch blocks show the same unknown-version text. NameNotFoundException
                // covers a package that is not installed. NullPointerException covers cases such
                // as a null versionName, which concat rejects.
                PackageManager pm = null;
                try
                {
                    pm = getContext().getPackageManager();
                    // Throws NameNotFoundException when the package is not installed on the
                    // device; the row then shows the unknown-version text.
                    PackageInfo packageInfo = pm.getPackageInfo(appInfo.getPackageName(), 0);
                    // Overwrites the "by publisher" text set above. In this mode the second line
                    // reads as the version label, a space, then packageInfo.versionName.
                    holder.publisher_app.setText(getContext().getString(R.string.version).concat(" ").concat(packageInfo.versionName));
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    holder.publisher_app.setText(getContext().getString(R.string.version).concat(" ")
                            .concat(getContext().getString(R.string.appview_unknown_version)));
                }
                catch (NullPointerException e)
                {
                    holder.publisher_app.setText(getContext().getString(R.string.version).concat(" ")
                            .concat(getContext().getString(R.string.appview_unknown_version)));
                }
                
                // Rating is hidden in this mode. Because the mode never changes per adapter,
                // recycled rows never need it shown again.
                holder.rating_app.setVisibility(View.GONE);
                holder.uninstall_app.setVisibility(View.VISIBLE);
                // isUpdateApp chooses between an enabled update button that opens the details
                // screen and a disabled installed label.
                if (appInfo.isUpdateApp())
                {
                    holder.uninstall_app.setText(parent.getContext().getString(R.string.update_caps));
                    // Enabled explicitly because a recycled row may come from an installed row
                    // that disabled the button.
                    holder.uninstall_app.setEnabled(true);
                    holder.uninstall_app.setOnClickListener(new View.OnClickListener()
                        {
                            
                            @Override
                            public void onClick(View v)
                            {
                                final Intent activityIntent = new Intent();
                                // REORDER_TO_FRONT brings an existing details activity forward
                                // instead of stacking a new one.
                                activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                activityIntent.putExtra("application", appInfo);
                                activityIntent.setClass(getContext(), AppDetailsActivity.class);
                                getContext().startActivity(activityIntent);
                            }
                        });
                }
                else
                {
                    holder.uninstall_app.setText(parent.getContext().getString(R.string.installed_caps));
                    // A disabled button ignores clicks, so a listener left over from a recycled
                    // update row cannot fire.
                    holder.uninstall_app.setEnabled(false);
                }
                
            // DOWNLOADS falls through to here; default only breaks, so the fall-through has no
            // effect.
            default:
                break;
        }
        
        // Returns the recycled view when there was one, now bound to this position.
        return convertView;
    }
}
