/*
 * Dialog for typing a comment on a book or app identified by an id. Post checks the text is not
 * empty, then runs a background task. The task shows a progress dialog and calls the DataFetcher
 * method chosen by commentType off the UI thread, keeping any exception message. Back on the UI
 * thread it reports through CommentCallback and a toast. Only success closes this dialog; Cancel
 * simply dismisses it.
 */
package com.calviria.sociomall.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calviria.sociomall.R;
import com.calviria.sociomall.utils.data.StringUtils;
import com.calviria.sociomall.utils.parsers.DataFetcher;

/**
 * This class contains the dialog to post a comment.
 * 
 *
 */
public class PostACommentDialog extends Dialog implements View.OnClickListener{

	/**
	 * Entity id passed unchanged to whichever DataFetcher post method runs.
	 */
	private long id;
	private CommentType commentType;

	private DataFetcher dataFetcher;
	/**
	 * Called from onPostExecute on the UI thread exactly once per finished post, either as success
	 * or with the error text.
	 */
	private CommentCallback commentCallback;
	
	/**
	 * The constructor for this class.
	 * 
	 * @param context
	 */
	public PostACommentDialog(Context context, CommentType commentType, long entityID, CommentCallback callback) {
		super(context,R.style.CommentDialog);
		this.id = entityID;
		this.commentType=commentType;
		this.commentCallback = callback;
		this.dataFetcher = DataFetcher.getInstance();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/** 
		 * Setting the layout including the x button for exiting.
		 */
	    this.setContentView(R.layout.comment_popup_layout);
	    
	    // Listeners are attached after setContentView because findViewById searches the content
	    // view just set.
	    findViewById(R.id.post_button).setOnClickListener(this);
	    findViewById(R.id.cancel_button).setOnClickListener(this);
	}
	
	// Return true so that back button is disabled
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    return true;
	}
	
	/**
	 * This method handles the post and cancel buttons.
	 */ 
	public void onClick(View v) {
	    switch (v.getId()) {
        case R.id.post_button:
        	final String comment = ((EditText) findViewById(R.id.comment_edit_text)).getText().toString();
        	// Empty text shows a toast and returns without posting, leaving the dialog open.
        	if (StringUtils.isEmpty(comment)){
        		Toast.makeText(getContext(), R.string.please_enter_text, Toast.LENGTH_SHORT).show();
        		return;
        	}
        	// A fresh task is created per click because an AsyncTask instance can be executed only
        	// once.
        	new PostACommentAsyncTask().execute(comment);
        break;
        case R.id.cancel_button:
    	    dismiss();
        break;
	    }
	}
	
	/**
	 * This class contains the types of comments that can be posted.
	 * 
	 *
	 */
	public static enum CommentType { BOOK, APP }
	
	/**
	 * This callback is for when a comment has either be posted successfully or has not.
	 * 
	 * 
	 */
	public static interface CommentCallback {
	    void onCommentPosted();
	    void onCommentError(String errorMessage);
	}
	
	/**
	 * This class posts a comment in the background.
	 * 
	 */
	private class PostACommentAsyncTask extends AsyncTask<String, Void, Void>{

        /**
         * Null means the post succeeded; onPreExecute resets it before each run.
         */
        private String errorMessage;
        private SocioMallProgressDialog progressDialog;
        
        @Override
        protected void onPreExecute() {
            errorMessage = null;
            if (progressDialog == null){
            	progressDialog = new SocioMallProgressDialog(getContext(), getContext().getString(R.string.posting_comment_caps));
            }
            progressDialog.show();
        }
    	
		@Override
		protected Void doInBackground(String... params) {
	        try { 
	        	// A null commentType makes this switch throw a NullPointerException, which the
	        	// catch below records like any other failure.
	        	switch (commentType){
	        	case APP:
	        		dataFetcher.postApplicationComment(getContext(), id, params[0]);
	        	break;
	        	case BOOK:
	        		dataFetcher.postBookComment(getContext(), id, params[0]);
	        	break;
	        	}
	        } catch (Exception e){
	            // String.valueOf turns a null exception message into the text "null", so
	            // errorMessage stays non-null and the failure branch still runs.
	            errorMessage = String.valueOf(e.getMessage());
	            e.printStackTrace();
	        }
			return null; 
		}
		
        @Override
        protected void onPostExecute(Void result) {
        	progressDialog.dismiss();
        	if (null == errorMessage){
        		commentCallback.onCommentPosted();
        		Toast.makeText(getContext(), getContext().getString(R.string.comment_successfully_posted), Toast.LENGTH_SHORT).show();
        		// The dialog closes only on success, so after an error the typed text stays for
        		// another attempt.
        		PostACommentDialog.this.dismiss();
        	} else{
        	    commentCallback.onCommentError(errorMessage);
        	    Toast.makeText(getContext(), getContext().getString(R.string.error_posting_comment_please_try_again_later), Toast.LENGTH_SHORT).show();
        	}
        }
	}
	
}
