/*
 * Drives sign-in. On creation it checks connectivity and wires the register link, the login button
 * and the Enter key on the password field. When credentials are already stored, it verifies them
 * with the server in the background and jumps straight to SocioMallHome if they pass. A manual
 * attempt runs LoginAsyncTask, which validates the fields and posts them through checkWithServer.
 * On success it stores the email, the AES-encrypted password and a logged-in status through
 * CredentialsProvider, then starts InsertInstalledAppsTask before opening the home screen. The
 * paused flag, cleared in onResume and set in onPause, keeps reportResult from showing dialogs
 * while the activity is not in front.
 */
package com.calviria.sociomall.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.domain.User;
import com.calviria.sociomall.providers.ApplicationsProvider;
import com.calviria.sociomall.providers.CredentialsProvider;
import com.calviria.sociomall.tapjoy.TapjoyConnect;
import com.calviria.sociomall.tapjoy.TapjoyLog;
import com.calviria.sociomall.ui.widget.dialog.SocioMallProgressDialog;
import com.calviria.sociomall.utils.data.HttpClientFactory;
import com.calviria.sociomall.utils.data.NetworkManager;
import com.calviria.sociomall.utils.data.PreferencesUtil;
import com.calviria.sociomall.utils.login.AuthenticationController;
import com.calviria.sociomall.utils.login.LoginChecker;
import com.calviria.sociomall.utils.parsers.DataFetcher;
import com.calviria.sociomall.utils.system.Log;
import com.nullwire.trace.ExceptionHandler;

import dalvik.system.VMRuntime;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

/**
 * Class that defines the activity for {@link LoginActivity}.
 * 
 */
public class LoginActivity extends Activity {
	/**
	 * Dialog id for progress dialog
	 */
	public static final int CHECKING_DIALOG_ID = 1;
	/**
	 * Status value written to the credentials table on a successful login and compared against it
	 * later; reportResult also treats this code as the one that simply closes the screen.
	 */
	private static final int LOGGED_IN = 0;
	/**
	 * EMPTY_FIELD, NOT_MATCH and INVALID_MAIL are message-type codes read only by the switch in
	 * LoginAsyncTask.onPostExecute; INVALID_MAIL shares the value 4 with NO_NETWORK_DIALOG, but
	 * the two sets are used in different switches.
	 */
	private static final int EMPTY_FIELD = 1;
	private static final int NOT_MATCH = 3;
	private static final int INVALID_MAIL = 4;
	private static final int LOGIN_EMPTY_FIELD = 7;
	/**
	 * Projection that makes LoginAsyncTask read only the stored login status.
	 */
	private static final String[] LOGIN_STATUS_COLUMN = { "status" };
	private static final String EMPTY_STRING = "";
	private static final int LOGIN_INVALID_EMAIL = 6;
	private static final int LOGIN_SUCCESSFUL = 5;
	/**
	 * Holds the last server answer from LoginAsyncTask and is written on its background thread.
	 */
	private boolean checked;
	private static final int LOGIN_FAILED_DIALOG_ID = 2;
	private static final int LOGIN_UNKNOWN_DIALOG_ID = 3;
	private static final int NO_NETWORK_DIALOG = 4;
	/**
	 * Stored credentials loaded in onCreate, or null when none exist; LoginAsyncTask compares the
	 * typed fields against them to skip the server call.
	 */
	private AuthenticationController.UserCredentials credentials;
	private EditText username;
	private EditText password;
	private SocioMallProgressDialog dialog;
	/**
	 * Starts true and is cleared only in onResume, so reportResult shows no dialog before the
	 * activity first comes to the front.
	 */
	private boolean paused = true;

