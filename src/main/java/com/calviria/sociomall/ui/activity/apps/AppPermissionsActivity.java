/*
 * Shows one catalogue application's name, icon and permission list and drives a single button
 * through its states: purchase, download, downloading, install, update, installed or an
 * unsupported Android version. The Application parcel in the launching intent fills the fields
 * that the rest of the code reads. Clicks go through downloadApp, which starts a purchase task,
 * binds the reporting download service, or opens an apk that is already downloaded. Three
 * broadcast receivers feed download progress, completion and errors back into the button and the
 * progress views. Each resume runs UpdateChecker, then (when needed) MyAppsCheckerAsyncTask, and
 * both end in setDownloadButtonText, which recomputes the button from the shared flags.
 */
package com.calviria.sociomall.ui.activity.apps;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.domain.PurchaseAction;
import com.calviria.sociomall.providers.ApplicationsProvider;
import com.calviria.sociomall.services.ApplicationDownloadService;
import com.calviria.sociomall.services.ReportingDownloadService;
import com.calviria.sociomall.ui.ImageManipulator;
import com.calviria.sociomall.ui.SoftReferenceBitmapManager;
import com.calviria.sociomall.ui.activity.BrowserActivity;
import com.calviria.sociomall.ui.activity.SocioMallFlurryAgent;
import com.calviria.sociomall.ui.activity.SocioMallHome;
import com.calviria.sociomall.ui.activity.search.SearchActivity;
import com.calviria.sociomall.ui.activity.search.SearchTabActivity;
import com.calviria.sociomall.ui.widget.dialog.SocioMallProgressDialog;
import com.calviria.sociomall.utils.data.AppInstalledUtils;
import com.calviria.sociomall.utils.data.DownloadPrefUtil;
import com.calviria.sociomall.utils.parsers.DataFetcher;
import com.calviria.sociomall.utils.system.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

/*
 * Activity which shows the permissions of an application and lets the user
 * download or install it.
 */
public class AppPermissionsActivity extends SocioMallFlurryAgent implements View.OnClickListener {

    /**
     * Loads the icon into the image view with the gallery mask; it is built from the application
     * context in onCreate, before initView uses it.
     */
    private SoftReferenceBitmapManager softReferenceBitmapManager;

    /**
     * API levels used as case labels when setDownloadButtonText turns minSdk into a readable
     * version name.
     */
    private static final int GINGERBREAD = 9, GINGERBREAD_MR1 = 10, HONEYCOMB = 11;

    // Name of the application sent to this activity
    private String appName;

    // Package name of the application
    private String packageName;

    // True if the application is paid
    private boolean isPaid;

    // True if has update
    private boolean hasUpdate;

    // Uri of the downloaded apk, ready to be installed
    private String installUri;

    // Id of the application sent to this activity
    private long appId;

    // Id of the version sent to this activity
    private long versionId;

    // Id of the release sent to this activity
    private long releaseId;

    /**
     * Set true after a successful purchase or when the server's list of the user's apps contains
     * this application; while false, a paid app's button offers the price instead of a download.
     */
    private boolean hasBought;

    /**
     * Refreshed from the package manager each time the button text is recomputed or the purchase
     * check finishes.
     */
    private boolean isInstalled;

    /**
     * Parcel taken from the intent extras; most other fields are copied from it, and its
     * permission list is filled in later if it arrives empty.
     */
    private Application application;

    /**
     * Compared with Build.VERSION.SDK_INT; when the device is older, the button is disabled and
     * shows the required version.
     */
    private int minSdk;

    /**
     * Stays null until the service connection reports in; after that, further download presses
     * queue directly on it.
     */
    private transient ReportingDownloadService downloadService;

    /**
     * Created on the first download press and kept so that later presses do not bind again and
     * onDestroy can unbind it.
     */
    private MyDownloadConnectorForApp downloadConnector;

    /**
     * Created while the activity is constructed on the main thread, so the progress runnables
     * posted to it touch views on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Per-app download status; a value of 1 on resume shows the progress bar, and any non-zero
     * value makes the button read as downloading.
     */
    private DownloadPrefUtil downloadingApps;

    /**
     * Dialog id passed to showDialog and matched in onCreateDialog for the purchase request.
     */
    private static final int PROGRESS_DIALOG = 167;

    /**
     * Dialog id for the wait shown after returning from a browser payment.
     */
    private static final int VALIDATING_PURCHASE_DIALOG = 169;

    /**
     * Built lazily in onCreateDialog and reused; the purchase task dismisses it when the request
     * ends.
     */
    private SocioMallProgressDialog dialogContacting;

