/*
 * Loads the terms string into a WebView as a small HTML page and finishes with the user's choice.
 * Both buttons report RESULT_OK, so the caller must read termsChecked to tell accept from deny.
 * Leaving with the Back key finishes without setResult, which gives the default RESULT_CANCELED
 * and no extra.
 */
package com.calviria.sociomall.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.calviria.sociomall.R;

/**
 * Shows the legal terms; accept or deny returns RESULT_OK with the boolean extra "termsChecked".
 * A plain Activity, so it stays open during registration while no credentials are stored.
 */
public class SocioMallTermsAndConditions extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms_layout);
        final WebView noteView = (WebView) findViewById(R.id.legalNotice);
        String terms = getResources().getString(R.string.legal_terms);
        // Each double quote becomes two single quotes before the text goes into the page.
        // replaceAll takes a regex, in which a quote is a plain character.
        terms = terms.replaceAll(String.valueOf('"'), "''");
        // Newlines become <br/> so line breaks survive HTML rendering; all other characters go
        // into the page unchanged.
        noteView.loadData("<html><body>".concat(terms.replaceAll("\n", "<br/>"))
                .concat("</body></html>"), "text/html", "utf-8");

        findViewById(R.id.acceptTerms).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                returnResult(true);
            }
        });
        findViewById(R.id.denyTerms).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                returnResult(false);
            }
        });
    }

    private void returnResult(boolean checked) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("termsChecked", checked);
        // setResult must come before finish for the caller to receive this intent.
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
