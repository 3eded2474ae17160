/*
 * Shows one e-book's details (title, author, rating, description, up to two screenshots and user
 * comments) and lets the user download it, vote on it once, and post comments. The book comes as a
 * parcelable intent extra in onCreate or onNewIntent. initView fills the views from it, and
 * CommentsFetcherAsyncTask reloads the book's details in the background to rebuild the comment
 * rows and to decide whether the rating and comment controls show. Two broadcast receivers,
 * registered in onCreate and unregistered in onDestroy, follow download progress and completion
 * for the current book id and drive the progress bar through a main-thread Handler. A
 * configuration change re-inflates the layout and restores it from the fields expanded, comments,
 * bookDownloaded and progressBarVisibility.
 */
package com.calviria.sociomall.ui.activity.books;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Book;
import com.calviria.sociomall.domain.Comment;
import com.calviria.sociomall.providers.ApplicationsProvider;
import com.calviria.sociomall.services.ApplicationDownloadService;
import com.calviria.sociomall.services.ReportingDownloadService;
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
import com.calviria.sociomall.utils.data.DownloadPrefUtil;
import com.calviria.sociomall.utils.data.PreferencesUtil;
import com.calviria.sociomall.utils.data.StringUtils;
import com.calviria.sociomall.utils.parsers.DataFetcher;
import com.calviria.sociomall.utils.system.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 * Implements OnClickListener so that one switch in onClick handles the description toggle,
 * screenshots and action buttons that initView wires to this.
 */
public class EbookDetailsActivity extends SocioMallFlurryAgent implements View.OnClickListener {

	/**
	 * Every lifecycle method and task dereferences this without a null check, so the starting
	 * intent must carry a Book under EbookDetailsIntentExtras.BOOK.
	 */
	private Book book;
	/**
	 * Starts empty, so the placeholder row shows until a fetch replaces the list; initComments
	 * rebuilds rows from it after a configuration change without a network call.
	 */
	private List<Comment> comments;
	private LayoutInflater inflater;
	private SoftReferenceBitmapManager softReferenceBitmapManager;
	/**
	 * Stays null until MyDownloadConnectorForBook receives the binder; once set, downloadBook adds
	 * books to it directly instead of binding again.
	 */
	private transient ReportingDownloadService downloadService;
	/**
	 * Non-null once a bind has been requested; onDestroy unbinds only in that case.
	 */
	private MyDownloadConnectorForBook downloadConnector;
	private ImageView leftScreenshotImageView;
	private ImageView rightScreenshotImageView;
	/**
	 * True while the description shows all its lines; it is a field so the state survives the
	 * fresh layout made in onConfigurationChanged.
	 */
	private boolean expanded;
	/**
	 * Written by the comments fetch and by the download-ended receiver; it decides whether the
	 * rating bar, rating button and comment button are shown and whether the download button is
	 * enabled.
	 */
	private boolean bookDownloaded;
	private static final long taskDelay = 2000;// 2seconds
	private Handler voteHandler;
	/**
	 * True when this book's id is in the stored list of voted ids or after a successful vote; it
	 * makes the rating bar indicator-only and disables the rating button.
	 */
	private boolean alreadyVoted;
	private PreferencesUtil preferencesUtil;
	private Timer voteTimer;
	/**
	 * Holds the value from the latest download-ended broadcast, whichever book it was for.
	 */
	private String installUri;
	private DataFetcher dataFetcher;
	private PictureDialog screenShot;
	private TextView descriptionTextView;
	private LinearLayout descriptionLayout;
	/**
	 * Mirrors the progress bar state so that onConfigurationChanged can reapply it to the newly
	 * inflated bar.
	 */
	private boolean progressBarVisibility;
	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int VOTE_PROGRESS_DIALOG = 1;
	private static final int PROGRESS_DIALOG = 2;
	private SocioMallProgressDialog dialog;
	private SocioMallProgressDialog voteDialog;
	/**
	 * Per-book download flags; onResume reads this book's flag to bring the progress bar back.
	 */
	private DownloadPrefUtil downloadingBooks;
	/**
	 * Created on the main thread, so runnables posted here by receivers and tasks touch views on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();


	/**
	 * Key holder for callers that start this activity; they put the Book parcelable under BOOK.
	 */
	public class EbookDetailsIntentExtras {
		public static final String BOOK = "book";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		// The order matters: the layout is set before any findViewById, handleIntent must run
		// before initView and the fetch because both read book, and the receivers are registered
		// here so onDestroy can always unregister them.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ebook_details_layout);
		downloadingBooks = new DownloadPrefUtil(EbookDetailsActivity.this);
		comments = new ArrayList<Comment>();
		dataFetcher = DataFetcher.getInstance();
		inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		voteTimer = new Timer();
		voteHandler = new Handler();
		preferencesUtil = new PreferencesUtil(getApplicationContext());
		descriptionTextView = (TextView) findViewById(R.id.ebook_description_large_collapsed_text_view);
		descriptionLayout = (LinearLayout) findViewById(R.id.description_layout);
		softReferenceBitmapManager = new SoftReferenceBitmapManager(getApplicationContext());
		registerReceiver(downloadEndedReceiver, new IntentFilter("com.calviria.sociomall.DOWNLOAD_ENDED"));
		registerReceiver(downloadProgressReceiver, new IntentFilter("com.calviria.sociomall.DOWNLOAD_PROGRESS"));
		handleIntent();