    /**
     * Built lazily in onCreateDialog for the purchase validation and dismissed by
     * MyAppsCheckerAsyncTask.
     */
    private SocioMallProgressDialog dialogValidating;

    /**
     * Looked up again by every initView call; the receivers and the button-text logic change its
     * text and enabled state.
     */
    private Button acceptPermissionButton;

    // Receiver that is receiving brodcasts about succesful downloads
    private final BroadcastReceiver downloadEndedReceiver = new BroadcastReceiver() {

        // Accepts only broadcasts whose appId equals this activity's appId or releaseId, stores
        // the install uri only if it points into the app's own files directory, records an app
        // download in the installed-applications provider, and then switches the button to
        // install.
        @Override
        public void onReceive(final Context context, final Intent intent) {

            // Stays null when the broadcast has no extras, which skips every app-specific step
            // below.
            ApplicationDownloadService.DownloadingItem item = null;
            final Bundle extras = intent.getExtras();

            if (extras != null) {
                item = (ApplicationDownloadService.DownloadingItem) extras.get("item");
            }

            // Defaults to -1 when the extra is missing; it is boxed here and unboxed again for
            // each comparison with the long fields.
            final Long appId = intent.getLongExtra("appId", -1);
            // Downloads are matched by either id because a paid app's apk is keyed by its release
            // id and a free app's by its app id.
            if (appId != AppPermissionsActivity.this.appId && appId != AppPermissionsActivity.this.releaseId) {
                // another item's download
                return;
            }
            final String receivedUri = intent.getStringExtra("installUri");
            // A uri outside the files directory is dropped, which leaves installUri null so the
            // button is never offered a foreign file to install.
            installUri = isDownloadedApk(receivedUri) ? receivedUri : null;

            if (item == ApplicationDownloadService.DownloadingItem.APP) {
                if (installUri != null) {
                    // Add to installed_applications
                    final ContentValues value = new ContentValues();
                    // The provider row stores the catalogue id and package; a paid app also gets a
                    // status of 1 if bought, else 0.
                    value.put("_id", application.getId());
                    value.put("package", application.getPackageName());
                    if (application.isPaid()) {
                        value.put("status", (hasBought ? 1 : 0));
                    }
                    getContentResolver().insert(ApplicationsProvider.CONTENT_URI, value);

                }

                // The activity may be finishing when the broadcast arrives, in which case the
                // views are left alone.
                if ((appId == AppPermissionsActivity.this.appId || appId == AppPermissionsActivity.this.releaseId) && !isFinishing()) {
                    if (acceptPermissionButton != null) {
                        // Hides the progress bar before enabling install.
                        updateCompleted();

                        acceptPermissionButton.setText(getString(R.string.download_ready_install));
                        acceptPermissionButton.setEnabled(true);

                    }
                }
            }

        }

    };

