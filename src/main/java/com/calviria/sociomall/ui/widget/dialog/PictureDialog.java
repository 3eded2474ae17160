package com.calviria.sociomall.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.calviria.sociomall.R;

public class PictureDialog extends Dialog implements View.OnClickListener {

	Drawable img=null;
	
	/**
	 * This is the Screenshots class which is of extended Dialog(Not the Fragment Dialog).
	 * This class receives the screenshot image and is shown once a app screenshot is clicked.
	 */
	public PictureDialog(Context context, Drawable image) {
	    // R.style.PictureDialog sets the dialog's appearance.
	    super(context, R.style.PictureDialog);
	    this.img=image;
	    
	    // The content is set in the constructor so findViewById works at once, before the dialog
	    // is shown.
	    setContentView(R.layout.image_screenshot_dialog);
	    ImageView screenshot = (ImageView)findViewById(R.id.image_screenshot_id);
	    screenshot.setImageDrawable(this.img);
	    
	    //get the zoom animation
	    Animation zoom = AnimationUtils.loadAnimation(context, R.anim.image_zoom);
        
        //set animation and listener
        screenshot.startAnimation(zoom);
	    // Tapping the image closes the dialog. onClick is only registered on the screenshot view.
	    screenshot.setOnClickListener(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // Touching outside the image also closes the dialog.
	    setCanceledOnTouchOutside(true);
	    
	}
	
	/*
	 * When the screenshot is clicked, this dialog is dismissed
	 */
	public void onClick(View v) {
		dismiss();
	    switch (v.getId()) {
	    case R.id.image_screenshot_id:
	        // We need to dismiss the dialog and jump back to the previous Activity
	        this.dismiss();
	        break;
	    }
	}
}
