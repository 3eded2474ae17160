/*
 * Adapts a list of Bundle records to cover-flow gallery items showing each bundle's logo, loaded
 * by URL through SoftReferenceBitmapManager with the gallery mask. Views are recycled through a
 * holder under holder_tag_key, and each view carries its Bundle under application_tag_key, the
 * same key the application adapter uses, so a listener reading that key gets a Bundle from this
 * adapter.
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
import com.calviria.sociomall.domain.Bundle;
import com.calviria.sociomall.ui.ImageManipulator;
import com.calviria.sociomall.ui.SoftReferenceBitmapManager;

import java.util.List;

public class CoverFlowBundleAdapter extends ArrayAdapter<Bundle> {

    private LayoutInflater     inflater;
    private List<Bundle> 	  bundles;
    private Class<? extends Activity> callingClass;
    private SoftReferenceBitmapManager softReferenceBitmapManager;
    /**
     * Pixel width of the logo; the height is the literal 134 below, giving a 112 by 134 pixel
     * image.
     */
    private static final int        IMAGE_VIEW_SIZE =112;

  
    static class CoverFlowViewHolder {
		ImageView icon;
	}


    public CoverFlowBundleAdapter(final Context context, final List<Bundle> bundles, final Class<? extends Activity> callingClass) {
        super(context, R.layout.gallery_item, bundles);
        this.bundles = bundles;

        this.callingClass=callingClass;

        inflater=(LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        softReferenceBitmapManager=new SoftReferenceBitmapManager(context);
    }

    @Override
    public View  getView (final int position, View convertView, final ViewGroup parent) {
        CoverFlowViewHolder holder;

        // A new view is inflated and its holder built and sized once; recycled views take the
        // holder back by the same key.
        if (convertView == null) {
        	convertView = inflater.inflate (R.layout.gallery_item,parent,false);

					        		holder = new CoverFlowViewHolder();
					                holder.icon = (ImageView) convertView.findViewById(R.id.gallery_item_image_view);
					                holder.icon.setLayoutParams(new FrameLayout.LayoutParams(IMAGE_VIEW_SIZE,134));
					                holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);

					                convertView.setTag(R.id.holder_tag_key, holder);
		                } else {
		                	holder = (CoverFlowViewHolder) convertView.getTag(R.id.holder_tag_key);
		                }

		                // Requested on every call so a recycled view is given the current bundle's
		                // logo URL.
		                softReferenceBitmapManager.download(bundles.get(position).getLogoURL(), holder.icon,ImageManipulator.MaskType.GALLERY);

		                //tag the view with its bundle
		                convertView.setTag(R.id.application_tag_key, bundles.get(position));
		                

		                return convertView;
	            	}
}
