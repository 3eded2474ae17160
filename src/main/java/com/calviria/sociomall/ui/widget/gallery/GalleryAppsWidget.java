/*
 * Wraps a CoverFlow gallery and a position counter in one RelativeLayout that can show
 * applications, bundles or books, each setter swapping in the matching adapter. Every setter
 * selects the middle item, writes the counter as position/total and stores the total in
 * appAdapterCount, which the internal selection listener uses to keep the counter in step as the
 * user scrolls. The public listener setters pass straight to the gallery, so setting an
 * item-selected listener replaces the internal one and the counter stops updating.
 */
package com.calviria.sociomall.ui.widget.gallery;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.domain.Book;
import com.calviria.sociomall.domain.Bundle;

import java.util.List;

public class GalleryAppsWidget extends RelativeLayout{

    private CoverFlow appsCoverFlowGallery;
    private TextView  appsCountTextView;
    private Button    btnBuyOrDownloadApp;
    private TextView txtAppName;
    private TextView txtBookName;
    private Button btnBuyOrDownloadBook;

    private LayoutInflater inflater;
    /**
     * Starts at 1, so the modulo in the selection listener has a non-zero divisor before a setter
     * runs; setApplications with an empty list sets it to 0.
     */
    private int            appAdapterCount    = 1;
    private View           lastView;
	private Application     currentApp;
	private View            appsShowName;

    public GalleryAppsWidget(final Context context) {
        super(context);
        setupWidget();
    }

	public GalleryAppsWidget(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setupWidget();
    }

    public GalleryAppsWidget(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        setupWidget();
    }



	private void setupWidget() {
        inflater     =   (LayoutInflater)getContext().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        initView();
    }

    private void initView() {
                        // Inflating with this as root attaches the layout and returns this widget,
                        // so rootView is the widget itself and also finds views from the second
                        // layout inflated below.
                        final View rootView=inflater.inflate(R.layout.apps_gallery,this);
            		    appsCoverFlowGallery = (CoverFlow) rootView.findViewById(R.id.apps_gallery);

            		    inflater.inflate(R.layout.apps_count_indicator_gallery,this);
            		    appsCountTextView    = (TextView)rootView.findViewById(R.id.apps_count_indicator);
            		    // The counter starts hidden; the setters change its text but not its
            		    // visibility.
            		    appsCountTextView.setVisibility(View.INVISIBLE);

            		    appsCoverFlowGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            		        @Override
            		        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
            		            // The position is wrapped by the count before display, e.g.
            		            // position 7 with 5 items gives 7 % 5 = 2 and shows 3/5.
            		            appsCountTextView.setText(Integer.toString((position%getCount())+1).concat("/").concat(Integer.toString(appAdapterCount)));

                                lastView=view;
            		        }

            		        @Override
            		        public void onNothingSelected(final AdapterView<?> parent) {
                                // With nothing selected, the first child is kept as the last view;
                                // on an empty gallery that child can be null.
                                lastView=parent.getChildAt(0);
            		        }

            		    });

            		    // This no-op click listener stays until setOnItemClickListener replaces
            		    // it.
            		    appsCoverFlowGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
							}
            		    });

    }

    public void setOnItemClickListener(final AdapterView.OnItemClickListener onItemClickListener){
        appsCoverFlowGallery.setOnItemClickListener(onItemClickListener);
    }

    public void setOnItemSelectedListener(final AdapterView.OnItemSelectedListener onItemSelectedListener){
        appsCoverFlowGallery.setOnItemSelectedListener(onItemSelectedListener);
    }

    public void setApplications(final List<Application> applications, final Class<? extends Activity> callingClass){
    	if(applications!=null){
	        // Null is ignored, but an empty list goes through: startIndex is -1 and the counter
	        // reads 0/0.
	        final int startIndex = getHalfSize(applications.size());
	
	        appsCoverFlowGallery.setAdapter(new CoverFlowApplicationAdapter(getContext(), applications, callingClass));
	        appsCoverFlowGallery.setSelection(startIndex);
	        
	        appsCountTextView.setText(Integer.toString(startIndex + 1).concat("/").concat(Integer.toString(applications.size())));
	
	        appAdapterCount = applications.size();
    	}
    }
    
    public void setBundles(final List<Bundle> bundles, final Class<? extends Activity> callingClass){
    	// Unlike setApplications, null and empty lists are ignored here and the previous adapter
    	// stays.
    	if(bundles==null||bundles.isEmpty())
    		return;
    	
    		appsCoverFlowGallery.setAdapter(new CoverFlowBundleAdapter(getContext(), bundles, callingClass));
	        final int startIndex = getHalfSize(bundles.size());
	
	        appsCoverFlowGallery.setSelection(startIndex);
	        
	        
	        appsCountTextView.setText(Integer.toString(startIndex + 1).concat("/".concat(Integer.toString(bundles.size()))));
	
	        appAdapterCount = bundles.size();
    }

    public void setBooks(final List<Book> books, final Class<? extends Activity> callingClass){
    	if(books==null||books.isEmpty())
    		return;

	        appsCoverFlowGallery.setAdapter(new CoverFlowBookAdapter(getContext(), books, callingClass));
	        final int startIndex = getHalfSize(books.size());
	
	        appsCoverFlowGallery.setSelection(startIndex);
	        
	        appsCountTextView.setText(Integer.toString(startIndex + 1).concat("/".concat(Integer.toString(books.size()))));
	
	        appAdapterCount = books.size();
    }

    /**
     * Returns the size of the last list set, or 1 before any setter has run.
     */
    public int getCount() {
		return appAdapterCount;
	}

    // middle index; for even sizes the lower of the two middle positions
    private int getHalfSize(final int size) {
        // For example, 4 items give index 1, 5 give 2, and 0 gives -1.
        return size%2 == 0 ? (size/2) - 1 : size/2;
    }
}