    // Receiver that is receiving messages about downloads that failed
    private final BroadcastReceiver downloadErrorReceiver = new BroadcastReceiver() {

        // Any download error, for any app, shows a toast, hides the progress bar and lets
        // setDownloadButtonText restore the proper button state.
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Toast.makeText(getApplicationContext(), getText(R.string.downloading_error), Toast.LENGTH_SHORT).show();
            updateCompleted();
            setDownloadButtonText();

        }

    };

    // Receiver that is receiving progress updates for an application.
    // It is hooked up to the downloader object so that this activity can show a progress bar
    private final BroadcastReceiver downloadProgressReceiver = new BroadcastReceiver() {

        // Ignores progress for other applications; the level extra is sent as a long and cast to
        // int before it is given to the progress bar.
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final long appIdDownloading = intent.getLongExtra("appId", 0);
            if (application.getId() == appIdDownloading) {
                final int level = (int) intent.getLongExtra("level", 0);
                updateProgressed(level);
                // The button stays disabled during the download so that a second press cannot
                // queue the same app again.
                acceptPermissionButton.setText(getString(R.string.downloading));
                acceptPermissionButton.setEnabled(false);
            }

        }
    };


    /**
     * Receivers are registered before anything can start a download, and handleIntent must run
     * before initView because initView reads appName and application.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_permissions_layout);

		// The application context is passed so the bitmap manager does not keep this activity
		// alive.
		softReferenceBitmapManager = new SoftReferenceBitmapManager(this.getApplicationContext());

        downloadingApps = new DownloadPrefUtil(this);

        // These three actions are the ones the download service broadcasts; each registration is
        // undone in onDestroy.
        registerReceiver(downloadEndedReceiver, new IntentFilter("com.calviria.sociomall.DOWNLOAD_ENDED"));
        registerReceiver(downloadErrorReceiver, new IntentFilter("com.calviria.sociomall.DOWNLOAD_ERROR"));
        registerReceiver(downloadProgressReceiver, new IntentFilter("com.calviria.sociomall.DOWNLOAD_PROGRESS"));

        handleIntent();
        initView();
    }

    /**
     * Reloads every field from the new intent's Application parcel, exactly as handleIntent does
     * for the first intent, then rebuilds the views for the new app.
     */
    @Override
    protected void onNewIntent(final Intent intent) {

        final Bundle extras = intent.getExtras();
        if (extras != null) {

            // The APP extra is expected whenever extras exist; the next line reads from the parcel
            // without a null check.
            application = extras.getParcelable(AppPermissionsIntentExtras.APP);

            appId = application.getId();
            setAppPermissions(appId);
            versionId = application.getReleaseID();
            appName = application.getName();
            releaseId = application.getReleaseID();
            isPaid = application.isPaid();
            packageName = application.getPackageName();
            hasUpdate = application.isUpdateApp();

            minSdk = application.getSdkLevel();
        }
        initView();
        super.onNewIntent(intent);
    }

    /**
     * Every return to the screen re-checks for updates and ownership, and shows the progress bar
     * again if this app is still marked as downloading.
     */
    @Override
    protected void onResume() {
        super.onResume();

        new UpdateChecker().execute();

        // The status is keyed by the application id as a string, e.g. id 7 is looked up as "7".
        if (downloadingApps.getDownloadingApp(String.valueOf(application.getId())) == 1) {
            updateStarted();
        }
    }

    /**
     * Either gets called when the activity is created by an Intent or when it
     * is resumed.
     */
    private void handleIntent() {

        // Activity called by another activity: Extras contain the
        // selected item's ID.
        final Bundle extras = getIntent().getExtras();
        // Without extras the fields keep their defaults and application stays null, which the
        // later view code does not guard against.
        if (extras != null) {

            // Version id and release id both come from getReleaseID, so downloads are requested
            // with the release as the version.
            application = extras.getParcelable(AppPermissionsIntentExtras.APP);

            appId = application.getId();
            setAppPermissions(appId);
            versionId = application.getReleaseID();
            appName = application.getName();
            releaseId = application.getReleaseID();
            isPaid = application.isPaid();
            packageName = application.getPackageName();
            hasUpdate = application.isUpdateApp();

            minSdk = application.getSdkLevel();
        }
    }

    private boolean isDownloadedApk(final String uriString) {
        if (uriString == null) {
            return false;
        }
        final Uri uri = Uri.parse(uriString);
        // Content and http uris, and file uris with no path, are rejected at once.
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return false;
        }
        try {
            // The trailing separator keeps a sibling directory such as files2/ from matching
            // files/ by prefix.
            final String filesDir = getFilesDir().getCanonicalPath() + File.separator;
            // Resolving the canonical path folds away ".." segments and symbolic links before the
            // prefix test.
            return new File(uri.getPath()).getCanonicalPath().startsWith(filesDir);
        } catch (final IOException e) {
            return false;
        }
    }

    /**
     * Starts GetPermissionsTask only when the parcel arrived with no permissions; the task's
     * result later redraws the permission text.
     */
    private void setAppPermissions(final long appID) {
        if (application.getPermissions().isEmpty()) {
            // fetch the permissions if they are missing
            new GetPermissionsTask().execute(appID);
        }
    }

    /**
     * Find and initialize UI elements.
     */
    private void initView() {

        ((TextView) findViewById(R.id.app_name_text_view)).setText(appName.toUpperCase());

        // Draws whatever permissions are known now; an asynchronous fetch may redraw them later.
        setPermissionsText();

        // The expand button is handled by onClick, which finishes this screen and returns home.
        findViewById(R.id.expand_app_image_button).setOnClickListener(this);
        // The button reference is refreshed on each initView because onNewIntent calls it again.
        acceptPermissionButton = (Button) findViewById(R.id.accept_permissions_image_button);
        acceptPermissionButton.setOnClickListener(this);
        findViewById(R.id.search_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Calling the search activity

                // We call the search tab Activity, we say we want to search for
                // applications
                final Intent myIntent = new Intent();
                // Brings an existing search activity to the front instead of stacking a new one.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                myIntent.putExtra("tabRequiered", SearchActivity.SearchType.APPLICATIONS);

                myIntent.setClass(getApplicationContext(), SearchTabActivity.class);

                startActivity(myIntent);
            }
        });

        // The icon is fetched asynchronously into the image view and masked in the gallery style.
        softReferenceBitmapManager.download(application.getIconURL(), (ImageView) findViewById(R.id.app_icon_image_view), ImageManipulator.MaskType.GALLERY);

    }

    /**
     * Joins the permissions, each followed by a blank line, so ["A", "B"] becomes "A\n\nB\n\n"; an
     * empty list hides the text view and shows the no-permissions title instead.
     */
    private void setPermissionsText() {

        // Built before the empty check so both branches share one pass over the list.
        final StringBuffer permissionsStringBuilder = new StringBuffer();

        for (final String permission : application.getPermissions()) {

            permissionsStringBuilder.append(permission).append("\n").append("\n");
        }

        if (application.getPermissions().isEmpty()) {
            findViewById(R.id.permissions_text_view).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.permission_title_text_view)).setText(getString(R.string.this_application_does_not_require_any_additional_permissions));
        } else {
            findViewById(R.id.permissions_text_view).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.permission_title_text_view)).setText(getString(R.string.this_application_has_the_following_permissions));
            ((TextView) findViewById(R.id.permissions_text_view)).setText(permissionsStringBuilder.toString());
        }

    }

    /**
     * Handles a click event on a button
     * 
     * @param v
     *            Button that was pressed
     */
    @Override
    public void onClick(final View v) {
        // Only the expand and accept buttons are routed here; the search button has its own
        // listener.
        switch (v.getId()) {
            case R.id.expand_app_image_button:
                // This screen is closed first, and the home activity is then brought to the front
                // rather than recreated.
                finish();
                final Intent homeIntent = new Intent();
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                homeIntent.setClass(getApplicationContext(), SocioMallHome.class);
                startActivity(homeIntent);
                break;
            case R.id.accept_permissions_image_button:
                downloadApp();
                break;
            default:
                break;
        }

    }

    /**
     * Handles the download button press
     */
    private void downloadApp() {

        // A release id of -1 disables the button's action entirely.
        if (releaseId != -1) {
            // An apk that is already downloaded takes priority over purchasing and downloading;
            // installUri is set by the ended receiver, by setDownloadButtonText or by the purchase
            // check.
            if (installUri != null) {
                final Intent updateIntent = new Intent(Intent.ACTION_VIEW);
                // The apk MIME type makes the system hand the file to the package installer.
                updateIntent.setDataAndType(Uri.parse(installUri), "application/vnd.android.package-archive");
                startActivity(updateIntent);
                
                // The check runs right after the installer is started, so it reflects whether the
                // package was installed before this press; if so, the notification whose id is the
                // application id cast to int is cancelled.
                if (AppInstalledUtils.isAppInstalled(this, application.getPackageName())) {

	                final NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	                notificationManager.cancel((int) application.getId());
                
                }
            } else if (isPaid && !hasBought) {
                // A paid app that is not yet bought goes through the purchase task, whose success
                // sets hasBought and calls back into this method.
                new PurchaseApplicationAsyncTask().execute();

            } else {

                // Start downloading
                if (downloadService == null && downloadConnector == null) {
                    // On the first press the service is bound; the connector queues the download
                    // once the connection is made.
                    final Intent i = new Intent(this, ReportingDownloadService.class);
                    // The connector receives copies of the current ids and flags, so it queues
                    // exactly what was shown when the button was pressed.
                    downloadConnector = new MyDownloadConnectorForApp(appId, versionId, appName, isPaid, ApplicationDownloadService.DownloadingItem.APP);
                    bindService(i, downloadConnector, Context.BIND_AUTO_CREATE);
                } else {
                    // If a bind is still pending, downloadService is null and nothing is queued
                    // here; the pending connection queues the download itself.
                    if (downloadService != null) {
                        downloadService.add(appId, versionId, appName, isPaid, ApplicationDownloadService.DownloadingItem.APP);
                    }
                }

                // The button is disabled before any broadcast arrives so that repeated presses do
                // nothing.
                acceptPermissionButton.setEnabled(false);
                acceptPermissionButton.setText(R.string.downloading);

                // Show the progress of update in a bar
                updateStarted();
            }
        }
    }

    /**
     * Recomputes the button from the SDK level, installed state, update flag, purchase state, a
     * local apk and the download status. For example, a free uninstalled app with id 7 and a file
     * 7.apk present shows install; without that file, it shows accept or downloading.
     */
    private void setDownloadButtonText() {

        // Refreshed here because the user may have installed or removed the package while this
        // screen was away.
        isInstalled = AppInstalledUtils.isAppInstalled(this, packageName);
        // Any non-zero status counts as downloading below.
        final int statusDownload = downloadingApps.getDownloadingApp(String.valueOf(appId));

        boolean downloading;

        if (statusDownload == 0) {
            downloading = false;
        } else {
            downloading = true;
        }

        // An old device always gets a disabled button naming the minimum version, whatever the
        // purchase state.
        if (Build.VERSION.SDK_INT < minSdk) {

            // Built as the android string, a space, the version name and the or_later string; for
            // example, minSdk 8 gives the android string, then "2.2", then the or_later string,
            // and an unlisted level gives "x.x".
            final StringBuilder buttonText = new StringBuilder(getString(R.string.android));
            buttonText.append(" ");
            switch (minSdk) {
                case 2:
                    buttonText.append("1.1");
                    break;
                case 3:
                    buttonText.append("1.5");
                    break;
                case 4:
                    buttonText.append("1.6");
                    break;
                case 5:
                    buttonText.append("2.0");
                    break;
                case 6:
                    buttonText.append("2.0.1");
                    break;
                case 7:
                    buttonText.append("2.1");
                    break;
                case 8:
                    buttonText.append("2.2");
                    break;
                case GINGERBREAD:
                    buttonText.append("2.3");
                    break;
                case GINGERBREAD_MR1:
                    buttonText.append("2.3.3");
                    break;
                case HONEYCOMB:
                    buttonText.append("3.0");
                    break;
                default:
                    buttonText.append("x.x");
                    break;

            }
            buttonText.append(" ").append(getString(R.string.or_later));

            acceptPermissionButton.setText(buttonText.toString());
            acceptPermissionButton.setEnabled(false);
        } else {
            if (isInstalled) {

                if (hasUpdate) {
                    // check if it has the apk
                    final StringBuilder filenameBuilder = new StringBuilder();

                    // Paid apps are stored under their release id and free apps under their app
                    // id, e.g. a paid release 42 gives "42.apk" and a free app 7 gives "7.apk".
                    filenameBuilder.append((isPaid ? releaseId : appId)).append(".apk");

                    final File apkFile = getFileStreamPath(filenameBuilder.toString());
                    // getFileStreamPath points into the files directory, so the uri built here
                    // also passes isDownloadedApk.
                    if (apkFile.exists()) {
                        installUri = Uri.fromFile(apkFile).toString();
                        acceptPermissionButton.setText(R.string.download_ready_install);
                        acceptPermissionButton.setEnabled(true);
                    } else {
                        acceptPermissionButton.setText(R.string.update_caps);
                        acceptPermissionButton.setEnabled(true);
                    }
                } else {
                    acceptPermissionButton.setText(R.string.installed);
                    acceptPermissionButton.setEnabled(false);
                }

            } else {

                // Free apps and bought paid apps share this branch; the download state only
                // matters when no apk is stored yet.
                if (!isPaid || (isPaid && hasBought)) {
                    // Check if you already have the apk
                    final StringBuilder filenameBuilder = new StringBuilder();

                    filenameBuilder.append((isPaid ? releaseId : appId)).append(".apk");

                    final File apkFile = getFileStreamPath(filenameBuilder.toString());
                    if (apkFile.exists()) {
                        installUri = Uri.fromFile(apkFile).toString();
                        acceptPermissionButton.setText(R.string.download_ready_install);
                        acceptPermissionButton.setEnabled(true);
                    } else {
                        acceptPermissionButton.setText(downloading ? R.string.downloading : R.string.accept_permission_caps);
                        acceptPermissionButton.setEnabled(!downloading);
                    }

                } else if (isPaid && !hasBought) {
                    // An unbought paid app shows its price, and pressing the button starts the
                    // purchase.
                    acceptPermissionButton.setText(application.getPriceAsString());
                    acceptPermissionButton.setEnabled(true);
                } else {
                    acceptPermissionButton.setText(downloading ? R.string.downloading : R.string.accept_permission_caps);
                    acceptPermissionButton.setEnabled(!downloading);
                }
            }
        }
    }

    /**
     * Each unregister sits in its own try block because unregisterReceiver throws if the receiver
     * is no longer registered, and one failure must not stop the remaining cleanup.
     */
    @Override
    public void onDestroy() {

        if (downloadErrorReceiver != null) {
            try {
                unregisterReceiver(downloadErrorReceiver);
            } catch (final Exception e) {
                Log.e("SMP-AppStoreError", "Error Unregistering download receiver.. receiver killed by OS");
            }
        }
        // Unbinds only if a download was ever started from this screen, since the connector is
        // created only then.
        if (downloadConnector != null) {
            super.unbindService(downloadConnector);
        }
        if (downloadEndedReceiver != null) {
            try {
                unregisterReceiver(downloadEndedReceiver);
            } catch (final Exception e) {
                Log.e("SMP-AppStoreError", "Error Unregistering download receiver.. receiver killed by OS");
            }
        }
        if (downloadProgressReceiver != null) {
            try {
                unregisterReceiver(downloadProgressReceiver);
            } catch (final Exception e) {
                Log.e("SMP-AppStoreError", "Error Unregistering download receiver.. receiver killed by OS");
            }
        }

        super.onDestroy();

    }

    /**
     * Each dialog is created once and cached in its field, so the tasks can check the field and
     * dismiss the same instance.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case PROGRESS_DIALOG:
                if (dialogContacting == null) {
                    dialogContacting = new SocioMallProgressDialog(this, getString(R.string.contacting_purchase_server_caps));
                }
                return dialogContacting;
            case VALIDATING_PURCHASE_DIALOG:
                if (dialogValidating == null) {
                    dialogValidating = new SocioMallProgressDialog(this, getString(R.string.validating_purchase_caps));
                }
                return dialogValidating;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows the progress bar.
     */
    protected void updateStarted() {
        // Posting through the handler lets these three helpers be called from the receivers or
        // tasks while the view change runs on the handler's thread.
        handler.post(new MyProgressBarStateChanger(View.VISIBLE));
    }

    /**
     * Hides the progress bar.
     */
    protected void updateCompleted() {
        // Hides the progress bar view; the level view is left as it is.
        handler.post(new MyProgressBarStateChanger(View.GONE));
    }

    /**
     * Sets the level of the progress bar.
     */
    protected void updateProgressed(final int level) {
        // Sets the level on the separate progressBarStatus view, not on the bar whose visibility
        // the two helpers above switch.
        handler.post(new MyProgressBarLevelChanger(level));
    }

    /**
     * Task that purchases the application
     *
     */
    private class PurchaseApplicationAsyncTask extends AsyncTask<Void, Void, PurchaseAction> {

        /**
         * Non-null when the request threw; it then replaces the response as the toast text.
         */
        private String errorMessage;

        /**
         * Reset before each run so a message from an earlier purchase attempt cannot carry over.
         */
        @Override
        protected void onPreExecute() {
            // showDialog is only issued while the dialog has not been built yet.
            if (dialogContacting == null) {
                showDialog(PROGRESS_DIALOG);
            }
            errorMessage = null;
        }

        @Override
        protected PurchaseAction doInBackground(final Void... params) {

            PurchaseAction action = null;

            try {
                // Network request that runs off the main thread; any exception is caught so the
                // task always reaches onPostExecute.
                action = DataFetcher.getInstance().purchaseApplication(getApplicationContext(), application.getId());
            } catch (final Exception e) {
                errorMessage = e.getMessage();
            }

            return action;
        }

        @Override
        protected void onPostExecute(final PurchaseAction purchaseAction) {
            if (dialogContacting != null) {
                dialogContacting.dismiss();
            }

            // Success marks the app as bought, Redirect hands the payment to the browser, and any
            // other status shows a generic error toast.
            if (errorMessage == null && purchaseAction.getStatus() != null) {
                if (purchaseAction.getStatus().equals("Success")) {
                    hasBought = true;
                    // Re-entering downloadApp with hasBought now true skips the purchase branch
                    // and starts the download, unless an apk is already stored.
                    downloadApp();
                } else if (purchaseAction.getStatus().equals("Redirect")) {
                    // The payment continues in the browser
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppPermissionsActivity.this);
                    final SharedPreferences.Editor editor = prefs.edit();
                    // The redirect URL and session id are passed so that the browser activity
                    // continues the same payment session.
                    final Intent startIntent = new Intent(AppPermissionsActivity.this, BrowserActivity.class);
                    startIntent.putExtra("urlPayPal", purchaseAction.getRedirectURL());
                    startIntent.putExtra("jsessionid", purchaseAction.getjSessionID());
                    startActivity(startIntent);
                    // The flag tells MyAppsCheckerAsyncTask, on the next resume, to show the
                    // validating dialog and afterwards start the download.
                    editor.putBoolean("purchase_started", true);
                    editor.commit();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.there_has_been_an_error_purchasing_please_try_again), Toast.LENGTH_SHORT).show();
                }
            } else {
                // Reached when the request threw or the response had no status.
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This service is connected to the download service which is responsible
     * for downloading new or updated applications, themes and ringtones.
     *
     *
     */
    public class MyDownloadConnectorForApp implements ServiceConnection {

        /**
         * Copies of the activity's values at bind time; they are read only when the connection
         * arrives.
         */
        private final long appId;
        private final long versionId;
        private final String appName;
        private final boolean isPaid;
        private final ApplicationDownloadService.DownloadingItem item;

        /**
         * The item type is passed through unchanged to the service queue; this screen always uses
         * APP.
         */
        MyDownloadConnectorForApp(final long appId, final long versionId, final String appName, final boolean isPaid,
                final ApplicationDownloadService.DownloadingItem item) {
            this.appId = appId;
            this.versionId = versionId;
            this.appName = appName;
            this.isPaid = isPaid;
            this.item = item;
        }

        /**
         * Add the application to the download queue and wait till finished
         * downloading.
         * 
         * @param className
         *            Class name of the application
         * @param service
         *            Download-manager-service
         */
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {

            // The binder is assumed to be the service's own MyBinder, so this cast only works for
            // an in-process binding.
            downloadService = ((ReportingDownloadService.MyBinder) service).getService();
            // Stores the service in the activity so later presses can queue directly without
            // another bind.
            downloadService.add(appId, versionId, appName, isPaid, item);

        }

        /**
         * @param className
         *            Class name of the application
         */
        @Override
        public void onServiceDisconnected(final ComponentName className) {
            // Do nothing.
        }
    }

    /**
     * Updates the progress bar with status set.
     * 
     * @param state
     *            setVisibility(state) value
     */
    private class MyProgressBarStateChanger implements Runnable {
        /**
         * A View visibility constant, either VISIBLE or GONE as used by updateStarted and
         * updateCompleted.
         */
        private final transient int state;

        /**
         * The state is fixed at construction, so each posted runnable applies the value chosen
         * when it was posted.
         */
        public MyProgressBarStateChanger(final int state) {
            this.state = state;
        }

        @Override
        public void run() {
            // Looked up at run time, so a layout without this view makes the runnable do nothing.
            final View progressBar = findViewById(R.id.progressBar);
            if (progressBar != null) {
                progressBar.setVisibility(state);
            }
        }
    }

    /**
     * Updates the progress bar with level set.
     */
    private class MyProgressBarLevelChanger implements Runnable {

        /**
         * Progress value already cast from the broadcast's long extra.
         */
        private final transient int level;

        public MyProgressBarLevelChanger(final int level) {
            this.level = level;
        }

        @Override
        public void run() {
            // Unlike the state changer, this lookup has no null check, so the layout must contain
            // progressBarStatus.
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarStatus);
            progressBar.setProgress(level);
        }
    }

    /**
     * Extras used when starting this activity.
     */
    public class AppPermissionsIntentExtras {
        /**
         * Key under which the caller must put the Parcelable Application; handleIntent and
         * onNewIntent read it back.
         */
        public static final String APP = "application";

    }

    /**
     * Checks whether the application has been bought and, if so, starts the
     * download or offers the install of an already downloaded apk.
     */
    private class MyAppsCheckerAsyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Holds the exception message from the server call; non-null means the ownership result is
         * ignored.
         */
        private String errorMessage;

        /**
         * Read in both onPreExecute and onPostExecute; the flag is cleared only when a download is
         * started.
         */
        private SharedPreferences prefs;

        /**
         * Shows the validating dialog only when returning from a browser payment, as marked by the
         * purchase_started flag.
         */
        @Override
        protected void onPreExecute() {

            // Uses the same default preferences that the purchase task writes the flag to.
            prefs = PreferenceManager.getDefaultSharedPreferences(AppPermissionsActivity.this);

            if (prefs.getBoolean("purchase_started", false)) {

                // We have just returned from an external browser
                if (dialogValidating == null) {
                    showDialog(VALIDATING_PURCHASE_DIALOG);
                }
            }
        }

        @Override
        protected Boolean doInBackground(final Void... params) {

            /* is application bought? */
            Boolean result = null;

            try {
                // Ownership is tested with the list's contains, and so with Application's equals,
                // against this screen's application.
                result = DataFetcher.getInstance().getMyApps(getApplicationContext()).contains(application);

            } catch (final Exception e) {
                errorMessage = e.getMessage();
            }

            return result;
        }

        /**
         * Dismisses the validation dialog, updates hasBought, and for a bought but uninstalled app
         * either offers the stored apk or starts the download; the button is always recomputed at
         * the end.
         */
        @Override
        protected void onPostExecute(final Boolean result) {
            if (prefs.getBoolean("purchase_started", false)) {

                if (dialogValidating != null) {
                    dialogValidating.dismiss();
                }
            }

            // A failed request leaves hasBought unchanged, and only the button text is refreshed.
            if (errorMessage == null && result != null) {
                hasBought = result.booleanValue();
                //Checking if the app is installed
                isInstalled = AppInstalledUtils.isAppInstalled(AppPermissionsActivity.this, packageName);

                // The apk check below uses the release id, matching the naming for paid apps.
                if (result && !isInstalled) {
                    // check if it has the apk
                    final long releaseId = AppPermissionsActivity.this.releaseId;
                    // For example, release 42 looks for 42.apk in the files directory.
                    final File apkFile = getFileStreamPath(releaseId + ".apk");
                    if (apkFile.exists()) {
                        installUri = Uri.fromFile(apkFile).toString();
                        acceptPermissionButton.setText(R.string.download_ready_install);
                        acceptPermissionButton.setEnabled(true);
                    } else {

                        // The flag is cleared before starting the download so that a later resume
                        // does not show the validating dialog again.
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("purchase_started", false);
                        editor.commit();
                        downloadApp();
                    }
                }

            }

            // Runs in every case, so the button always reflects the latest purchase, install and
            // download state.
            setDownloadButtonText();
        }
    }

    /**
     * Checks whether the installed version differs from the one on the server,
     * then refreshes the purchase state and the download button.
     */
    private class UpdateChecker extends AsyncTask<Void, Void, Void> {
        /**
         * Sets hasUpdate only when the package is installed and the server details were fetched;
         * otherwise the value from the intent stays. For example, installed versionCode 5 against
         * a server versionCode "6" sets it true.
         */
        @Override
        protected Void doInBackground(final Void... params) {
            PackageInfo packageInfo = null;
            Application appInfo = null;
            // Stays 0 when the server's version code is not a number, which then counts as an
            // update for any installed version other than 0.
            int versionCode = 0;

            try {
                // The package manager is queried only for an installed package, so a missing
                // package normally causes no exception.
                if (AppInstalledUtils.isAppInstalled(AppPermissionsActivity.this, packageName)) {
                    packageInfo = getPackageManager().getPackageInfo(packageName, 0);
                }
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            try {
                // Fetches fresh details from the server; a failure leaves appInfo null and skips
                // the comparison.
                appInfo = DataFetcher.getInstance().getApplicationDetails(AppPermissionsActivity.this, application.getId());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (appInfo != null) {
                try {
                    versionCode = Integer.parseInt(appInfo.getVersionCode());
                } catch (final NumberFormatException ex) {
                    ex.printStackTrace();
                }
                // packageInfo is null when the app is not installed; in that case there is nothing
                // to update.
                if (packageInfo != null) {
                    // Any difference counts as an update, whether the server's version is higher
                    // or lower.
                    if (packageInfo.versionCode == versionCode) {
                        // no update
                        hasUpdate = false;
                    } else {
                        // needs update
                        hasUpdate = true;
                    }
                }
            }

            return null;
        }

        /**
         * Unbought apps get the ownership check, which itself ends in setDownloadButtonText;
         * bought apps refresh the button at once.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!hasBought) {
                new MyAppsCheckerAsyncTask().execute();
            } else {
                setDownloadButtonText();
            }
        }
    }

    /**
     * Fetches the application's details by id when the parcel arrived without permissions, and on
     * success copies the permission list into the current application and redraws the permission
     * text.
     */
    private class GetPermissionsTask extends AsyncTask<Long, Void, Application> {

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Application doInBackground(final Long... appID) {
            try {
                // Only the first id passed to execute is used.
                return DataFetcher.getInstance().getApplicationDetails(getApplicationContext(), appID[0]);

            } catch (final JSONException e) {
                e.printStackTrace();
            } catch (final Exception e) {
                e.printStackTrace();
            }
            // Any failure yields null, which onPostExecute treats as nothing to show.
            return null;
        }

        /**
         * Runs on the main thread, so it can change the shared application and the views directly.
         */
        protected void onPostExecute(final Application result) {

            if (result != null) {
                if (result.getPermissions() != null) {
                    // A new list is stored, so the application does not hold the result object's
                    // list.
                    application.setPermissions( new ArrayList<String>(result.getPermissions()));
                    setPermissionsText();
                }
            }
        }

    }

}
