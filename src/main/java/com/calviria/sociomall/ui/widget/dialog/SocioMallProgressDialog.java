/*
 * Dialog showing a message beside an image spun by a rotate animation. The layout is set and the
 * animation started in the constructor, so show() displays it already turning. Key-up and
 * long-press events are consumed.
 */
package com.calviria.sociomall.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.calviria.sociomall.R;

public class SocioMallProgressDialog extends Dialog {

    public SocioMallProgressDialog(Context context, String message) {
        super(context, R.style.ProgressDialog);

        // Self initialize related content layout
		setContentView(R.layout.socio_mall_progress_dialog_layout);

        // The image and text views come from the layout set just above, so this lookup must follow
        // setContentView.
        ImageView image = (ImageView) findViewById(R.id.progress_dialog_image_view);
        Animation rotation = AnimationUtils.loadAnimation(context, R.anim.rotate_indefinitely);
        
        // Started here, before show(), so the spin is already running when the dialog appears.
        image.startAnimation(rotation);
        
        final TextView loadingText = (TextView) findViewById(R.id.progress_dialog_text_view);
        loadingText.setText(message);
    }

	// Disable on press of any button
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    return true;
	}
	
    // Disable on long press of any button as well
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return true;
    }
    
}