	/**
	 * Created only at the end of the online branch of onCreate, so it stays null when the activity
	 * finishes for lack of internet.
	 */
	protected transient PreferencesUtil prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkManager.init(this);
		// Checking for internet connection
		if (!NetworkManager.isInternetOn()) {
			// Without internet the activity ends at once, and the else branch below keeps the
			// layout and listeners from being set up.
			Toast.makeText(getApplicationContext(),
					R.string.no_internet_access_message, Toast.LENGTH_LONG)
					.show();
			finish();
		} else {
			// Crash reports are sent to the server base URL joined with the exception-handler
			// path, both taken from string resources.
			ExceptionHandler
					.register(
							this,
							getString(R.string.socio_mall_andappstore_url)
									+ getString(R.string.socio_mall_exception_handler));
			// set the minimum heap size to optimize memory.
			VMRuntime.getRuntime().setMinimumHeapSize(
					SocioMallFlurryAgent.vmSize);

			//Tapjoy configuration
			TapjoyConnect.requestTapjoyConnect(getApplicationContext(),
					getString(R.string.tap_joy_app_id),
					"ENTER_YOUR_SECRET_KEY_HERE");
			TapjoyLog.enableLogging(false);
			TapjoyConnect.getTapjoyConnectInstance();
			
			// Setting view
			this.setContentView(R.layout.login);

			TextView registerAccount = (TextView) findViewById(R.id.register_link);
			SpannableString content = new SpannableString(
					getText(R.string.register_account_caps));
			// The underline span covers the whole text, from 0 to its length.
			content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
			registerAccount.setText(content);
			registerAccount.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// This screen is finished before registration starts, so going back from
					// registration does not return here.
					LoginActivity.this.finish();
					Intent intent = new Intent(LoginActivity.this,
							SocioMallRegisterActivity.class);
					startActivity(intent);
				}
			});

			Button loginButton = (Button) findViewById(R.id.login_button);

			loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each tap starts a new task; its onPreExecute disables this button until the
					// result arrives.
					new LoginAsyncTask().execute();
				}
			});

			username = (EditText) findViewById(R.id.user_name_edit_text);
			password = (EditText) findViewById(R.id.password_edit_text);

			password.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Only the key-down of Enter starts a login, so one press runs it once;
					// returning false lets the field still handle the key as usual.
					if ((keyCode == KeyEvent.KEYCODE_ENTER)
							&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
						new LoginAsyncTask().execute();
					}
					return false;
				}
			});

			try {
				// Stored credentials, if any, trigger an automatic login check without the user
				// typing anything.
				credentials = AuthenticationController
						.getUserCredentials(LoginActivity.this);
				// If user credentials does not exitst not need to do anything
				// else
				if (credentials != null) {
					// The server is asked off the UI thread; its answer is
					// handled on it. A null answer means the check threw.
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected Boolean doInBackground(Void... params) {
							try {
								return checkWithServer(credentials.username,
										credentials.password);
							} catch (Exception e1) {
								Log.e("SMP-AppStoreError",
										"Problem getting user credentials", e1);
								return null;
							}
						}

						@Override
						protected void onPostExecute(Boolean checked) {
							if (checked == null) {
								return;
							}
							// On a 200 answer the fields are filled with the stored values, this
							// screen closes and the home screen is brought forward.
							if (checked) {
								FlurryAgent.onEvent("User Logged");
								username.setText(credentials.username);
								password.setText(credentials.password);
								finish();
								Intent intent = new Intent();
								intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.setClass(getApplicationContext(),
										SocioMallHome.class);
								startActivity(intent);
							} else {
								// A rejected stored login wipes all stored credentials, so the
								// next start makes no automatic check.
								getContentResolver().delete(
										CredentialsProvider.CONTENT_URI, null, null);
							}
						}
					}.execute();
				}
			} catch (Exception e1) {
				// Failures while loading the credentials are only logged, and the form stays
				// usable.
				Log.e("SMP-AppStoreError",
						"Problem getting user credentials", e1);
			}
			prefs = new PreferencesUtil(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		try {
			// A failure to start the Flurry session is only logged and never stops the screen.
			FlurryAgent.onStartSession(this, getString(R.string.flury_context));
		} catch (Exception e) {
			Log.e("SMP-AppStoreError", e.getMessage());
		}
	}

	/**
	 * Initialize the database with the user installed applications
	 * 
	 * @param context
	 *            - Context from which method is executed
	 * @throws Exception
	 */
	private void initDatabase(Context context) throws Exception {
		// Get installed applications
		final List<PackageInfo> packages = context.getPackageManager()
				.getInstalledPackages(0);

		// Insert in ApplicationsTable
		Application appInstalled;
		ContentValues value;
		// For each installed package, DataFetcher is asked for matching applications. Only the
		// first match is stored, as its id with the package name, and packages with no match are
		// skipped.
		for (PackageInfo pack : packages) {
			List<Application> result = DataFetcher.getInstance().getAppForPackage(context, pack.packageName);
			if (!result.isEmpty()) {
				appInstalled = result.get(0);
				value = new ContentValues();
				value.put("_id", appInstalled.getId());
				value.put("package", pack.packageName);
				getContentResolver().insert(
						ApplicationsProvider.CONTENT_URI, value);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the Flurry session opened in onStart.
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Checking for internet connection
		if (!NetworkManager.isInternetOn()) {
			Toast.makeText(getApplicationContext(),
					R.string.no_internet_access_message, Toast.LENGTH_LONG)
					.show();
			finish();
		} else
			this.paused = false;
	}

	@Override
	public void onPause() {
		// Set before super.onPause so that reportResult stops showing dialogs from this point.
		paused = true;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case CHECKING_DIALOG_ID:
			// The progress dialog is built once and reused for every later showDialog call with
			// this id.
			if (dialog == null)
				dialog = new SocioMallProgressDialog(this, getString(R.string.contacting_server_caps));
			result = dialog;
			break;

		case LOGIN_FAILED_DIALOG_ID:
			result = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.login_incorrect)
					.setPositiveButton(R.string.ok, null).create();
			break;
		case LOGIN_UNKNOWN_DIALOG_ID:
			result = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.login_unknown)
					.setPositiveButton(R.string.ok, null).create();
			break;
		case NO_NETWORK_DIALOG:
			result = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.no_network_text)
					.setPositiveButton(R.string.ok, null).create();
			break;

		// LOGIN_INVALID_EMAIL and LOGIN_EMPTY_FIELD serve as dialog ids here, and their OK buttons
		// only log the press.
		case LOGIN_INVALID_EMAIL:
			result = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.login_invalid_email)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Log.i("SMP-AppStoreClient_debug",
											"OK Pressed");
								}
							}).create();
			break;

		case LOGIN_EMPTY_FIELD:
			result = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(
							R.string.please_fill_in_with_information_the_required_fields)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Log.i("SMP-AppStoreClient_debug",
											"OK Pressed");
								}
							}).create();
			break;

		default:
			result = super.onCreateDialog(id);
		}
		return result;
	}

	/**
	 * Determines whether an email address is valid or not
	 * 
	 * @param email
	 *            - email address to check
	 * @return <b>true</b> if the email address is valid, <b>false</b>
	 *         otherwise.
	 */
	private boolean validEmail(String email) {
		boolean isValid = false;

		// Matches a local part of word characters, dots or hyphens, then '@', then one or more
		// labels each ending in a dot, then at least two letters, ignoring case. A domain ending
		// in '.c' fails while '.co' passes, and so does a domain with no dot after '@'.
		String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if (matcher.matches()) {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Report the result of the checking against the server
	 * 
	 * @param result
	 *            the result of the check-in
	 */
	public void reportResult(int result) {
		// Status 0 closes the screen. Any other status shows a dialog only while the activity is
		// resumed, and codes other than the three listed are ignored.
		if (result == LoginActivity.LOGGED_IN) {
			this.finish();
		} else {
			if (!paused) {
				switch (result) {
				case LoginChecker.OnLoginCheckListener.STATUS_UNCHECKED:
					showDialog(LOGIN_UNKNOWN_DIALOG_ID);
					break;
				case LoginChecker.OnLoginCheckListener.STATUS_BAD:
					showDialog(LOGIN_FAILED_DIALOG_ID);
					break;
				case LoginChecker.OnLoginCheckListener.STATUS_NO_NETWORK:
					this.showDialog(NO_NETWORK_DIALOG);
					break;
				default:
					// Nothing
				}
			}
		}
	}

	/**
	 * Checks against the server with the provided username and password.
	 * 
	 * @param username
	 *            username to check
	 * @param password
	 *            password to check
	 * @return true if verification is successful, false otherwise
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	private boolean checkWithServer(String username, String password)
			throws ClientProtocolException, IOException {
		boolean result = false;
		// Creating a http client
		HttpClient httpclient = HttpClientFactory.getInstance()
				.produceThreadSafeClient();
		HttpPost httpost = new HttpPost(getString(R.string.socio_mall_andappstore_url)
				+ getString(R.string.socio_mall_login_checker_url));

		// Post params
		List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		// Username, password and device id are sent as the form fields u, p and d, URL-encoded in
		// UTF-8.
		nvps.add(new BasicNameValuePair("u", username));
		nvps.add(new BasicNameValuePair("p", password));
		// Adding device id
		String deviceId = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
				.getDeviceId();
		// A device that reports no telephony id sends an empty string rather than null.
		if (deviceId == null) {
			deviceId = EMPTY_STRING;
		}
		nvps.add(new BasicNameValuePair("d", deviceId));

		// Encoding parameters
		httpost.setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
		try {
			// Executing post and getting response
			HttpResponse httpResponse = httpclient.execute(httpost);
			// Verifying if it was ok, the request
			result = (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK);
		} catch (InterruptedIOException e) {
			// Timeouts, socket errors and IllegalArgumentException from execute all show the
			// timeout toast, close this activity and return false. Other IOExceptions reach the
			// caller.
			handleTimeout(getApplicationContext());
			result = false;
		} catch (SocketException e) {
			handleTimeout(getApplicationContext());
			result = false;
		} catch (IllegalArgumentException e) {
			handleTimeout(getApplicationContext());
			result = false;
		}
		return result;
	}

	/**
	 * Posts the toast and finish to the UI thread, so both the background login check and
	 * LoginAsyncTask can call it.
	 */
	private void handleTimeout(Context context) {
		// Called from background tasks too: the toast needs the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(),
						getString(R.string.error_server_timeout), Toast.LENGTH_LONG)
						.show();
				finish();
			}
		});
	}

	/**
	 * Result of LoginAsyncTask; both flags start false, so any path that does not set them reports
	 * a failed login.
	 */
	private class LoggedUserDataHolder {
		private boolean isSuccessfullyLogged = false;
		private boolean isAppStoreUser = false;

		public LoggedUserDataHolder() {
		}
	}

	private class LoginAsyncTask extends
			AsyncTask<Void, Void, LoggedUserDataHolder> {

		/**
		 * These initialisers run when the task is constructed on the UI thread, so the typed
		 * username and password are captured before doInBackground starts. A messageType of -1
		 * means no specific message and falls to the default toast.
		 */
		int messageType = -1;
		String newPassword = password.getText().toString();
		boolean loginOk = false;
		String newUsername = username.getText().toString();

		@SuppressWarnings("deprecation")
		@Override
		protected void onPreExecute() {
			// The button stays disabled until onPostExecute enables it again.
			findViewById(R.id.login_button).setEnabled(false);
			showDialog(CHECKING_DIALOG_ID);
		}

		@SuppressWarnings("deprecation")
		@Override
		protected LoggedUserDataHolder doInBackground(Void... arg0) {
			LoggedUserDataHolder loggedUser = new LoggedUserDataHolder();
			try {
				// Checking if user is not already logged in the app
				Cursor cursorLoginStatus = LoginActivity.this
						.getContentResolver().query(
								CredentialsProvider.CONTENT_URI,
								LOGIN_STATUS_COLUMN, null, null, null);
				try {
					// With no stored row loginOk keeps false, and a null status also counts as
					// logged out.
					if (cursorLoginStatus.moveToNext()) {
						if (!(cursorLoginStatus.isNull(0))
								&& cursorLoginStatus.getInt(0) == LOGGED_IN) {
							// Login status is already logged in!
							loginOk = true;
						} else {
							// User logged out!
							loginOk = false;
						}
					}
				} finally {
					cursorLoginStatus.close();
				}
				// Check if the user is already logged in SocioMall, then finish
				// this login screen, ending the execution of this activity.
				if (LoginActivity.this.credentials != null
						&& newPassword.equals(credentials.password)
						&& newUsername.equals(credentials.username)
						&& loginOk == true) {
					loggedUser.isAppStoreUser = false;
					loggedUser.isSuccessfullyLogged = true;
				} else {
					byte[] passwordBytes = password.getText().toString()
							.getBytes("UTF-8");
					Cipher cipher = Cipher.getInstance("AES");
					cipher.init(Cipher.ENCRYPT_MODE,
							AuthenticationController.CREDENTIALS_KEY);
					// Empty fields also wipe the stored credentials. For example, a typed username
					// with a blank password gives EMPTY_FIELD and the fill-in toast.
					if (newUsername.length() == 0 || newPassword.length() == 0) {
						Log.e("SMP-AppStoreError", "Empty field!");
						getContentResolver().delete(
								CredentialsProvider.CONTENT_URI, null, null);
						messageType = EMPTY_FIELD;
					} else if (!validEmail(newUsername)) {
						messageType = INVALID_MAIL;
					} else {
						ConnectivityManager cMgr = (ConnectivityManager) LoginActivity.this
								.getApplicationContext().getSystemService(
										Context.CONNECTIVITY_SERVICE);
						NetworkInfo nInfo = cMgr.getActiveNetworkInfo();
						// Connectivity is checked again here. When it is unavailable, messageType
						// stays -1, so the generic credentials-error toast is shown.
						if (nInfo != null && nInfo.isAvailable()
								&& nInfo.isConnected()) {
							checked = checkWithServer(newUsername, newPassword);

							try {
								dismissDialog(CHECKING_DIALOG_ID);
							} catch (Exception e) {
							}

							// On success the old row is replaced by one holding the typed email,
							// the encrypted password bytes and status 0. The user record is then
							// fetched to set isAppStoreUser.
							if (checked) {
								getContentResolver().delete(
										CredentialsProvider.CONTENT_URI, null,
										null);
								ContentValues values = new ContentValues();
								values.put("email",
										username.getText().toString());
								values.put("password",
										cipher.doFinal(passwordBytes));
								values.put(
										"status",
										LOGGED_IN);
								getContentResolver().insert(
										CredentialsProvider.CONTENT_URI,
										values);
								User user = DataFetcher.getInstance().getUser(LoginActivity.this);
								loggedUser.isAppStoreUser = user.isOldAppStoreUser();
								loggedUser.isSuccessfullyLogged = true;
							} else {
								// A non-200 answer sets NOT_MATCH and removes any stored
								// credentials.
								messageType = NOT_MATCH;
								getContentResolver().delete(
										CredentialsProvider.CONTENT_URI, null,
										null);
							}
						} else {
							Log.e("SMP-AppStoreError",
									"Aborting Check-in, Network unavailable");
							try {
								dismissDialog(CHECKING_DIALOG_ID);
							} catch (Exception e) {
							}
						}
					}
				}
			} catch (Exception e) {
				// Any exception leaves loggedUser with both flags false, so onPostExecute shows
				// the message for whatever messageType was set by then, or the default one.
				e.printStackTrace();
			}
			return loggedUser;
		}

		@Override
		protected void onPostExecute(LoggedUserDataHolder result) {
			findViewById(R.id.login_button).setEnabled(true);
			// Exceptions from dismissDialog are ignored so that the result is still handled.
			try {
				dismissDialog(CHECKING_DIALOG_ID);
			} catch (IllegalArgumentException e) {
			} catch (Exception unknown) {
			}
			if (result.isSuccessfullyLogged) {
				// Installed apps are recorded by a separate background task that is not cancelled
				// when this activity finishes. The home screen learns through an extra whether the
				// user is an old app-store user.
				new InsertInstalledAppsTask().execute();
				LoginActivity.this.finish();
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.setClass(getApplicationContext(), SocioMallHome.class);
				intent.putExtra(SocioMallHome.IS_APP_STORE_USER, result.isAppStoreUser);
				startActivity(intent);
			} else {
				String errStr;
				// messageType picks the toast. For example, EMPTY_FIELD (1) gives the fill-in
				// text, while -1, left by a lost network or an exception, gives the generic
				// credentials error.
				switch (messageType) {
				case EMPTY_FIELD:
					errStr = getString(R.string.please_fill_in_with_information_the_required_fields);
					break;
				case NOT_MATCH:
					errStr = getString(R.string.login_incorrect);
					break;
				case INVALID_MAIL:
					errStr = getString(R.string.invalid_email_address);
					break;
				default:
					errStr = getString(R.string.error_getting_credentials);
					break;
				}
				
				Toast.makeText(getApplicationContext(), errStr,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Background {@link AsyncTask} that insert user installed apps on DB.
	 */
	private class InsertInstalledAppsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Exceptions from the scan are printed and dropped, since the login has already
				// succeeded by then.
				initDatabase(LoginActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