		initView();
		// Details and comments load off the main thread; the id is passed as the task parameter,
		// while the task also reads the book field.
		new CommentsFetcherAsyncTask().execute(book.getId());
	}

	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The layout is inflated again, so every view reference and click listener is rebuilt and
        // visible state comes back from fields rather than from the old views.
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.ebook_details_layout);

        descriptionTextView = (TextView) findViewById(R.id.ebook_description_large_collapsed_text_view);
        descriptionLayout = (LinearLayout) findViewById(R.id.description_layout);

        initView();
        // Rebuilds comment rows from the cached list, so no new fetch is made on rotation.
        initComments();
        
		// A collapsed description is measured again because the new width can change its line
		// count and whether the More button is needed.
		if (!expanded)
			new DescriptionAsyncTask().execute();
		descriptionTextView.setMaxLines(expanded ? Integer.MAX_VALUE : 3);

		((ScrollView) findViewById(R.id.ebook_details_scroll_view)).smoothScrollTo(descriptionTextView.getTop(),
				descriptionTextView.getTop());
		((Button) findViewById(R.id.more_description_button)).setText(!expanded ? getString(R.string.more)
				: getString(R.string.less));
		// Restores the progress bar that updateStarted or updateCompleted last set.
		findViewById(R.id.progressBar).setVisibility(progressBarVisibility == true ? View.VISIBLE : View.GONE);
    }

	/**
	 * Leaves book unchanged when the intent has no extras.
	 */
	private void handleIntent() {
		Bundle bundle = getIntent().getExtras();
		if (null != bundle)
			book = bundle.getParcelable(EbookDetailsIntentExtras.BOOK);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (null != bundle)
			book = bundle.getParcelable(EbookDetailsIntentExtras.BOOK);
		// The new book is shown on a fresh layout, as after a configuration change.
		setContentView(R.layout.ebook_details_layout);
		descriptionTextView = (TextView) findViewById(R.id.ebook_description_large_collapsed_text_view);
		descriptionLayout = (LinearLayout) findViewById(R.id.description_layout);
		// initView runs again with the new book's data on the new views.
		initView();
		// The fetch's onPreExecute clears the previous book's comment rows before the new ones are
		// added.
		new CommentsFetcherAsyncTask().execute(book.getId());
		super.onNewIntent(intent);
	}

	private void initView() {

		// Voted ids are stored as strings, so the long id is converted; for example id 42 is
		// matched against "42".
		alreadyVoted = preferencesUtil.getVotedApps().contains(Long.toString(book.getId()));

		((TextView) findViewById(R.id.ebook_name_text_view)).setText(book.getTitle().toUpperCase());
		((TextView) findViewById(R.id.publisher_text_view)).setText(getString(R.string.by).concat(" ").concat(
				book.getAuthor()));
		((RatingBar) findViewById(R.id.rating_bar)).setRating((float) book.getRating());

		// With an empty description the whole section and its button are hidden, and onResume then
		// skips the line-count check because the layout is GONE.
		if (!StringUtils.isEmpty(book.getDescription())) {
			descriptionLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.more_description_button).setVisibility(View.VISIBLE);
			descriptionTextView.setText(book.getDescription());
		} else {
			findViewById(R.id.more_description_button).setVisibility(View.GONE);
			descriptionLayout.setVisibility(View.GONE);

		}

		// FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing search screen in the task
		// instead of stacking another one.
		findViewById(R.id.search_image_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tabRequiered", SearchActivity.SearchType.APPLICATIONS);
				intent.setClass(getApplicationContext(), SearchTabActivity.class);
				startActivity(intent);
			}
		});

		// Only the icon uses the GALLERY mask; screenshots are loaded with NONE.
		softReferenceBitmapManager.download(book.getIconURL(), (ImageView) findViewById(R.id.ebook_icon_image_view),
				ImageManipulator.MaskType.GALLERY);
		leftScreenshotImageView = (ImageView) findViewById(R.id.screenshot_left_image_view);
		rightScreenshotImageView = (ImageView) findViewById(R.id.screenshot_right_image_view);
		// Zero URLs hides both views and the divider, one fills the left view and hides the right,
		// and two or more show only the first two. Click listeners are attached only to views that
		// get an image.
		if (book.getScreenshotURLs().size() == 0) {
			leftScreenshotImageView.setVisibility(View.GONE);
			rightScreenshotImageView.setVisibility(View.GONE);
			findViewById(R.id.screenshot_divider).setVisibility(View.GONE);
		} else if (book.getScreenshotURLs().size() == 1) {
			softReferenceBitmapManager.download(book.getScreenshotURLs().get(0), leftScreenshotImageView,
					ImageManipulator.MaskType.NONE);
			leftScreenshotImageView.setOnClickListener(this);
			rightScreenshotImageView.setVisibility(View.GONE);
		} else {
			softReferenceBitmapManager.download(book.getScreenshotURLs().get(0), leftScreenshotImageView,
					ImageManipulator.MaskType.NONE);
			softReferenceBitmapManager.download(book.getScreenshotURLs().get(1), rightScreenshotImageView,
					ImageManipulator.MaskType.NONE);
			leftScreenshotImageView.setOnClickListener(this);
			rightScreenshotImageView.setOnClickListener(this);
		}
