/*
 * Shows a welcome message in which each match of the product-name pattern becomes a link to a
 * fixed profile URL, with two buttons: the positive one opens SocioMallProfileSettings, and both
 * close the dialog.
 */
package com.calviria.sociomall.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.calviria.sociomall.R;
import com.calviria.sociomall.ui.activity.SocioMallProfileSettings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WelcomeDialog extends Dialog implements View.OnClickListener {

	private TextView       popupText;
	private Button         positiveButton;
	private Button         negativeButton;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome_dialog_layout);

		popupText     = (TextView) findViewById(R.id.popup_text);
		positiveButton = (Button) findViewById(R.id.positive_button);
		negativeButton = (Button) findViewById(R.id.negative_button);


		//custom transformer that returns an empty string, so the link is only the base url
		final Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
			@Override
			public String transformUrl(final Matcher match, final String url) {
				return "";
			}
		};

		// The unescaped dot matches any one character, so the dotted spelling and any other
		// character in that spot are both linked.
		final Pattern pattern           = Pattern.compile("Soc.io Mall");
		final String sociomallProfileUrl= "http://shop.example/mob";
		Linkify.addLinks(popupText, pattern, sociomallProfileUrl, null, transformFilter);

		// Links get a fixed light-blue color instead of the theme default.
		popupText.setLinkTextColor(Color.rgb(116,201,222));

		positiveButton.setOnClickListener(this);
		negativeButton.setOnClickListener(this);

	}

	public WelcomeDialog(final Context context) {
		super(context);
	}

	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// Key-ups are consumed without calling super, so Dialog's own key handling, such as Back
		// cancelling it, does not run.
		return true;
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		case R.id.positive_button:
			final Intent intent = new Intent();
			intent.setClass(getContext(), SocioMallProfileSettings.class);
			// The settings activity is started from the dialog's context before the dialog is
			// dismissed.
			getContext().startActivity(intent);

			dismiss();
			break;
		case R.id.negative_button:
			dismiss();
			break;
		default:
			break;
		}
	}

}
