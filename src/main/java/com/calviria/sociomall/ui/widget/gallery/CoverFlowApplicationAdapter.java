/*
 * Adapts a list of Application records to cover-flow gallery items, each a fixed-size icon loaded
 * by URL through SoftReferenceBitmapManager with the gallery mask. Views are recycled with a
 * holder stored under holder_tag_key, and each returned view also carries its Application under
 * application_tag_key so listeners can read the item from the clicked view.
 */
package com.calviria.sociomall.ui.widget.gallery;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.ui.ImageManipulator;
import com.calviria.sociomall.ui.SoftReferenceBitmapManager;

import java.util.List;

public class CoverFlowApplicationAdapter extends ArrayAdapter<Application> {

    private LayoutInflater     inflater;
    private List<Application>  applications;
    private SoftReferenceBitmapManager softReferenceBitmapManager;
    /**
     * Passed straight to LayoutParams, so it is in pixels, not dp: a 65 by 65 pixel square.
     */
    private static final int        IMAGE_VIEW_SIZE =65;

    static class CoverFlowViewHolder {
		ImageView icon;
	}


    public CoverFlowApplicationAdapter(final Context context, final List<Application> applications, final Class<? extends Activity> callingClass) {
        super(context, R.layout.gallery_item, applications);
        this.applications = applications;

        inflater=(LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        softReferenceBitmapManager=new SoftReferenceBitmapManager(context);
    }

    @Override
    public View  getView (final int position, View convertView, final ViewGroup parent) {
        CoverFlowViewHolder holder;

        // A new view gets its holder built and sized once; a recycled view reuses that holder, so
        // both branches must use the same tag key.
        if (convertView == null) {
        	convertView = inflater.inflate (R.layout.gallery_item,parent,false);

					        		holder = new CoverFlowViewHolder();
					                holder.icon                 = (ImageView) convertView.findViewById(R.id.gallery_item_image_view);
					                holder.icon.setLayoutParams(new FrameLayout.LayoutParams(IMAGE_VIEW_SIZE,IMAGE_VIEW_SIZE));
					                holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);
					                convertView.setTag(R.id.holder_tag_key, holder);
		                } else {
		                	holder = (CoverFlowViewHolder) convertView.getTag(R.id.holder_tag_key);
		                }

		                // Runs on every call, new or recycled, so a reused ImageView is given the
		                // icon URL of the current position.
		                softReferenceBitmapManager.download(applications.get(position).getIconURL(), holder.icon, ImageManipulator.MaskType.GALLERY);

		                //tag the view with its application
		                convertView.setTag(R.id.application_tag_key, applications.get(position));

		                return convertView;
	            	}
}
