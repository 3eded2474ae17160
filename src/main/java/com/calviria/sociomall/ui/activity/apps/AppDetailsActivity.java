/*
 * Shows one catalogue application's details: name, publisher, ratings, description, up to two
 * screenshots and user reviews, with actions to install, comment, rate, search or go home. The
 * application arrives either as a parcelable extra or, when the launching intent carries a data
 * URI and a credentials row exists, through a package-name lookup that falls back to search when
 * nothing matches. initView binds the layout and starts two background tasks: one refetches the
 * details to refresh permissions and redraw the review list, the other waits briefly so the
 * description's line count is known before choosing whether the more/less toggle shows. The click
 * handler and these tasks share the screen state held in fields (application, comments, expanded,
 * alreadyVoted, rating), and a configuration change rebuilds the layout from that state without
 * recreating the activity.
 */
package com.calviria.sociomall.ui.activity.apps;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.domain.Comment;
import com.calviria.sociomall.providers.ApplicationsProvider;
import com.calviria.sociomall.providers.CredentialsProvider;
import com.calviria.sociomall.ui.ImageManipulator;
import com.calviria.sociomall.ui.SoftReferenceBitmapManager;
import com.calviria.sociomall.ui.activity.SocioMallFlurryAgent;
import com.calviria.sociomall.ui.activity.SocioMallHome;
import com.calviria.sociomall.ui.activity.search.SearchActivity;
import com.calviria.sociomall.ui.activity.search.SearchTabActivity;
import com.calviria.sociomall.ui.widget.dialog.PictureDialog;
import com.calviria.sociomall.ui.widget.dialog.PostACommentDialog;
import com.calviria.sociomall.ui.widget.dialog.SocioMallProgressDialog;
import com.calviria.sociomall.utils.data.AppInstalledUtils;
import com.calviria.sociomall.utils.data.MarketResolver;
import com.calviria.sociomall.utils.data.PreferencesUtil;
import com.calviria.sociomall.utils.data.StringUtils;
import com.calviria.sociomall.utils.parsers.DataFetcher;
import com.calviria.sociomall.utils.system.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for every button and screenshot wired in initView, dispatching on the
 * clicked view's id.
 */
public class AppDetailsActivity extends SocioMallFlurryAgent implements View.OnClickListener {

	/**
	 * Extra keys for launching this screen; APP holds the parcelable Application read by
	 * handleIntent and onNewIntent, the same key the download button uses as a literal.
	 */
	public class AppDetailsIntentExtras {
		public static final String APP = "application";
	}

	/**
	 * Ids passed to showDialog; both are served from the single dialog field, so a dialog built
	 * for one id is returned for the other too, keeping the message it was created with.
	 */
	private static final int VOTE_PROGRESS_DIALOG = 1;
	private static final int LOADING_PROGRESS_DIALOG = 2;

	private DataFetcher dataFetcher;
	private List<Comment> comments;
	/**
	 * Built lazily by onCreateDialog; VoteSubmitterAsyncTask dismisses it through this field
	 * rather than by id.
	 */
	private SocioMallProgressDialog dialog;
	private SoftReferenceBitmapManager softReferenceBitmapManager;

	/**
	 * Null until handleIntent, onNewIntent or the package lookup sets it; initView and the tasks
	 * it starts read it without a null check.
	 */
	private Application application;
	private PictureDialog screenShot;
	private boolean appInstalled;
	private boolean hasUpdate;

	/**
	 * Last value reported by the user rating bar's listener; nothing is sent until the rating
	 * button is pressed.
	 */
	private float rating;
	private boolean fromUser;
	/**
	 * Loaded from the voted-apps set in preferences; when true the user bar becomes an indicator
	 * and the rating button is disabled.
	 */
	private boolean alreadyVoted;
	private PreferencesUtil preferencesUtil;

	private LayoutInflater inflater;

	private ImageView leftScreenshotImageView;
	private ImageView rightScreenshotImageView;
	private TextView descriptionTextView;

	/**
	 * True while the description shows all its lines; flipped by the more/less button and read by
	 * DescriptionConfigChangeAsyncTask to restore the state after a rotation.
	 */
	private boolean expanded;
	/**
	 * Set when initView has started the reviews fetch and the description check, so the onResume
	 * that follows onCreate or onNewIntent starts no second pair. Cleared when the screen pauses.
	 */
	private boolean initViewFetched;

