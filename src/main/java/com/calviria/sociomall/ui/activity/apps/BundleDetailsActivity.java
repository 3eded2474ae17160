/*
 * Shows one bundle, a group of applications passed as a parcelable extra, then loads its
 * applications in the background and adds one row per application. Each row has a status button
 * whose view id is set to that application's id, which lets other code find it by id. A single tap
 * on the download button walks every application. Installed apps and apps with an APK already on
 * disk count as done. Paid apps not yet bought open a payment page. All others are queued with the
 * bound ReportingDownloadService. A broadcast receiver handles each finished download: it checks
 * the returned install URI, records the app in ApplicationsProvider, refreshes its button and
 * raises the shared appCount. When appCount equals the number of applications, the animated status
 * bar is hidden. installUris runs parallel to applications and is indexed through getAppIndex.
 */
package com.calviria.sociomall.ui.activity.apps;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calviria.sociomall.R;
import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.domain.Bundle;
import com.calviria.sociomall.providers.ApplicationsProvider;
import com.calviria.sociomall.services.ApplicationDownloadService;
import com.calviria.sociomall.services.ReportingDownloadService;
import com.calviria.sociomall.ui.ImageManipulator;
import com.calviria.sociomall.ui.SoftReferenceBitmapManager;
import com.calviria.sociomall.ui.activity.SocioMallFlurryAgent;
import com.calviria.sociomall.ui.activity.SocioMallHome;
import com.calviria.sociomall.utils.data.AppInstalledUtils;
import com.calviria.sociomall.utils.data.DownloadPrefUtil;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class BundleDetailsActivity extends SocioMallFlurryAgent implements View.OnClickListener {

    private List<Application>              applications;
    private Bundle                         bundle;
    private SoftReferenceBitmapManager     softReferenceBitmapManager;
    private LayoutInflater                 inflater;
    private ImageView                      downloadStatusBackground;
    private ImageView                      downloadStatusImageView;
    private ImageView                      downloadStatusImageMask;
    private ScaleAnimation                 scaleAnimation;
    /**
     * Per-app downloading flag kept by DownloadPrefUtil: downloadApps sets 1, and
     * setDownloadButtonText treats 0 as not downloading.
     */
    private DownloadPrefUtil        downloadingApps;
    /**
     * Ensures the bundle download runs at most once per activity instance.
     */
    private boolean                        downloaded;
    /**
     * Created on the main thread, so runnables posted from the receiver update views there.
     */
    private final Handler                  handler = new Handler();
    /**
     * Set on the first service connection; after that, apps are added to it directly instead of
     * binding again.
     */
    private transient ReportingDownloadService downloadService;
    /**
     * Holds the most recently created connector; onDestroy unbinds it.
     */
    private MyDownloadConnectorForApp      downloadConnector;
    private DataFetcher                    dataFetcher;
    private boolean                        isPaid;
    /**
     * Indexed like applications and sized on first use; a null entry means there is no installable
     * local file for that app yet.
     */
    private String[]                       installUris;
    /**
     * Apps counted as finished: already installed, found on disk, or reported by the broadcast;
     * reaching applications.size() hides the status views.
     */
    private int                            appCount;
    
    public class BundleIntentExtras {
        public static final String BUNDLE = "bundle";
    }

    /**
     * Makes the three status views visible when the animation starts; they are hidden again only
     * by the completion count, because the animation repeats without end.
     */
    private Animation.AnimationListener scaleAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
            downloadStatusBackground.setVisibility(View.VISIBLE);
            downloadStatusImageView.setVisibility(View.VISIBLE);
            downloadStatusImageMask.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {


        }
    };

    private final BroadcastReceiver downloadEndedReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            
            // Defaults to -1 when the broadcast carries no app id.
            final Long appId = intent.getLongExtra("appId", -1);
            // A download of an app outside this bundle, or one ending before the list has
            // arrived, has no row on this screen.
            if (applications == null || getAppIndex(appId) == -1) {
                return;
            }
            // Stores the URI only if it points to a file inside this app's files directory;
            // otherwise null is stored, and the row button will not launch an installer.
            setInstallUriForApp(getAppIndex(appId), localInstallUri(intent.getStringExtra("installUri")));
            // Row buttons were given their application's id as view id, so the id from the
            // broadcast locates the row.
            Button downloadStatusButton = ((Button) findViewById((int) (long) appId));
           
            // Only an accepted URI records the app (id and package) in the provider and refreshes
            // the row's text.
            if (getInstallUriForApp(getAppIndex(appId)) != null) {
                for (Application app : applications) {
                    if (app.getId() == appId) {
                        ContentValues value = new ContentValues();
                        value.put("_id", app.getId());
                        value.put("package", app.getPackageName());
                        getContentResolver().insert(ApplicationsProvider.CONTENT_URI, value);
                        setDownloadButtonText(app);
                    }
                }
            }
            // View changes and the counter update are posted to the main-thread handler, and are
            // skipped once the activity is finishing.
            if (!isFinishing() && downloadStatusButton != null) {

                handler.post(new Runnable() {
                    public void run() {
                        downloadStatusButton.setVisibility(View.VISIBLE);
                        appCount++;
                        // The last completion stops the status animation and hides all three
                        // status views.
                        if (appCount== applications.size()) {
                            // if all the downloading apps are completed turn off the status image
                            downloadStatusImageView.setAnimation(null);
                            downloadStatusImageView.setVisibility(View.GONE);
                            downloadStatusImageMask.setVisibility(View.GONE);
                            downloadStatusBackground.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bundle_details_activity);

        // Shared fetcher that the background task uses to load the bundle's applications.
        dataFetcher = DataFetcher.getInstance();

        inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

        downloadingApps = new DownloadPrefUtil(BundleDetailsActivity.this);

        // Registered here and unregistered in onDestroy, so finished downloads are heard even
        // while the activity is paused.
        registerReceiver(downloadEndedReceiver, new IntentFilter("com.calviria.sociomall.DOWNLOAD_ENDED"));

        softReferenceBitmapManager = new SoftReferenceBitmapManager(getApplicationContext());

        // Must run before initView, which reads the bundle's name, description and logo.
        handleIntent();

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (applications != null) {
            for (Application application : applications) {
                setDownloadButtonText(application);
            }
        }
    }

    /**
     * Read the extra that was passed with this activity
     */
    private void handleIntent() {

        android.os.Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            bundle = extras.getParcelable(BundleIntentExtras.BUNDLE);
        }
    }

    /**
     * call all the functions here that will initialize the views for the first time
     */
    private void initView() {

        // onPostExecute is posted to the main thread, so it cannot run before onCreate returns;
        // the status views assigned below are therefore set by the time rows are built.
        new ApplicationsFetcherAsyncTask().execute();

        ((TextView) findViewById(R.id.bundle_text_view)).setText(bundle.getName());
        ((TextView) findViewById(R.id.bundle_description_text_view)).setText(bundle.getDescription());
        softReferenceBitmapManager.download(bundle.getLogoURL(), (ImageView) findViewById(R.id.bundle_icon_image_view), ImageManipulator.MaskType.GALLERY);

        findViewById(R.id.download_bundle_image_button).setOnClickListener(this);

        findViewById(R.id.expand_bundle_image_button).setOnClickListener(this);

        downloadStatusBackground = (ImageView) findViewById(R.id.download_status_background_image_view);
        downloadStatusImageView = (ImageView) findViewById(R.id.download_status_image_view);
        downloadStatusImageView.setBackgroundResource(R.drawable.status_gradient);
        downloadStatusImageMask = (ImageView) findViewById(R.id.download_status_image_mask);

        // status image will slide from left to right.
        scaleAnimation = new ScaleAnimation(0, 1, 1, 1);
        // One sweep lasts 10000 ms and repeats until downloadStatusImageView.setAnimation(null)
        // clears it.
        scaleAnimation.setDuration(10000);
        scaleAnimation.setRepeatCount(Animation.INFINITE);
        scaleAnimation.setAnimationListener(scaleAnimationListener);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
        case R.id.expand_bundle_image_button:

            // Finishes before opening home, so this screen is not left under it; REORDER_TO_FRONT
            // reuses an existing home instance.
            BundleDetailsActivity.this.finish();

            Intent homeActivity = new Intent();
            homeActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            homeActivity.setClass(getApplicationContext(), SocioMallHome.class);
            startActivity(homeActivity);
            break;

        case R.id.download_bundle_image_button:
            // Nothing is downloaded until the bundle's applications have arrived.
            if (!downloaded && applications != null) {
                // Starting the animation triggers scaleAnimationListener, which shows the status
                // views.
                downloadStatusImageView.startAnimation(scaleAnimation);
                downloadApps();
                // Set after the loop, so later taps do nothing even if some apps were sent for
                // purchase instead of downloaded.
                downloaded = true;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Return the Install Uri of a downloaded App
     * 
     * @param appIndex
     * @return
     */
    private String getInstallUriForApp(int appIndex) {
        // Precondition: setInstallUriForApp has already created the array, and appIndex lies
        // within it.
        return installUris[appIndex];
    }

    /**
     * Returns the given Install Uri if it is a file inside this app's files directory, otherwise null
     * 
     * @param installUri
     * @return
     */
    private String localInstallUri(String installUri) {
        // No URI means no local file to install.
        if (installUri == null) {
            return null;
        }
        // Only file: URIs with a path are accepted; any other scheme returns null.
        Uri uri = Uri.parse(installUri);
        if (!"file".equalsIgnoreCase(uri.getScheme()) || uri.getPath() == null) {
            return null;
        }
        try {
            // The trailing separator stops a sibling directory such as "files2" from passing the
            // prefix test.
            String base = getFilesDir().getCanonicalPath() + File.separator;
            String path = new File(uri.getPath()).getCanonicalPath();
            return path.startsWith(base) ? installUri : null;
        } catch (IOException e) {
            // A path that cannot be resolved is treated as not local.
            return null;
        }
    }

    /**
     * Set the Install Uri of a downloaded App
     * 
     * @param appIndex
     * @param installUri
     */
    private void setInstallUriForApp(int appIndex, String installUri) {
        if (installUris == null) {
            // Initialise the Array
            installUris = new String[applications.size()];
        }
        installUris[appIndex] = installUri;
    }

    /**
     * returns the Index of Application to make comparison easier
     * 
     * @param appId
     * @return
     */
    private int getAppIndex(Long appId) {
        // Linear search by id; returns -1 when no application has that id. longValue() makes the
        // comparison a numeric one rather than a comparison of boxed objects.
        for (int i = 0; i < applications.size(); i++) {
            if (applications.get(i).getId() == appId.longValue()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Carries one app's download parameters until the service connects, then queues that app.
     */
    public class MyDownloadConnectorForApp implements ServiceConnection {
        private final long                      appId;
        private final long                      versionId;
        private final String                    appName;
        private final boolean                   isPaid;
        private final ApplicationDownloadService.DownloadingItem item;

        MyDownloadConnectorForApp(long appId, long versionId, String appName, boolean isPaid, ApplicationDownloadService.DownloadingItem item) {
            this.appId = appId;
            this.versionId = versionId;
            this.appName = appName;
            this.isPaid = isPaid;
            this.item = item;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Keeps the service so later apps skip binding.
            downloadService = ((ReportingDownloadService.MyBinder) service).getService();
            downloadService.add(appId, versionId, appName, isPaid, item);
        }

        public void onServiceDisconnected(ComponentName className) {
        }
    }

    private void downloadApps() {

        for (Application application : applications) {

            boolean appPayed = false;

            // A provider status of 1 marks the app as bought; a missing row or a null status
            // counts as not bought.
            Cursor paidApp = getContentResolver().query(
                    ContentUris.withAppendedId(ApplicationsProvider.CONTENT_URI, application.getId()),
                    new String[] { "status" }, null, null, null);

            if (paidApp.moveToFirst() && !paidApp.isNull(0)
                    && paidApp.getInt(0) == 1) {
                appPayed = true;
            }

            paidApp.close();
            
            // Marks the app as downloading before the text refresh below, so the button shows the
            // downloading state.
            downloadingApps.setDownloadingApp(String.valueOf(application.getId()), 1);

            // The view id was set to the app id when the rows were built; the button stays
            // disabled unless the refresh below finds an APK ready to install.
            final Button btn = ((Button) findViewById((int) application.getId()));
            btn.setEnabled(false);
            setDownloadButtonText(application);
            btn.setVisibility(View.VISIBLE);

            // Installed apps count as done and need no download.
            if (AppInstalledUtils.isAppInstalled(this, application.getPackageName())) {              
                ++appCount;
                continue;
            }           
            // APKs are stored in the app's files directory as "<id>.apk"; for example, id 42 gives
            // "42.apk".
            File file = getFileStreamPath(new StringBuilder(16).append(application.getId()).append(".apk").toString());
            if (file.exists()) {
                // File already exists locally
            	++appCount;
                // A file already on disk counts as done, and its file: URI becomes the app's
                // install URI.
                setInstallUriForApp(getAppIndex(Long.valueOf(application.getId())), file.toURI().toString());                
            } else {
                // An application with id -1 makes the method return at once, skipping the
                // remaining apps and the completion check below.
                if (application.getId()!=-1) {
                    // A paid app not yet bought opens a payment URL in the browser, built from two
                    // string resources plus the app id, and sets purchase_started in the default
                    // preferences; it is not counted as done.
                    if (application.isPaid() && !appPayed) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(new StringBuilder().append(getString(R.string.socio_mall_andappstore_url))
                                .append(getString(R.string.socio_mall_payment_start_url)).toString());
                        sb.append(application.getId());

                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = preferences.edit();
                        
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(sb.toString()), "text/html");
                        startActivity(intent);
                        editor.putBoolean("purchase_started", true);
                        editor.commit();
                    } else {
                        // Until the service is bound, the app's details ride in a connector and
                        // are queued when the connection arrives; once it is bound, apps are added
                        // directly.
                        if (downloadService == null) {

                            Intent bindDownloaderService = new Intent(this, ReportingDownloadService.class);

                            downloadConnector = new MyDownloadConnectorForApp(application.getId(),
                                    application.getReleaseID(), application.getName(), application.isPaid(), ApplicationDownloadService.DownloadingItem.APP);
                            bindService(bindDownloaderService, downloadConnector, Context.BIND_AUTO_CREATE);
                        } else if (downloadService != null) {
                            downloadService.add(application.getId(), application.getReleaseID(), application.getName(),
                                    application.isPaid(), ApplicationDownloadService.DownloadingItem.APP);
                        }
                    }
                } else {
                    return;
                }
            }
        }
        // If every app was installed or already on disk, the status views are hidden at once, with
        // no broadcast needed.
        if (appCount == applications.size()) {
            // if all the downloading apps are completed turn off the status image
            downloadStatusImageView.setAnimation(null);
            downloadStatusImageView.setVisibility(View.GONE);
            downloadStatusImageMask.setVisibility(View.GONE);
            downloadStatusBackground.setVisibility(View.GONE);
        }
    }

    /**
     * Set the status button text based on the app download or installation state
     * 
     * @param application
     */
    private void setDownloadButtonText(final Application application) {
        Button downloadStatusButton = ((Button) findViewById((int) application.getId()));
        boolean changedMind = false;

        Cursor c = getContentResolver().query(
                ContentUris.withAppendedId(ApplicationsProvider.CONTENT_URI, application.getId()),
                new String[] { "status" }, null, null, null);
        // changedMind uses the same provider status as downloadApps: 1 means the app has been
        // bought.
        if (c.moveToFirst() && !c.isNull(0) && c.getInt(0) == 1) {
            changedMind = true;
        }
        c.close();               
        // check whether app is installed
        boolean installed = AppInstalledUtils.isAppInstalled(this, application.getPackageName());
        // 0 means no download is marked for this app; any other value means downloading.
        int statusDownload = downloadingApps.getDownloadingApp(String.valueOf(application.getId()));
        boolean downloadNow;
        if (statusDownload == 0){
            
            downloadNow = false;
        } else {
            
            downloadNow = true;
        }

        // Installed wins over every other state and disables the button.
        if (installed) {
            downloadStatusButton.setText(R.string.installed);
            downloadStatusButton.setEnabled(false);
        } else if (isPaid && (!isPaid || !changedMind)) {
            if (isPaid && !changedMind) {
                downloadStatusButton.setText(R.string.buyNow);
            } else {
                downloadStatusButton.setText(downloadNow ? R.string.downloading : R.string.downloadNow);
                downloadStatusButton.setEnabled(!downloadNow);
            }
        } else {
            // Same "<id>.apk" name that downloadApps checks, so the two methods agree on whether a
            // file exists.
            StringBuilder filenameBuilder = new StringBuilder(16);
            filenameBuilder.append(application.getId());
            filenameBuilder.append(".apk");
            File file = getFileStreamPath(filenameBuilder.toString());
            if (file.exists()) {
                // asset downloaded & ready for install
                downloadStatusButton.setText(R.string.download_ready_install);
                // Enabled so that a tap reaches the row's click handler, which launches the
                // installer.
                downloadStatusButton.setEnabled(true);
            } else {
                downloadStatusButton.setText(downloadNow ? R.string.downloading
                        : R.string.downloadNow);
                downloadStatusButton.setEnabled(!downloadNow);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unbinds only the connector held in the field.
        if (downloadConnector != null) {
            super.unbindService(downloadConnector);
        }
        if (downloadEndedReceiver != null) {
            // Failure to unregister is logged instead of stopping onDestroy.
            try {
            unregisterReceiver(downloadEndedReceiver);
            }catch (Exception e) {
                Log.e("SMP-AppStoreError", "Error Unregistering download receiver.. receiver killed by OS");
            }
        }
        super.onDestroy();
    }

    private class ApplicationsFetcherAsyncTask extends AsyncTask<Void, Void, List<Application>> {

        @Override
        protected List<Application> doInBackground(Void... params) {

            List<Application> applications = null;

            try {

                // Loaded by bundle name; any exception leaves the result null.
                applications = dataFetcher.getApplicationsForBundle(getApplicationContext(), bundle.getName());

            } catch (Exception e) {
                e.printStackTrace();
            }

            return applications;
        }

        @Override
        protected void onPostExecute(final List<Application> applications) {

            // Assigned even when null, so the download button keeps doing nothing until a list
            // exists.
            BundleDetailsActivity.this.applications = applications;

            // The list is null when the fetch failed; the bundle is then shown without its apps.
            if (applications == null) {
                return;
            }

            LinearLayout applicationsHolder = (LinearLayout) findViewById(R.id.applications_layout);

            for (final Application app : applications) {
                LinearLayout appsLayout = (LinearLayout) inflater.inflate(R.layout.apps_for_bundle_item,
                        applicationsHolder, false);

                softReferenceBitmapManager.download(app.getIconURL(),
                        (ImageView) appsLayout.findViewById(R.id.image_app_logo), ImageManipulator.MaskType.GRID);

                ((TextView) appsLayout.findViewById(R.id.name_app)).setText(app.getName());
                ((TextView) appsLayout.findViewById(R.id.publisher_app)).setText(getString(R.string.by).concat(
                        " ").concat(app.getPublisherName()));

                Button downloadStatusButton = (Button) appsLayout.findViewById(R.id.download_status_button);
                // The app id, narrowed to int, becomes the button's view id so that downloadApps
                // and the receiver can find it; the button stays hidden until a download starts.
                downloadStatusButton.setId((int) app.getId());
                downloadStatusButton.setVisibility(View.GONE);
                downloadStatusButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A tap acts only after an install URI is recorded, and then opens that
                        // file as an Android package archive.
                        if (getInstallUriForApp(getAppIndex(app.getId())) != null) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(getInstallUriForApp(getAppIndex(app.getId()))),
                                    "application/vnd.android.package-archive");
                            startActivity(intent);
                        }
                    }
                });
                applicationsHolder.addView(appsLayout);
            }
        }
    }
}
