/*
 * Adapts a list of Book records to cover-flow gallery items, each a portrait cover image loaded by
 * URL through SoftReferenceBitmapManager with the book mask. It inflates book_gallery_item,
 * recycles views through a holder under holder_tag_key, and tags each view with its Book under
 * books_tag_key for listeners.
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
import com.calviria.sociomall.domain.Book;
import com.calviria.sociomall.ui.ImageManipulator;
import com.calviria.sociomall.ui.SoftReferenceBitmapManager;

import java.util.List;

public class CoverFlowBookAdapter extends ArrayAdapter<Book> {

    private LayoutInflater     inflater;
    private List<Book> 		  books;
    private Class<? extends Activity> callingClass;
    private SoftReferenceBitmapManager softReferenceBitmapManager;
    /**
     * Pixel sizes passed straight to LayoutParams: covers are 65 wide by 90 high.
     */
    private static final int        BOOK_VIEW_WIDTH =65;
    private static final int        BOOK_VIEW_HEIGHT=90;


    /**
     * Caches the image view lookup so recycled views skip findViewById.
     */
    static class CoverFlowViewHolder {
		ImageView icon;
	}


    public CoverFlowBookAdapter(final Context context, final List<Book> books, final Class<? extends Activity> callingClass) {
        super(context, R.layout.gallery_item, books);
        this.books = books;

        this.callingClass=callingClass;

        inflater=(LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        softReferenceBitmapManager=new SoftReferenceBitmapManager(context);
    }

    @Override
    public View  getView (final int position, View convertView, final ViewGroup parent) {
        CoverFlowViewHolder holder;

        // Holder creation and sizing happen once per inflated view; recycled views fetch the
        // holder back by the same key.
        if (convertView == null) {
        	convertView = inflater.inflate (R.layout.book_gallery_item,parent,false);

					        		holder = new CoverFlowViewHolder();
					                holder.icon = (ImageView) convertView.findViewById(R.id.gallery_item_image_view);
					                holder.icon.setLayoutParams(new FrameLayout.LayoutParams(BOOK_VIEW_WIDTH,BOOK_VIEW_HEIGHT));
					                holder.icon.setScaleType(ImageView.ScaleType.FIT_XY);

					                convertView.setTag(R.id.holder_tag_key, holder);
		                } else {
		                	holder = (CoverFlowViewHolder) convertView.getTag(R.id.holder_tag_key);
		                }

		                // The cover is requested on every call so a recycled view is given the
		                // current book's image URL.
		                softReferenceBitmapManager.download(books.get(position).getIconURL(), holder.icon, ImageManipulator.MaskType.BOOK);

		                //tag the view with its book
		                convertView.setTag(R.id.books_tag_key, books.get(position));


		                return convertView;
	            	}
}
