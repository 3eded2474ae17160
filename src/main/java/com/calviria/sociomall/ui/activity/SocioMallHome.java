/*
 * Home screen of the store: one background load fills three galleries (editor picks, hot apps,
 * books), and each gallery's selection sets a caption and a download-or-buy button below it.
 * Selecting an item stores it in currentApp, currentPromotedApp or currentEbook. The matching
 * button then opens the permissions or book details screen for that stored item, while tapping the
 * gallery item itself opens its details screen. The update download service is started in onCreate
 * and stopped in onDestroy. Each resume may show an update dialog and reloads the galleries when a
 * refresh is pending; the first run also posts device statistics and may show a welcome dialog.
 */
package com.calviria.sociomall.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.domain.Book;
import com.calviria.sociomall.services.UpdateDownloadService;
import com.calviria.sociomall.ui.activity.apps.AppDetailsActivity;
import com.calviria.sociomall.ui.activity.apps.AppPermissionsActivity;
import com.calviria.sociomall.ui.activity.apps.SocioMallAppsMainActivity;
import com.calviria.sociomall.ui.activity.books.EbookDetailsActivity;
import com.calviria.sociomall.ui.activity.search.SearchActivity;
import com.calviria.sociomall.ui.activity.search.SearchTabActivity;
import com.calviria.sociomall.ui.widget.dialog.SocioMallProgressDialog;
import com.calviria.sociomall.ui.widget.dialog.UpdateSocioMallDialog;
import com.calviria.sociomall.ui.widget.dialog.WelcomeDialog;
import com.calviria.sociomall.ui.widget.gallery.GalleryAppsWidget;
import com.calviria.sociomall.utils.data.HttpClientFactory;
import com.calviria.sociomall.utils.login.AuthenticationController;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class SocioMallHome extends SocioMallMenuActivity {

	/**
	 * Ids passed to showDialog and resolved in onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG = 1;
	private static final int WELCOME_DIALOG = 2;

	/**
	 * Holds the last value fetched in onResume; being static it outlives this instance, and a
	 * failed fetch leaves the previous value in place.
	 */
	private static boolean FLAG_SOCIOMALL_PUBLIC = false;

	/**
	 * Intent extra key; when the launching intent carries it as true, the first run shows the
	 * welcome dialog.
	 */
	public static String IS_APP_STORE_USER = "AppStoreUser";

	Button appBtn;
	Button ebookBtn;
	private ImageButton searchBtn;
	private SocioMallProgressDialog dialog;
	/**
	 * Set by its gallery's selection listener and read by the matching download-or-buy button;
	 * cleared before every reload, so a button tap does nothing until a new item is selected.
	 */
	Application currentApp;
	Book currentEbook;
	Application currentPromotedApp;
	/**
	 * Kept in a field so onPause can dismiss it; created only when the fetched public flag is
	 * true.
	 */
	private UpdateSocioMallDialog updateDialog;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.socio_mall_home_screen);
		FlurryAgent.onEvent("Home Screen");

		// Runs for this activity's lifetime: onDestroy stops the same service.
		Intent service = new Intent(this, UpdateDownloadService.class);
		startService(service);

		initView();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The platform calls this instead of onCreate when a REORDER_TO_FRONT intent brings this
		// existing instance back, so the screen event is logged here as well.
		FlurryAgent.onEvent("Home Screen");
		super.onNewIntent(intent);
	}

	private double getDisplayInches() {

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);

		return Math.sqrt(x + y);
	}

	/**
	 * Binds the navigation buttons, then calls setupWidgets, which also starts the first data
	 * load. Every launch uses FLAG_ACTIVITY_REORDER_TO_FRONT, so an existing instance of the
	 * target screen is brought forward rather than stacked.
	 */
	private void initView() {
		appBtn = (Button) findViewById(R.id.apps);
		ebookBtn = (Button) findViewById(R.id.ebooks);
		searchBtn = (ImageButton) findViewById(R.id.searchBtn);

		setupWidgets();

		appBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent activityIntent = new Intent();
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activityIntent.setClass(getApplicationContext(),
						SocioMallAppsMainActivity.class);

				startActivity(activityIntent);

			}
		});

		ebookBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent activityIntent = new Intent();
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Opens the same screen as the search button, but this extra selects the books tab
				// instead of applications.
				activityIntent.putExtra("tabRequiered",
						SearchActivity.SearchType.BOOKS);
				activityIntent.setClass(getApplicationContext(),
						SearchTabActivity.class);
				FlurryAgent.onEvent("Ebooks");
				startActivity(activityIntent);

			}
		});

		searchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent activityIntent = new Intent();
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activityIntent.putExtra("tabRequiered",
						SearchActivity.SearchType.APPLICATIONS);
				activityIntent.setClass(getApplicationContext(),
						SearchTabActivity.class);
				startActivity(activityIntent);
			}
		});

		// The three caption buttons act on the stored selection, not on a gallery position; the
		// null check makes a tap a no-op before any selection or right after a reload clears it.
		findViewById(R.id.btnDownloadOrBuyApp).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						if (currentApp != null) {
							Intent activityIntent = new Intent();
							activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							activityIntent.putExtra("application", currentApp);
							activityIntent.setClass(getApplicationContext(),
									AppPermissionsActivity.class);
							startActivity(activityIntent);
						}
					}

				});
		findViewById(R.id.btnDownloadOrBuyBook).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						if (currentEbook != null) {
							Intent activityIntent = new Intent();
							activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							activityIntent.putExtra("book", currentEbook);
							activityIntent.setClass(getApplicationContext(),
									EbookDetailsActivity.class);
							startActivity(activityIntent);
						}
					}
				});

		findViewById(R.id.btnDownloadOrBuyPromotedApp).setOnClickListener(
				new View.OnClickListener() {

					public void onClick(View v) {
						if (currentPromotedApp != null) {
							Intent activityIntent = new Intent();
							activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							activityIntent.putExtra("application",
									currentPromotedApp);
							activityIntent.setClass(getApplicationContext(),
									AppPermissionsActivity.class);
							startActivity(activityIntent);

						}
					}

				});

	}

	/**
	 * Each of the three galleries gets two listeners: a click opens the details screen for the
	 * item in the tapped view's tag, and a selection updates the stored current item, the caption
	 * and the button beneath. The load is started last, after all listeners are attached.
	 */
	private void setupWidgets() {

		((GalleryAppsWidget) findViewById(R.id.apps_gallery_widget))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent activityIntent = new Intent();
						activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						// The tag under application_tag_key holds the Application bound to that
						// gallery cell; it is passed to the details screen as the "application"
						// extra.
						activityIntent.putExtra("application",
								(Application) view
										.getTag(R.id.application_tag_key));
						activityIntent.setClass(getApplicationContext(),
								AppDetailsActivity.class);
						startActivity(activityIntent);

					}
				});

		((GalleryAppsWidget) findViewById(R.id.apps_gallery_widget))
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// view is null when the gallery has nothing selected; the captions stay.
						if (view == null) {
							return;
						}
						TextView appText = (TextView) findViewById(R.id.txtNameApp);
						currentApp = (Application) view
								.getTag(R.id.application_tag_key);
						String appName = currentApp.getName();
						appText.setText(appName);

						String buttonText;
						// Free apps get the free label and icon; paid ones show their formatted
						// price with a cart icon. Both branches set the drawable, so the previous
						// selection's icon is replaced.
						if (!currentApp.isPaid()) {
							buttonText = getString(R.string.free_caps);
							((Button) findViewById(R.id.btnDownloadOrBuyApp)).setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.ic_slider_title_free, 0, 0, 0);
						} else {
							buttonText = currentApp.getPriceAsString();
							((Button) findViewById(R.id.btnDownloadOrBuyApp)).setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.ic_slider_title_cart, 0, 0, 0);
						}

						((Button) findViewById(R.id.btnDownloadOrBuyApp))
								.setText(buttonText);

					}

					public void onNothingSelected(AdapterView<?> parent) {
						// don't care

					}

				});

		((GalleryAppsWidget) findViewById(R.id.hot_apps_gallery_widget))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent activityIntent = new Intent();
						activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						activityIntent.putExtra("application",
								(Application) view
										.getTag(R.id.application_tag_key));
						activityIntent.setClass(getApplicationContext(),
								AppDetailsActivity.class);
						startActivity(activityIntent);
					}
				});

		((GalleryAppsWidget) findViewById(R.id.hot_apps_gallery_widget))
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// view is null when the gallery has nothing selected; the captions stay.
						if (view == null) {
							return;
						}

						TextView appText = (TextView) findViewById(R.id.txtNameHotApp);

						// Same pattern as the editor picks gallery, but this writes the hot-apps
						// selection and its own caption and button.
						currentPromotedApp = (Application) view
								.getTag(R.id.application_tag_key);
						String appName = currentPromotedApp.getName();
						appText.setText(appName);

						String buttonText;

						if (!currentPromotedApp.isPaid()) {
							buttonText = getString(R.string.free_caps);
							((Button) findViewById(R.id.btnDownloadOrBuyPromotedApp)).setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.ic_slider_title_free, 0, 0, 0);
						} else {
							buttonText = currentPromotedApp.getPriceAsString();
							((Button) findViewById(R.id.btnDownloadOrBuyPromotedApp)).setCompoundDrawablesWithIntrinsicBounds(
									R.drawable.ic_slider_title_cart, 0, 0, 0);
						}
						((Button) findViewById(R.id.btnDownloadOrBuyPromotedApp))
								.setText(buttonText);
					}

					public void onNothingSelected(AdapterView<?> parent) {
						// don't care

					}

				});

		((GalleryAppsWidget) findViewById(R.id.books_gallery_widget))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						Intent activityIntent = new Intent();
						activityIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						// Books are stored under books_tag_key, a different tag key from the one
						// apps use.
						activityIntent.putExtra("book",
								(Book) view.getTag(R.id.books_tag_key));
						activityIntent.setClass(getApplicationContext(),
								EbookDetailsActivity.class);
						startActivity(activityIntent);

					}
				});

		((GalleryAppsWidget) findViewById(R.id.books_gallery_widget))
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// view is null when the gallery has nothing selected; the captions stay.
						if (view == null) {
							return;
						}

						TextView ebookText = (TextView) findViewById(R.id.txtNameBook);
						currentEbook = (Book) view.getTag(R.id.books_tag_key);
						String ebookName = currentEbook.getTitle();
						ebookText.setText(ebookName);

						// Every book gets the free label and free icon; the book's price is not
						// checked.
						String buttonText = getString(R.string.free_caps);
						((Button) findViewById(R.id.btnDownloadOrBuyBook)).setCompoundDrawablesWithIntrinsicBounds(
								R.drawable.ic_slider_title_free, 0, 0, 0);
						((Button) findViewById(R.id.btnDownloadOrBuyBook))
								.setText(buttonText);
					}

					public void onNothingSelected(AdapterView<?> parent) {
						// don't care

					}

				});

		new GetAppsAndBooksTask().execute();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fetched off the UI thread; the dialog is shown on it once the flag is in, unless the
		// screen is closing by then.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					// Runs on a worker thread. On a protocol or IO failure the stack trace is
					// printed and the flag keeps its earlier value.
					FLAG_SOCIOMALL_PUBLIC = DataFetcher.getInstance().getSocioMallFlag(
							getApplicationContext());
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				/**
				 * Display the update SocioMall dialog only if public flag is true.
				 */
				if (FLAG_SOCIOMALL_PUBLIC && !isFinishing()) {
					updateDialog = new UpdateSocioMallDialog(SocioMallHome.this);
					updateDialog.show();
				}
			}
		}.execute();

		// Check to see if we need to refresh the adapter.
		if (isRefresh(SocioMallHome.class.getSimpleName())) {
			setRefreshed(SocioMallHome.class.getSimpleName());
			new GetAppsAndBooksTask().execute();
		}

		// First-run work happens once: statistics, then the optional welcome dialog, then the flag
		// is cleared. The statistics are posted off the UI thread, and a caught failure there
		// does not stop the flag from being cleared.
		if (prefs.isFirstRun()) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						// Any thrown failure is only printed; timeouts and socket errors are
						// already turned into a toast inside sendStatistics.
						sendStatistics();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (GeneralSecurityException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}
			}.execute();

			redirectToProfileSettings();
			prefs.markEndOfFirstRun();
		}
	}

	/**
	 * Shows the welcome dialog only when the launching intent has extras and IS_APP_STORE_USER is
	 * true among them. With no extras, or with the key absent (getBoolean then gives false),
	 * nothing is shown.
	 */
	private void redirectToProfileSettings() {
		if (getIntent().getExtras() != null) {
			boolean isAppStoreUser = getIntent().getExtras().getBoolean(
					IS_APP_STORE_USER);
			if (isAppStoreUser) {
				showDialog(WELCOME_DIALOG);
			}
		}
	}

	/**
	 * Carries the three fetched lists from the background step to onPostExecute; any list may be
	 * null if its fetch did not complete.
	 */
	private class DataHolder {
		private List<Application> apps;
		private List<Book> books;
		private List<Application> hotapps;

		public DataHolder(List<Application> apps, List<Book> books,
				List<Application> hotapps) {
			this.apps = apps;
			this.books = books;
			this.hotapps = hotapps;
		}

		public List<Application> getApps() {
			return apps;
		}

		public List<Book> getBooks() {
			return books;
		}

		public List<Application> getHotApps() {
			return hotapps;
		}

	}

	/**
	 * Loads all gallery data in three steps: onPreExecute shows the progress dialog and blanks the
	 * selection UI on the UI thread, doInBackground fetches, and onPostExecute dismisses the
	 * dialog and hands the lists to the galleries.
	 */
	private class GetAppsAndBooksTask extends AsyncTask<Void, Void, DataHolder> {

		@Override
		protected void onPreExecute() {
			// The first call creates the dialog through onCreateDialog, which stores it in the
			// dialog field that onPostExecute dismisses.
			showDialog(PROGRESS_DIALOG);

			// Reset data
			currentPromotedApp = null;
			currentApp = null;
			currentEbook = null;

			resetCaptions();
		}

		/**
		 * Empty strings and drawable id 0 clear every caption, button label and button icon, so
		 * nothing from the previous data stays visible while loading.
		 */
		private void resetCaptions() {
			((TextView) findViewById(R.id.txtNameApp)).setText("");
			((TextView) findViewById(R.id.txtNameBook)).setText("");
			((TextView) findViewById(R.id.txtNameHotApp)).setText("");

			((Button) findViewById(R.id.btnDownloadOrBuyApp)).setText("");
			((Button) findViewById(R.id.btnDownloadOrBuyBook)).setText("");
			((Button) findViewById(R.id.btnDownloadOrBuyPromotedApp))
					.setText("");

			((Button) findViewById(R.id.btnDownloadOrBuyApp)).setCompoundDrawablesWithIntrinsicBounds(
					0, 0, 0, 0);
			((Button) findViewById(R.id.btnDownloadOrBuyBook)).setCompoundDrawablesWithIntrinsicBounds(
					0, 0, 0, 0);
			((Button) findViewById(R.id.btnDownloadOrBuyPromotedApp))
					.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

		}

		@Override
		protected DataHolder doInBackground(Void... params) {

			List<Application> editorPicks = null;
			List<Application> hotApps = null;
			List<Book> books = null;

			// One try block covers all three fetches, run in order. If one throws, lists fetched
			// before it are kept and later ones stay null: for example, a failure fetching books
			// leaves editorPicks set while books and hotApps stay null.
			try {
				editorPicks = DataFetcher.getInstance()
						.getApplicationsForBundle(getApplicationContext(),
								getString(R.string.rest_editor_bundle));
				books = DataFetcher.getInstance().getFancyBooks(
						getApplicationContext());
				hotApps = DataFetcher.getInstance().getApplicationsForBundle(
						getApplicationContext(),
						getString(R.string.rest_hot_apps_bundle));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return new DataHolder(editorPicks, books, hotApps);
		}

		@Override
		protected void onPostExecute(DataHolder holder) {

			// This is the instance that onCreateDialog cached for PROGRESS_DIALOG.
			if (dialog != null)
				dialog.dismiss();


			((GalleryAppsWidget) findViewById(R.id.apps_gallery_widget))
					.setApplications(holder.getApps(),
							SocioMallHome.this.getClass());

			((GalleryAppsWidget) findViewById(R.id.books_gallery_widget))
					.setBooks(holder.getBooks(), SocioMallHome.this.getClass());

			((GalleryAppsWidget) findViewById(R.id.hot_apps_gallery_widget))
					.setApplications(holder.getHotApps(),
							SocioMallHome.this.getClass());

		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// The update dialog is not kept across pauses; the next resume fetches the flag again and
		// may show a new one.
		if (updateDialog != null)
			updateDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Intent service = new Intent(this, UpdateDownloadService.class);
		stopService(service);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case PROGRESS_DIALOG:
			// Created once and cached in the field, which GetAppsAndBooksTask dismisses directly.
			if (this.dialog == null)
				this.dialog = new SocioMallProgressDialog(this,
						getString(R.string.loading_CAPS));
			dialog = this.dialog;
			break;

		case WELCOME_DIALOG:
			// A new welcome dialog is built here, but the platform calls onCreateDialog only on
			// the first showDialog for an id and reuses that dialog afterwards.
			dialog = new WelcomeDialog(this);
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	private void sendStatistics() throws GeneralSecurityException,
			ClientProtocolException, IOException {
		// A fresh client for each call; the finally block shuts down its connection manager on
		// every path.
		HttpClient httpclient = HttpClientFactory.getInstance()
				.produceThreadSafeClient();
		try {

			// Post request for sending statistics
			HttpPost httpost = new HttpPost(
					getString(R.string.socio_mall_andappstore_url)
							+ getString(R.string.rest_send_statistics));

			// Form fields. The username falls back to an empty string when no credentials are
			// stored, and the telephony values fall back to empty strings when the service is
			// unavailable.
			List<NameValuePair> nvps = new ArrayList<NameValuePair>();
			AuthenticationController.UserCredentials user = AuthenticationController
					.getUserCredentials(this);
			nvps.add(new BasicNameValuePair("username",
					(user != null) ? user.username : ""));
			//OS Version String The user's Android version
			nvps.add(new BasicNameValuePair("osVersion",String.valueOf(Build.VERSION.SDK_INT)));
			//App Name and Version String The version and name of the app
			nvps.add(new BasicNameValuePair("appNameAndVersion",
					 getString(R.string.version_name)));
			//Device Model String The user's device model name
			nvps.add(new BasicNameValuePair("model", Build.MODEL));
			//Device Brand String The user's device brand name
			nvps.add(new BasicNameValuePair("brand", Build.BRAND));
			//Manufacturer String The user's device manufacturer
			nvps.add(new BasicNameValuePair("manufacturer", Build.MANUFACTURER));
			//Device Identifier String The user's IMEI number
			TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(
                    Context.TELEPHONY_SERVICE);
			nvps.add(new BasicNameValuePair("imei", telephonyManager != null ? telephonyManager
                    .getDeviceId() : ""));

            //Country String The user's SIM country
            nvps.add(new BasicNameValuePair("country", telephonyManager != null ? telephonyManager
                    .getSimCountryIso() : ""));

			// Form-encoded as UTF-8; the result of execute is discarded.
			httpost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

			httpclient.execute(httpost);


		} catch (InterruptedIOException e) {
			handleTimeout(getApplicationContext());
		} catch (SocketException e) {
			handleTimeout(getApplicationContext());
		} catch (IllegalArgumentException e) {
			handleTimeout(getApplicationContext());
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

	}

	private void handleTimeout(Context context) {
		// sendStatistics runs in a background task: the toast needs the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),
						getString(R.string.error_server_timeout), Toast.LENGTH_LONG)
						.show();
				// After the message, the home screen is closed.
				finish();
			}
		});
	}

}
