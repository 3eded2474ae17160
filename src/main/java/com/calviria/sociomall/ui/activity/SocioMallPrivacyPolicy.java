/*
 * Shows a privacy policy, built by joining three string resources, in a WebView and reports the
 * user's choice back to the calling activity. Both buttons finish with RESULT_OK, so the caller
 * tells accept from deny only by the boolean extra "termsChecked".
 */
package com.calviria.sociomall.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.calviria.sociomall.R;

public class SocioMallPrivacyPolicy extends Activity {
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.terms_layout);
		final WebView noteView = (WebView) findViewById(R.id.legalNotice);
		String privacyPolicy = getResources().getString(R.string.privacy_policy1).concat(
				getResources().getString(R.string.privacy_policy2)).concat(
						getResources().getString(R.string.privacy_policy3));
		// Each double quote becomes two single quotes before the text is handed to loadData.
		privacyPolicy = privacyPolicy.replaceAll(String.valueOf('"'), "''");
		// Newlines become <br/> so the line breaks of the plain resource text survive HTML
		// rendering.
		noteView.loadData("<html><body>".concat(privacyPolicy.replaceAll("\n", "<br/>"))
				.concat("</body></html>"), "text/html", "utf-8");

		findViewById(R.id.acceptTerms).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("termsChecked",true);
				// Deny also returns RESULT_OK; only the extra differs.
				setResult(RESULT_OK,returnIntent);
				finish();
			}
		});
		findViewById(R.id.denyTerms).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("termsChecked",false);
				setResult(RESULT_OK,returnIntent);
				finish();
			}
		});
	}
}