	@Override
	protected void onResume() {
		super.onResume();
		// The application is null while a market-link lookup is still running or never started, so
		// there is nothing to refresh yet. A refetch here picks up changes in installed state and
		// in comments made since the screen was last shown; right after initView, which has just
		// started both, none is needed.
		if (application != null && !initViewFetched) {
			new CommentsFetcherAsyncTask().execute(application.getId());
			new DescriptionAsyncTask().execute();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		initViewFetched = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-inflating applies the new configuration's resources, but it also replaces every view,
		// so the cached description view is looked up again and initView reassigns the screenshot
		// views.
		setContentView(R.layout.app_details_layout);

		descriptionTextView = (TextView) findViewById(R.id.app_description_large_collapsed_text_view);
		
		// The application is null while a market-link lookup is still running; its initView
		// fills the new layout when it ends.
		if (application != null) {
			initView();
			// Draws the comments already held from the last fetch without waiting; the fetch
			// initView has just started then clears and replaces them.
			initComments();

			// The fresh text view has lost the line limit and button label set earlier; this task
			// restores both from expanded once the new layout has settled.
			new DescriptionConfigChangeAsyncTask().execute();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_details_layout);

		comments = new ArrayList<Comment>();
		dataFetcher = DataFetcher.getInstance();
		inflater = (LayoutInflater) getApplicationContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		preferencesUtil = new PreferencesUtil(getApplicationContext());

		descriptionTextView = (TextView) findViewById(R.id.app_description_large_collapsed_text_view);
		
		softReferenceBitmapManager = new SoftReferenceBitmapManager(
				getApplicationContext());
		
		// Without a data URI the Application is expected as an extra; with one, the URI string is
		// resolved to a package name and looked up over the network.
		if (getIntent().getData() == null) {
			handleIntent();
			initView();
		} else {
			Cursor cursor = getContentResolver().query(CredentialsProvider.CONTENT_URI, null, null, null, null);

			// The lookup starts only when the credentials provider returns at least one row; with
			// none, the bare layout stays and nothing is loaded.
			if (cursor != null && cursor.moveToFirst()) {
				new AggregatorAppDetailsAsyncTask().execute(MarketResolver.getInstance().resolvePackageName(getIntent().getDataString()));
			}

			if (cursor != null) {
				cursor.close();
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent replaces the shown application only when it carries extras; otherwise
		// initView redisplays the current one.
		Bundle extras = intent.getExtras();

		if (extras != null) {
			application = extras.getParcelable(AppDetailsIntentExtras.APP);
		}

		initView();
		super.onNewIntent(intent);
	}

	private void handleIntent() {
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			application = extras.getParcelable(AppDetailsIntentExtras.APP);
		}
	}

	/**
	 * Binds the application's fields, listeners and the locally stored user rating into the
	 * current layout, then starts the review and description tasks; it runs on every display,
	 * including after a rotation and a package lookup.
	 */
	private void initView() {
		// Check if the app has already been voted:
		alreadyVoted = preferencesUtil.getVotedApps().contains(Long.toString(application.getId()));

		((TextView) findViewById(R.id.app_name_text_view)).setText(application.getName().toUpperCase());
		((TextView) findViewById(R.id.publisher_text_view)).setText(getString(R.string.by).concat(" ").concat(application.getPublisherName()));

		// Configure the fixed rating bar:
		((RatingBar) findViewById(R.id.rating_bar)).setRating((float) application.getRating());

		// An empty description hides the toggle; otherwise it is shown until DescriptionAsyncTask
		// measures the real line count.
		if (!StringUtils.isEmpty(application.getDescription())) {
			findViewById(R.id.more_description_button).setVisibility(View.VISIBLE);
			descriptionTextView.setText(application.getDescription());
		} else {
			findViewById(R.id.more_description_button).setVisibility(View.GONE);
		}

		findViewById(R.id.search_image_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// The "tabRequiered" key is spelled as it is in the package-lookup fallback as
				// well.
				intent.putExtra("tabRequiered", SearchActivity.SearchType.APPLICATIONS);
				intent.setClass(getApplicationContext(), SearchTabActivity.class);

				startActivity(intent);
			}
		});

		softReferenceBitmapManager.download(application.getIconURL(), (ImageView) findViewById(R.id.app_icon_image_view),
				ImageManipulator.MaskType.GALLERY);

		leftScreenshotImageView = (ImageView) findViewById(R.id.screenshot_left_image_view);
		rightScreenshotImageView = (ImageView) findViewById(R.id.screenshot_right_image_view);

		// Only the first two screenshot URLs are used: zero hides both views and the divider, one
		// hides the right view, and click listeners go only on views that receive an image.
		if (application.getScreenshotURLs().size() == 0) {
			leftScreenshotImageView.setVisibility(View.GONE);
			rightScreenshotImageView.setVisibility(View.GONE);
			
			findViewById(R.id.screenshot_divider).setVisibility(View.GONE);
		} else if (application.getScreenshotURLs().size() == 1) {
			softReferenceBitmapManager.download(application.getScreenshotURLs().get(0), leftScreenshotImageView,
					ImageManipulator.MaskType.NONE);

			leftScreenshotImageView.setOnClickListener(this);
			rightScreenshotImageView.setVisibility(View.GONE);
		} else {
			softReferenceBitmapManager.download(application.getScreenshotURLs().get(0), leftScreenshotImageView,
					ImageManipulator.MaskType.NONE);
			softReferenceBitmapManager.download(application.getScreenshotURLs().get(1), rightScreenshotImageView,
					ImageManipulator.MaskType.NONE);

			leftScreenshotImageView.setOnClickListener(this);
			rightScreenshotImageView.setOnClickListener(this);
		}

		((RatingBar) findViewById(R.id.rating_bar_app)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						AppDetailsActivity.this.rating = rating;
						AppDetailsActivity.this.fromUser = fromUser;
					}
				});
		
		((RatingBar) findViewById(R.id.rating_bar_app)).setIsIndicator(alreadyVoted);
		findViewById(R.id.rating_button).setEnabled(!alreadyVoted);

		// Retrieve user rating:
		double userRating = 0;
		// Reads the user's own rating from the local provider row whose _id equals the application
		// id, the column VoteSubmitterAsyncTask writes; with no row the bar shows 0.
		Cursor cursor = getContentResolver().query(ApplicationsProvider.CONTENT_URI, new String[] { "rating" },
				"_id=" + application.getId(), null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			userRating = cursor.getDouble(0);
		}

		if (cursor != null) {
			cursor.close();
		}

		((RatingBar) findViewById(R.id.rating_bar_app)).setRating((float) userRating);

		findViewById(R.id.more_description_button).setOnClickListener(this);

		findViewById(R.id.expand_app_image_button).setOnClickListener(this); 

		findViewById(R.id.downloadButton).setOnClickListener(this);
		findViewById(R.id.post_a_comment_button).setOnClickListener(this);
		findViewById(R.id.share_button).setOnClickListener(this);
		findViewById(R.id.rating_button).setOnClickListener(this);

		new CommentsFetcherAsyncTask().execute(application.getId());
		new DescriptionAsyncTask().execute();
		initViewFetched = true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.downloadButton:
				// Passes the application under the "application" key, so the permissions copied in
				// by the reviews fetch travel with it.
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("application", application);
				intent.setClass(getApplicationContext(), AppPermissionsActivity.class);
				
				startActivity(intent);
				break;
	
			case R.id.post_a_comment_button:
				PostACommentDialog postACommentDialog = new PostACommentDialog(this, PostACommentDialog.CommentType.APP, application.getId(), commentCallback);
				postACommentDialog.show();
	
				break;
	
			// Example: with expanded false the text gets unlimited lines, the scroll view moves to
			// the description header's top (given as both x and y), the label becomes "less" and
			// expanded turns true; the next press limits it to 3 lines, scrolls to 0 and shows
			// "more".
			case R.id.more_description_button:
				descriptionTextView.setMaxLines(expanded ? 3 : Integer.MAX_VALUE);
				
				View descriptionTextViewHeader = findViewById(R.id.app_details_description_title);
				((ScrollView) findViewById(R.id.app_details_scroll_view)).smoothScrollTo(expanded ? 0 : descriptionTextViewHeader.getTop(), expanded ? 0 : descriptionTextViewHeader.getTop());
				
				((Button) findViewById(R.id.more_description_button)).setText(expanded ? getString(R.string.more) : getString(R.string.less));
				
				expanded = !expanded;
				break;
	
			// Opens whatever drawable the view holds at that moment.
			case R.id.screenshot_left_image_view:
				screenShot = new PictureDialog(this, leftScreenshotImageView.getDrawable());
				screenShot.show();
				break;
	
			case R.id.screenshot_right_image_view:
				screenShot = new PictureDialog(this, rightScreenshotImageView.getDrawable());
				screenShot.show();
				break;
				
			case R.id.rating_button:
				// Submits the value most recently reported by the rating bar's listener.
				setRating(rating);
				break;
			
			case R.id.share_button:
				Toast.makeText(getApplicationContext(), "To be implemented", Toast.LENGTH_SHORT).show();
				break;
				
			case R.id.expand_app_image_button:
				// Closes this screen and brings the home activity forward instead of starting a
				// new copy.
				finish();
				
				Intent myIntent = new Intent();
				myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				myIntent.setClass(getApplicationContext(), SocioMallHome.class);
				
				startActivity(myIntent);
				
				break;
				
			default:
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case VOTE_PROGRESS_DIALOG:
				if (this.dialog == null) {
					this.dialog = new SocioMallProgressDialog(this, getString(R.string.submitting_vote_caps));
				}

				dialog = this.dialog;
				break;

			case LOADING_PROGRESS_DIALOG:
				if (this.dialog == null) {
					this.dialog = new SocioMallProgressDialog(this, getString(R.string.loading_CAPS));
				}

				dialog = this.dialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Records the value and submits it off the UI thread; the outcome, including locking the bar,
	 * is handled in VoteSubmitterAsyncTask.onPostExecute.
	 */
	private void setRating(float rating) {
		this.rating = rating;
		
		new VoteSubmitterAsyncTask().execute(rating);
	}

	/**
	 * After a successful post the details are fetched again so the new comment appears; a failure
	 * is only logged.
	 */
	private PostACommentDialog.CommentCallback commentCallback = new PostACommentDialog.CommentCallback() {
		@Override
		public void onCommentPosted() {
			new CommentsFetcherAsyncTask().execute(application.getId());
		}

		@Override
		public void onCommentError(String errorMessage) {
			Log.e("SMP-AppStoreError", "Post a comment error: ".concat(errorMessage));
		}
	};

	/**
	 * Redraws the held comments without a network call and refreshes the installed state; rating
	 * and commenting controls show only when the package is installed, otherwise the no-rating
	 * text shows instead.
	 */
	private void initComments() {
		appInstalled = AppInstalledUtils.isAppInstalled(this, application.getPackageName()); 

		LinearLayout commentsHolder = (LinearLayout) findViewById(R.id.user_reviews_layout);
		TextView ratingHolder = (TextView) findViewById(R.id.no_rating_textview);

		RatingBar ratingBarApp = (RatingBar) findViewById(R.id.rating_bar_app);
		LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.buttons_layout);

		ImageButton ratingButton = (ImageButton) findViewById(R.id.rating_button);
		Button buttonPostComment = (Button) findViewById(R.id.post_a_comment_button);

		ratingBarApp.setVisibility(appInstalled ? View.VISIBLE : View.GONE);
		buttonsLayout.setVisibility(appInstalled ? View.VISIBLE : View.GONE);
		buttonPostComment.setVisibility(appInstalled ? View.VISIBLE : View.GONE);
		ratingButton.setVisibility(appInstalled ? View.VISIBLE : View.GONE);
		ratingHolder.setVisibility(appInstalled ? View.GONE : View.VISIBLE);
		
		// An empty list yields a single placeholder row, and the loop below then adds nothing.
		if (comments.isEmpty()) {
			// Inflate the "no user reviews yet" layout:
			LinearLayout commentLayout = (LinearLayout) inflater.inflate(R.layout.user_review, commentsHolder, false);
			((TextView) commentLayout.findViewById(R.id.username_text_view)).setText(getString(R.string.no_user_reviews_yet));
			((TextView) commentLayout.findViewById(R.id.comment_text_view)).setText(getString(R.string.be_the_first_to_comment));

			commentsHolder.addView(commentLayout);
		}

		for (Comment comment : comments) {
			LinearLayout commentLayout = (LinearLayout) inflater.inflate(R.layout.user_review, commentsHolder, false);
			((TextView) commentLayout.findViewById(R.id.username_text_view)).setText(comment.getUsername());
			((TextView) commentLayout.findViewById(R.id.comment_text_view)).setText(comment.getContent());

			commentsHolder.addView(commentLayout);
		}
	}

	/**
	 * Fetches full details for the given id; onPreExecute clears the review list and relabels the
	 * download button, and onPostExecute redraws the reviews.
	 */
	private class CommentsFetcherAsyncTask extends AsyncTask<Long, Void, Application> {
		@Override
		protected void onPreExecute() {
			((LinearLayout) findViewById(R.id.user_reviews_layout)).removeAllViews();
			// The download label changes only when the package is installed: "update" when the
			// application is flagged as an update, "installed" otherwise; for packages not
			// installed the label is left unchanged.
			appInstalled = AppInstalledUtils.isAppInstalled(AppDetailsActivity.this, application.getPackageName());
			hasUpdate = application.isUpdateApp();
			
			if (appInstalled) {
				if(hasUpdate){
					((Button) findViewById(R.id.downloadButton)).setText(R.string.update_caps);
				}else{
					((Button) findViewById(R.id.downloadButton)).setText(R.string.installed);
				}
			}
		}

		@Override
		protected Application doInBackground(Long... appID) {
			Application applicationDetails = null;
			
			try {
				// Any failure yields null, and onPostExecute then redraws nothing, so the list
				// cleared in onPreExecute stays empty.
				applicationDetails = dataFetcher.getApplicationDetails(getApplicationContext(), appID[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return applicationDetails;
		}
		
		@Override
		protected void onPostExecute(Application resultApplication) {
			if(resultApplication != null){
				// Copies the fetched permissions into a new list on the displayed application, and
				// the fetched comments replace the held list entirely.
				application.setPermissions(new ArrayList<String>(resultApplication.getPermissions()));

				comments = resultApplication.getComments();
				
				LinearLayout commentsHolder = (LinearLayout) findViewById(R.id.user_reviews_layout);
				// After a rotation initComments has drawn the held reviews already, and a fetch may
				// still overlap another (a comment posted during a refresh), so each result
				// replaces the reviews instead of adding a second copy.
				commentsHolder.removeAllViews();
				TextView ratingHolder = (TextView) findViewById(R.id.no_rating_textview);

				RatingBar ratingBarApp = (RatingBar) findViewById(R.id.rating_bar_app);
				LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.buttons_layout);
				ImageButton ratingButton = (ImageButton) findViewById(R.id.rating_button);
				Button buttonPostComment = (Button) findViewById(R.id.post_a_comment_button);

				ratingBarApp.setVisibility(appInstalled ? View.VISIBLE : View.GONE);
				buttonsLayout.setVisibility(appInstalled ? View.VISIBLE : View.GONE);
				buttonPostComment.setVisibility(appInstalled ? View.VISIBLE : View.GONE);
				ratingButton.setVisibility(appInstalled ? View.VISIBLE : View.GONE);
				ratingHolder.setVisibility(appInstalled ? View.GONE : View.VISIBLE);

				if (comments.isEmpty()) {
					// Inflate the "no user reviews yet" layout:
					LinearLayout commentLayout = (LinearLayout) inflater.inflate(R.layout.user_review, commentsHolder, false);
					((TextView) commentLayout.findViewById(R.id.username_text_view)).setText(getString(R.string.no_user_reviews_yet));
					((TextView) commentLayout.findViewById(R.id.comment_text_view)).setText(getString(R.string.be_the_first_to_comment));

					commentsHolder.addView(commentLayout);
				}

				for (Comment comment : comments) {
					LinearLayout commentLayout = (LinearLayout) inflater.inflate(R.layout.user_review, commentsHolder, false);
					((TextView) commentLayout.findViewById(R.id.username_text_view)).setText(comment.getUsername());
					((TextView) commentLayout.findViewById(R.id.comment_text_view)).setText(comment.getContent());

					commentsHolder.addView(commentLayout);
				}
			}
		}
	}

	/**
	 * Sends the vote and then stores it in the local provider; an exception from either step
	 * counts as a failure.
	 */
	private class VoteSubmitterAsyncTask extends AsyncTask<Float, Void, Void> {
		private String errorMessage;

		@Override
		protected void onPreExecute() {
			showDialog(VOTE_PROGRESS_DIALOG);
			errorMessage = null;
		}

		@Override
		protected Void doInBackground(Float... ratings) {
			try {
				dataFetcher.voteForApplication(getApplicationContext(), application.getId(), ratings[0]);
				
				ContentValues values = new ContentValues();
				values.put("rating", ratings[0]);
				
				getContentResolver().update(ApplicationsProvider.CONTENT_URI, values,
						"_id=" + application.getId(), null);
			} catch (Exception e) {
				// String.valueOf turns a null exception message into the text "null", so a failure
				// is still recorded even without a message.
				errorMessage = String.valueOf(e.getMessage());
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (dialog != null) {
				dialog.dismiss();
			}
			
			if (errorMessage == null) {
				// Adding the id to the voted set in preferences is what makes later displays of
				// this application lock the rating bar.
				preferencesUtil.recordAppVote(application.getId());
				Toast.makeText(getApplicationContext(), getString(R.string.vote_successfully_posted), Toast.LENGTH_SHORT).show();
				
				alreadyVoted = true;
				
				((RatingBar) findViewById(R.id.rating_bar_app)).setIsIndicator(alreadyVoted);
				findViewById(R.id.rating_button).setEnabled(!alreadyVoted);
			} else {
				// On failure the bar and button stay enabled so the user can vote again.
				alreadyVoted = false;
				Toast.makeText(getApplicationContext(), getString(R.string.error_posting_vote_please_try_again_later), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Sleeps 100 ms off the UI thread so that by onPostExecute the text view has laid out and
	 * getLineCount reflects the text; it then shows the toggle only above 3 lines and always
	 * collapses the text to 3.
	 */
	private class DescriptionAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (descriptionTextView.getLineCount() <=  3) {
				findViewById(R.id.more_description_button).setVisibility(View.GONE);
			} else {
				findViewById(R.id.more_description_button).setVisibility(View.VISIBLE);
			}
			
			descriptionTextView.setMaxLines(3);
		}
	}

	private class DescriptionConfigChangeAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// postInvalidate may be called from this background thread, so the view redraws before
			// the line count is read.
			descriptionTextView.postInvalidate();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Example: with expanded true and a 10-line description, the toggle stays visible, the
			// text keeps unlimited lines and the label reads "less"; at 3 lines or fewer the
			// toggle is hidden and the limit set to 3 whatever expanded holds.
			if (descriptionTextView.getLineCount() <= 3) {
				findViewById(R.id.more_description_button).setVisibility(View.GONE);
				descriptionTextView.setMaxLines(3);
			} else {
				findViewById(R.id.more_description_button).setVisibility(View.VISIBLE);
				descriptionTextView.setMaxLines(expanded ? Integer.MAX_VALUE : 3);
				
				((Button) findViewById(R.id.more_description_button)).setText(expanded ? getString(R.string.less) : getString(R.string.more));
			}
		}
	}

	/**
	 * Resolves a package name to matching applications behind the loading dialog, then either
	 * shows the first match or hands the name to search.
	 */
	private class AggregatorAppDetailsAsyncTask extends AsyncTask<String, Void, List<Application>> {
		private String packageName;
		private String errorMessage = null;

		@Override
		protected void onPreExecute() {
			showDialog(LOADING_PROGRESS_DIALOG);
		}

		@Override
		protected List<Application> doInBackground(String... params) {
			packageName = params[0];
			List<Application> apps = null;
			
			try {
				apps = DataFetcher.getInstance().getAppForPackage(getApplicationContext(), packageName);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return apps;
		}

		@Override
		protected void onPostExecute(List<Application> resultApplications) {
			// dismissDialog throws when no dialog for that id was shown, and that exception is
			// ignored.
			try {
				dismissDialog(LOADING_PROGRESS_DIALOG);
			} catch (Exception e) {
				// Do nothing here
			}
			
			if (errorMessage != null) {
				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
			} else {
				// With no match the search screen opens on its applications tab with the package
				// name, and this screen closes.
				if (resultApplications == null || resultApplications.isEmpty()) {
					Intent searchIntent = new Intent(getApplicationContext(), SearchTabActivity.class);
					searchIntent.putExtra("tabRequiered", SearchActivity.SearchType.APPLICATIONS);
					searchIntent.putExtra("packageName", packageName);
					startActivity(searchIntent);
					finish();
				} else {
					// Only the first match is shown; initView then fills the layout and starts the
					// review and description tasks.
					application = resultApplications.get(0);
					initView();
				}
			}
		}
	}
}