///////////////rating bar
		((RatingBar) findViewById(R.id.rating_bar_ebook)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float newRating, boolean byUser) {
				// The local rating declared further down is not in scope here, so this writes the
				// float field that the rating button later submits.
				rating = newRating;
				fromUser = byUser;
			}
		});
		
		////////rating  button//////////
		((RatingBar) findViewById(R.id.rating_bar_ebook)).setIsIndicator(alreadyVoted);
		// Once a vote is recorded, the bar becomes read-only and the button is disabled, so each
		// book is voted on once per stored vote list.
		findViewById(R.id.rating_button).setEnabled(!alreadyVoted);

		// Locally stored rating, the value saved by the last successful vote; it stays 0 when the
		// provider has no row for this book.
		double rating = 0;
		// Only the rating column is requested, so getDouble(0) reads it from the first matching
		// row.
		Cursor cursor = getContentResolver().query(ApplicationsProvider.CONTENT_URI, new String[] { "rating" },
		"_id=" + book.getId(), null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			rating = cursor.getDouble(0);
		}
		// The cursor is closed whether or not a row was found.
		if (cursor != null)
			cursor.close();
		((RatingBar) findViewById(R.id.rating_bar_ebook)).setRating((float) rating);
		// Listeners are attached after each inflation because a new layout has new views with none
		// set.
		findViewById(R.id.more_description_button).setOnClickListener(this);
		findViewById(R.id.expand_ebook_image_button).setOnClickListener(this);
		findViewById(R.id.downloadButton).setOnClickListener(this);
		findViewById(R.id.post_a_comment_button).setOnClickListener(this);
		findViewById(R.id.share_button).setOnClickListener(this);
		findViewById(R.id.rating_button).setOnClickListener(this);
		

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after initView on first launch too, so the More button is decided once the text has
		// a layout.
		if (descriptionLayout.getVisibility() == View.VISIBLE)
			new DescriptionAsyncTask().execute();
		// A stored flag of 1 for this book's id shows the progress bar, so a download started
		// earlier stays visible when the user returns.
		if (downloadingBooks.getDownloadingApp(String.valueOf(book.getId())) == 1) {
			updateStarted();
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// expanded is read before it is flipped: when collapsed, max lines become unlimited, the
		// label reads Less, and expanded turns true.
		case R.id.more_description_button:
			((TextView) findViewById(R.id.ebook_description_large_collapsed_text_view)).setMaxLines(expanded ? 3
					: Integer.MAX_VALUE);
			View descriptionTitleView = findViewById(R.id.ebook_details_description_title);
			((ScrollView) findViewById(R.id.ebook_details_scroll_view)).smoothScrollTo(descriptionTitleView.getTop(),
					descriptionTitleView.getTop());
			((Button) findViewById(R.id.more_description_button)).setText(expanded ? getString(R.string.more)
					: getString(R.string.less));
			expanded = !expanded;
			break;
		// The dialog shows the drawable the view currently holds; it does not load the screenshot
		// URL again.
		case R.id.screenshot_left_image_view:
			screenShot = new PictureDialog(EbookDetailsActivity.this, leftScreenshotImageView.getDrawable());
			screenShot.show();

			break;

		case R.id.screenshot_right_image_view:

			screenShot = new PictureDialog(EbookDetailsActivity.this, rightScreenshotImageView.getDrawable());
			screenShot.show();

			break;
		case R.id.rating_button:
			// Submits the value last reported by the rating bar listener set up in initView.
			setRating(rating);
			break;
		case R.id.post_a_comment_button:
			// The callback refetches the book's details after a successful post, so the new
			// comment appears.
			PostACommentDialog postACommentDialog = new PostACommentDialog(this, PostACommentDialog.CommentType.BOOK,
					book.getId(), commentCallback);
			postACommentDialog.show();
			break;
		case R.id.downloadButton:
			// Downloads need mounted external storage; otherwise only a toast is shown and the
			// button stays enabled.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				downloadBook();
			else
				Toast.makeText(this, R.string.please_insert_an_sd_card_before_downloading_a_book, Toast.LENGTH_LONG).show();
			break;
		case R.id.share_button:
			Toast.makeText(getApplicationContext(), "To be implemented", Toast.LENGTH_SHORT).show();
			break;
		case R.id.expand_ebook_image_button: 
			// Finishes this screen and returns to the home activity, clearing activities above it.
			finish();
			Intent intent = new Intent();
			intent.setClass(EbookDetailsActivity.this.getApplicationContext(), SocioMallHome.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			break;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case VOTE_PROGRESS_DIALOG:
			if (voteDialog == null)
				voteDialog = new SocioMallProgressDialog(this, getString(R.string.submitting_vote_caps));
			dialog = voteDialog;
			break;
		case PROGRESS_DIALOG:
			if (this.dialog == null)
				this.dialog = new SocioMallProgressDialog(this, getString(R.string.loading_CAPS));
			dialog = this.dialog;
			break;
		default:dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	private PostACommentDialog.CommentCallback commentCallback = new PostACommentDialog.CommentCallback() {

		@Override
		public void onCommentPosted() {
			// Reloads details and comments for the current book after a post succeeds.
			new CommentsFetcherAsyncTask().execute(book.getId());
		}

		@Override
		public void onCommentError(String error) {
			// A failed post is only logged; nothing is shown to the user.
			Log.e("SMP-AppStoreError", "Post a comment error: ".concat(error));
		}
	};

	/**
	 * Last value from the rating bar listener; it is the value sent when the rating button is
	 * pressed.
	 */
	private float rating;
	private boolean fromUser;

	/**
	 * Stores the value and starts the vote submission on a background task.
	 */
	private void setRating(float rating) {
		this.rating = rating;
		this.fromUser = fromUser;
		new VoteSubmitterAsyncTask().execute(this.rating);
	}

	/**
	 * Sends the vote to the server, then writes the rating into the local provider row so that
	 * initView's query shows it on later openings. Any exception sets errorMessage, which
	 * onPostExecute reads as failure.
	 */
	private class VoteSubmitterAsyncTask extends AsyncTask<Float, Void, Void> {
		private String errorMessage;

		@Override
		protected void onPreExecute() {
			showDialog(VOTE_PROGRESS_DIALOG);
			// Cleared before each run so that a null in onPostExecute means success.
			errorMessage = null;
		}

		@Override
		protected Void doInBackground(Float... ratings) {
			try {
				// The server vote runs first; if it throws, the local provider update is skipped.
				dataFetcher.voteForBook(getApplicationContext(), book.getId(), ratings[0]);

				ContentValues values = new ContentValues();
				values.put("rating", ratings[0]);
				getContentResolver().update(ApplicationsProvider.CONTENT_URI, values,
				"_id=" + book.getId(), null);

			} catch (Exception e) {
				e.printStackTrace();
				// String.valueOf turns a null message into "null", so errorMessage is non-null
				// after any failure.
				errorMessage = String.valueOf(e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (voteDialog != null)
				voteDialog.dismiss();
			if (errorMessage == null) {
				// Recording the vote lets initView disable voting for this book when it is opened
				// again.
				preferencesUtil.recordAppVote(book.getId());
				Toast.makeText(getApplicationContext(), getString(R.string.vote_successfully_posted), Toast.LENGTH_SHORT)
						.show();
				alreadyVoted = true;
				((RatingBar) findViewById(R.id.rating_bar_ebook)).setIsIndicator(alreadyVoted);
				findViewById(R.id.rating_button).setEnabled(!alreadyVoted);
			} else {
				alreadyVoted = false;
				Toast.makeText(getApplicationContext(), getString(R.string.error_posting_vote_please_try_again_later),
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	/**
	 * There are three cases. With no service and no connector, it binds, and the connector adds
	 * the book once connected. With the service bound, the book is added directly. With a bind
	 * still pending, nothing more is added here; onServiceConnected adds the book saved in the
	 * connector.
	 */
	private void downloadBook() {

		if (downloadService == null && downloadConnector == null) {

			Intent downloadIntent = new Intent(this, ReportingDownloadService.class);
			downloadConnector = new MyDownloadConnectorForBook(book.getId(), book.getTitle(), false,
					ApplicationDownloadService.DownloadingItem.EBOOK);
			// BIND_AUTO_CREATE starts the service if it is not running; onDestroy unbinds through
			// the same connector.
			bindService(downloadIntent, downloadConnector, Context.BIND_AUTO_CREATE);
		} else if (downloadService != null) {
			downloadService.add(book.getId(), book.getId(), book.getTitle(), false,
					ApplicationDownloadService.DownloadingItem.EBOOK);

		}

		// Disabled until the book is reported downloaded, so repeated taps do not queue the book
		// again.
		findViewById(R.id.downloadButton).setEnabled(false);

		updateStarted();

	}

	/**
	 * Rating and comment controls show only for a downloaded book, otherwise the no-rating text
	 * shows; the download button is disabled and relabelled to match.
	 */
	public void setRatingAndCommentsVisible(boolean downloaded) {
		TextView ratingHolder = (TextView) findViewById(R.id.no_rating_textview);
		RatingBar ratingBarApp = (RatingBar) findViewById(R.id.rating_bar_ebook);
		LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.buttons_layout);
		ImageButton ratingButton = (ImageButton) findViewById(R.id.rating_button);
		Button buttonPostComment = (Button) findViewById(R.id.post_a_comment_button);

		ratingBarApp.setVisibility(downloaded ? View.VISIBLE : View.GONE);
		buttonsLayout.setVisibility(downloaded ? View.VISIBLE : View.GONE);
		buttonPostComment.setVisibility(downloaded ? View.VISIBLE : View.GONE);
		ratingButton.setVisibility(downloaded ? View.VISIBLE : View.GONE);
		ratingHolder.setVisibility(downloaded ? View.GONE : View.VISIBLE);

		findViewById(R.id.downloadButton).setEnabled(!downloaded);
		((Button) findViewById(R.id.downloadButton)).setText(downloaded ? R.string.downloaded : R.string.downloadNow);
	}

	// our receiver
	private final BroadcastReceiver downloadEndedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ApplicationDownloadService.DownloadingItem item = null;
			Bundle extras = intent.getExtras();
			if(extras !=null) 
			item = (ApplicationDownloadService.DownloadingItem) extras.get("item") ;
			// A broadcast without appId yields -1.
			Long appId = intent.getLongExtra("appId", -1);
			installUri = intent.getStringExtra("installUri");
			if (item == ApplicationDownloadService.DownloadingItem.EBOOK) {
				// A non-null installUri inserts a provider row keyed by the book id, the row that
				// the vote's update and initView's rating query address by _id.
				if (installUri != null && appId == book.getId()) {
					ContentValues value = new ContentValues();
					value.put("_id", book.getId());
					value.put("package", book.getTitle());
					getContentResolver().insert(ApplicationsProvider.CONTENT_URI, value);
				}
				if (appId == book.getId()) {
					// Views are not touched while the activity is finishing.
					if (!isFinishing()) {
						// The book's download state is checked again, and controls switch only
						// when that check returns true.
						if (AppInstalledUtils.isBookDownloaded(EbookDetailsActivity.this, book.getId())) {
							bookDownloaded = AppInstalledUtils.isBookDownloaded(EbookDetailsActivity.this, book.getId());

							findViewById(R.id.rating_bar_ebook).setVisibility(bookDownloaded ? View.VISIBLE : View.GONE);
							findViewById(R.id.rating_button).setVisibility(bookDownloaded ? View.VISIBLE : View.GONE);
							findViewById(R.id.buttons_layout).setVisibility(bookDownloaded ? View.VISIBLE
									: View.GONE);
							findViewById(R.id.post_a_comment_button).setVisibility(
									bookDownloaded ? View.VISIBLE : View.GONE);
							findViewById(R.id.no_rating_textview).setVisibility(bookDownloaded ? View.GONE
									: View.VISIBLE);

							findViewById(R.id.downloadButton).setEnabled(!bookDownloaded);
							((Button) findViewById(R.id.downloadButton)).setText(R.string.downloaded);
						}
						// The progress bar is hidden for this book whether or not the check above
						// found it downloaded.
						updateCompleted();
					}
				}
			}
		}

	};
	final StringBuilder fileName = new StringBuilder();
	private File outputFile;

	/**
	 * Progress arrives as a long level; it is cast to int and posted to the status bar only for
	 * the current book.
	 */
	private final BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			long bookId = intent.getLongExtra("appId", 0l);
			if (book.getId() == bookId) {
				int level = (int) intent.getLongExtra("level", 0l);
				updateProgressed(level);
			}
		}

	};


	/**
	 * Captures the book's details when created, so onServiceConnected queues that book even if the
	 * screen has since switched to another one.
	 */
	public class MyDownloadConnectorForBook implements ServiceConnection {

		private final long bookId;
		private final String bookName;
		private final boolean isPaid;
		private final ApplicationDownloadService.DownloadingItem item;

		MyDownloadConnectorForBook(long bookId, String bookName, boolean isPaid,
				ApplicationDownloadService.DownloadingItem item) {
			this.bookId = bookId;
			this.bookName = bookName;
			this.isPaid = isPaid;
			this.item = item;
		}

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ReportingDownloadService.MyBinder; the service reference is
			// kept for later downloadBook calls.
			downloadService = ((ReportingDownloadService.MyBinder) service).getService();
			downloadService.add(bookId, bookId, bookName, isPaid, item);

		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}

	}

	@Override
	protected void onDestroy() {
		if (downloadEndedReceiver != null) {
			unregisterReceiver(downloadEndedReceiver);
		}
		if (downloadConnector != null) {
			EbookDetailsActivity.super.unbindService(downloadConnector);
		}
		if (downloadProgressReceiver != null) {
			// unregisterReceiver throws if the receiver is not registered, so this failure is
			// logged and skipped and super.onDestroy still runs.
			try{
			unregisterReceiver(downloadProgressReceiver);
			}
			catch (Exception consume){
				Log.e("SMP-AppStoreError", "Error Unregistering download receiver.. receiver killed by OS");
			}
		}
		super.onDestroy();
	}

	/**
	 * Rebuilds the rating controls and comment rows from cached fields after a new layout; an
	 * empty list adds a single placeholder row.
	 */
	private void initComments() {
		LinearLayout commentsHolder = (LinearLayout) findViewById(R.id.user_reviews_layout);
		TextView ratingHolder = (TextView) findViewById(R.id.no_rating_textview);
		RatingBar ratingBarApp = (RatingBar) findViewById(R.id.rating_bar_ebook);
		LinearLayout buttonsLayout = (LinearLayout) findViewById(R.id.buttons_layout);
		ImageButton ratingButton = (ImageButton) findViewById(R.id.rating_button);
		Button buttonPostComment = (Button) findViewById(R.id.post_a_comment_button);

		ratingBarApp.setVisibility(bookDownloaded ? View.VISIBLE : View.GONE);
		buttonsLayout.setVisibility(bookDownloaded ? View.VISIBLE : View.GONE);
		buttonPostComment.setVisibility(bookDownloaded ? View.VISIBLE : View.GONE);
		ratingButton.setVisibility(bookDownloaded ? View.VISIBLE : View.GONE);
		ratingHolder.setVisibility(bookDownloaded ? View.GONE : View.VISIBLE);

		findViewById(R.id.downloadButton).setEnabled(!bookDownloaded);
		((Button) findViewById(R.id.downloadButton)).setText(bookDownloaded ? R.string.downloaded : R.string.downloadNow);
		if (comments.isEmpty()) {
			// Inflated with attachToRoot false so the parent supplies layout params, then added
			// explicitly.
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
	 * Clears old comment rows and shows the loading dialog, reads the download state and fetches
	 * details in the background, then fills the comment list. A null result (any exception) only
	 * dismisses the dialog.
	 */
	private class CommentsFetcherAsyncTask extends AsyncTask<Long, Void, Book> {
		@Override
		protected void onPreExecute() {
			((LinearLayout) findViewById(R.id.user_reviews_layout)).removeAllViews();
			showDialog(PROGRESS_DIALOG);
		}

		@Override
		protected Book doInBackground(Long... bookIds) {
			Book result = null;
			try {
				// bookDownloaded is set here in the background and read in onPostExecute.
				bookDownloaded = AppInstalledUtils.isBookDownloaded(EbookDetailsActivity.this, book.getId());
				result = dataFetcher.getBookDetails(getApplicationContext(), bookIds[0]);
			} catch (Exception e) {
				result = null;
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Book result) {
			if (dialog != null)
				dialog.dismiss();
			if (result != null) {
				// The comment list is replaced so that a later initComments after rotation shows
				// the same rows.
				comments = result.getComments();

				LinearLayout commentsHolder = (LinearLayout) findViewById(R.id.user_reviews_layout);
				// The controls are refreshed from the download state read in doInBackground.
				setRatingAndCommentsVisible(bookDownloaded);
				if (comments.isEmpty()) {

					LinearLayout commentLayout = (LinearLayout) inflater.inflate(R.layout.user_review, commentsHolder, false);
					((TextView) commentLayout.findViewById(R.id.username_text_view))
							.setText(getString(R.string.no_user_reviews_yet));
					((TextView) commentLayout.findViewById(R.id.comment_text_view))
							.setText(getString(R.string.be_the_first_to_comment));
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

	// Waits briefly so the description has been laid out before its line count is read
	private class DescriptionAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// 100 ms pause before the line count is read on the main thread.
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// More than three lines shows the More button; for example five lines shows it, three
			// hides it.
			if (descriptionTextView.getLineCount() <= 3) {
				findViewById(R.id.more_description_button).setVisibility(View.GONE);
			} else {
				findViewById(R.id.more_description_button).setVisibility(View.VISIBLE);
			}
			// The description is left collapsed to three lines after the check.
			descriptionTextView.setMaxLines(3);

		}
	}

	/**
	 * Runnable posted through the handler so that the status bar's level is set on the UI thread.
	 */
	private class MyProgressBarLevelChanger implements Runnable {

		private final transient int level;

		public MyProgressBarLevelChanger(int level) {
			this.level = level;
		}

		@Override
		public void run() {
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarStatus);
			// Only the level is applied; it is not saved in a field, so a re-inflated layout shows
			// the bar's initial level until the next progress broadcast.
			progressBar.setProgress(level);

		}
	}
	
	/**
	 * Runnable that shows or hides the progress container on the UI thread.
	 */
	private class MyProgressBarStateChanger implements Runnable {

		private final transient int state;

		public MyProgressBarStateChanger(int state) {
			this.state = state;
		}

		@Override
		public void run() {
			 View progressbar = findViewById(R.id.progressBar);
			// The change is skipped when the current layout has no progressBar view.
			if (progressbar!=null)
				progressbar.setVisibility(state);

		}
	}
	/**
	 * Records the visible state before posting it, so onConfigurationChanged can restore it on a
	 * new layout.
	 */
	protected void updateStarted() {
		progressBarVisibility=true;
		handler.post(new MyProgressBarStateChanger(View.VISIBLE));
	}

	/**
	 * Records the hidden state and posts the change; it is called when the current book's download
	 * ends.
	 */
	protected void updateCompleted() {
		progressBarVisibility=false;
		handler.post(new MyProgressBarStateChanger(View.GONE));
	}

	/**
	 * Called by the progress receiver for the current book only.
	 */
	protected void updateProgressed(int level) {
		handler.post(new MyProgressBarLevelChanger(level));
	}


}
