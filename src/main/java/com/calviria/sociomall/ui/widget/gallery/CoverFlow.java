/*
 * Extends the framework Gallery only to supply the inflation constructor, so scrolling, selection
 * and drawing all come from Gallery.
 */
package com.calviria.sociomall.ui.widget.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Horizontal gallery of covers used by GalleryAppsWidget. It shows the adapter's views as they
 * are, without a tilt effect.
 */
public class CoverFlow extends Gallery {

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
