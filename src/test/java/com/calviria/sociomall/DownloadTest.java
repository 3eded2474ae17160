/*
 * Drives the store's download path under Robolectric. Most tests sign in against the server from
 * Host.start, bind the download service, open AppPermissionsActivity for an app fetched through
 * DataFetcher and click its accept button. They then check the progress broadcasts, the
 * notifications, the installer intent, the provider row and the files left in app storage. A test
 * that needs a download held in progress wraps its clicks in a synchronized block on the server.
 * waitForReady polls until the button shows the ready-to-install label, and that is how most tests
 * tell that a download has ended.
 */
package com.calviria.sociomall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;

import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.providers.ApplicationsProvider;
import com.calviria.sociomall.services.ApplicationDownloadService;
import com.calviria.sociomall.services.ReportingDownloadService;
import com.calviria.sociomall.ui.activity.BrowserActivity;
import com.calviria.sociomall.ui.activity.GlobalMyStuffActivity;
import com.calviria.sociomall.ui.activity.apps.AppPermissionsActivity;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Free download, purchase, and the download notification's START_VIEW_APP intent. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Test
    public void freeAppDownloadsThenOpensInstaller() throws Exception {
        Host.start();
        signIn("bob@example.com", "bob12345");
        final Activity screen = permissions(103);
        final Button button = screen.findViewById(R.id.accept_permissions_image_button);
        assertEquals(app.getString(R.string.accept_permission_caps), button.getText().toString());
        button.performClick();
        waitForReady(button);

        // At least one progress broadcast must carry this app's id; the id is read as a long with
        // 0 as the default, so a broadcast without the extra never matches.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction()
                .equals(ApplicationDownloadService.ACTION_DOWNLOAD_PROGRESS) && i.getLongExtra("appId", 0) == 103));
        // The finished download's notification is looked up under the app's id, 103; its title is
        // the app name and its text has switched to the ready-to-install string.
        final Notification done = Host.notification(103);
        assertEquals("Sudoku", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.download_ready_install), done.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Once the button reads ready, a second click does not download again: it starts the
        // ACTION_VIEW installer intent for the apk.
        button.performClick();
        final Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The notification's content intent and the button's installer intent point at the same
        // file URI.
        assertEquals(install.getData(), shadowOf(done.contentIntent).getSavedIntent().getData());
        final File apk = new File(install.getData().getPath());
        // The apk is saved in app storage as the app id plus .apk, and its length must equal the
        // server's file, so a truncated copy fails here.
        assertEquals("103.apk", apk.getName());
        assertEquals(new File("stubs/server/files/app-103.apk").length(), apk.length());
        // The download is recorded as a store app.
        try (Cursor row = app.getContentResolver().query(ApplicationsProvider.CONTENT_URI, new String[] {"package"}, "_id = ?",
                new String[] {"103"}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("com.example.sudoku", row.getString(0));
        }
    }

    @Test
    public void unpaidPurchaseShowsErrorAndRedirectOpensPaymentPage() throws Exception {
        // The server is kept so the test can change its payment answer below.
        final StandInServer server = Host.start();
        signIn("bob@example.com", "bob12345");
        final Activity screen = permissions(102);
        final Button button = screen.findViewById(R.id.accept_permissions_image_button);
        // A paid app's button shows its price instead of the accept label.
        assertEquals("\u20ac0.99", button.getText().toString());
        button.performClick();
        Host.idle();
        assertEquals(app.getString(R.string.there_has_been_an_error_purchasing_please_try_again), ShadowToast.getTextOfLatestToast());
        // The failed purchase leaves no bound service connection behind.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());

        server.setPaymentAnswer("Redirect");
        try {
            button.performClick();
            Host.idle();
        } finally {
            // The finally block puts back the Unpaid answer even if the click throws.
            server.setPaymentAnswer("Unpaid");
        }
        final Intent browser = shadowOf(screen).getNextStartedActivity();
        final Activity page = Host.launch(browser);
        assertEquals(BrowserActivity.class, page.getClass());
        final String url = browser.getStringExtra("urlPayPal");
        // The payment URL is the store base URL, then the payment start path, then the app id 102.
        assertEquals(app.getString(R.string.socio_mall_andappstore_url) + app.getString(R.string.socio_mall_payment_start_url) + "102", url);
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webViewBrowser)).getLastLoadedUrl());
        // The WebView's cookie store must hold a JSESSIONID equal to the intent's jsessionid
        // extra, so the page opens within the signed-in session.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("JSESSIONID=" + browser.getStringExtra("jsessionid")));
    }

    @Test
    public void ownedPaidAppDownloadsByReleaseId() throws Exception {
        final StandInServer server = Host.start();
        final String email = "buyer" + System.nanoTime() + "@example.com";
        register(email, "buyer123");
        // Ownership of app 104 is granted on the server before sign-in, so the account counts as
        // having bought it.
        server.grantOwnership(email, 104);
        signIn(email, "buyer123");
        final Activity screen = permissions(104);
        final Button button = screen.findViewById(R.id.accept_permissions_image_button);
        // No click comes before this wait: for the owned app the button reaches the ready label by
        // itself, and only then is it clicked to open the installer.
        waitForReady(button);
        button.performClick();
        // For the owned paid app the file is named after the release id 9104, not the app id 104
        // as with the free app above.
        assertEquals("9104.apk", new File(shadowOf(screen).getNextStartedActivity().getData().getPath()).getName());
    }

    @Test
    public void downloadNotificationOpensMyStuff() throws Exception {
        final StandInServer server = Host.start();
        signIn("bob@example.com", "bob12345");
        final Activity screen = permissions(101);
        final Button button = screen.findViewById(R.id.accept_permissions_image_button);
        final Notification running;
        // While the test holds the server, it answers nothing: the download stays in progress.
        synchronized (server) {
            button.performClick();
            Host.idle();
            // The notification is captured inside the block, while the server still holds back the
            // download.
            running = Host.notification(101);
        }
        assertEquals(app.getString(R.string.downloading), running.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        final Intent open = shadowOf(running.contentIntent).getSavedIntent();
        assertEquals("com.calviria.sociomall.client.ui.START_VIEW_APP", open.getAction());
        final Activity myStuff = Host.launch(open);
        assertEquals(GlobalMyStuffActivity.class, myStuff.getClass());
        assertTrue(Host.screenText(myStuff.getWindow().getDecorView()).contains(app.getString(R.string.my_stuff_caps)));
        // Outside the block the server answers again; waiting for the ready label lets the
        // download finish inside this test.
        waitForReady(button);
    }

    @Test
    public void buttonFollowsInstalledVersionAndDownloadedApk() throws Exception {
        Host.start();
        // Host.install registers com.example.sudoku, the package of app 103, at version 1, and
        // com.example.snake at version 2.
        Host.install("com.example.sudoku", 1);
        Host.install("com.example.snake", 2);
        // An empty 105.apk in app storage counts as an already downloaded file for app 105.
        assertTrue(app.getFileStreamPath("105.apk").createNewFile());
        signIn("bob@example.com", "bob12345");
        Button button = permissions(103).findViewById(R.id.accept_permissions_image_button);
        // App 103 reads installed and its button is disabled.
        assertEquals(app.getString(R.string.installed) + "|false", button.getText() + "|" + button.isEnabled());
        button = permissions(101).findViewById(R.id.accept_permissions_image_button);
        // App 101 offers an update and stays enabled.
        assertEquals(app.getString(R.string.update_caps) + "|true", button.getText() + "|" + button.isEnabled());
        button = permissions(105).findViewById(R.id.accept_permissions_image_button);
        // For app 105 the existing apk is enough: the button offers install right away, with no
        // download.
        assertEquals(app.getString(R.string.download_ready_install) + "|true", button.getText() + "|" + button.isEnabled());
    }

    @Test
    public void otherAppsDownloadEndingLeavesScreen() throws Exception {
        Host.start();
        signIn("bob@example.com", "bob12345");
        final Activity screen = permissions(103);
        // A download-ended broadcast for app 101 arrives while the screen for 103 is open.
        app.sendBroadcast(new Intent(ApplicationDownloadService.ACTION_DOWNLOAD_ENDED).putExtra("appId", 101L)
                .putExtra("installUri", Uri.fromFile(app.getFileStreamPath("101.apk")).toString())
                .putExtra("item", ApplicationDownloadService.DownloadingItem.APP));
        Host.idle();
        try (Cursor row = app.getContentResolver().query(ApplicationsProvider.CONTENT_URI, null, "_id = 103", null, null)) {
            // The broadcast about 101 records no provider row for 103.
            assertEquals(0, row.getCount());
        }
        final Button button = screen.findViewById(R.id.accept_permissions_image_button);
        button.performClick();
        // The click on 103's button starts no installer, since 101's end did not switch it to the
        // ready label; the wait below lets 103's own download run to the end.
        assertNull(shadowOf(screen).getNextStartedActivity());
        waitForReady(button);
    }

    @Test
    public void leftoverPartialsAreDownloadedAgain() throws Exception {
        Host.start();
        signIn("bob@example.com", "bob12345");
        // A partial as long as the apk gets no partial content (416); one older than an hour is swept.
        final byte[] apk = Files.readAllBytes(new File("stubs/server/files/app-103.apk").toPath());
        // App 103 gets a leftover partial exactly as long as the whole apk.
        Files.write(app.getFileStreamPath("103.apk.part").toPath(), apk);
        Files.write(app.getFileStreamPath("101.apk.part").toPath(), new byte[10]);
        // App 101 gets a 10-byte partial dated 7200000 ms, two hours, in the past.
        assertTrue(app.getFileStreamPath("101.apk.part").setLastModified(System.currentTimeMillis() - 7200000L));
        for (long id : new long[] {101, 103}) {
            final Button button = permissions(id).findViewById(R.id.accept_permissions_image_button);
            button.performClick();
            waitForReady(button);
            // The assertion message is the file name; the finished file must match the server's
            // length, so neither leftover partial survives into it.
            assertEquals(id + ".apk", new File("stubs/server/files/app-" + id + ".apk").length(), app.getFileStreamPath(id + ".apk").length());
        }
    }

    @Test
    public void paidItemAddedTwiceIsQueuedOnce() throws Exception {
        final StandInServer server = Host.start();
        final String email = "twice" + System.nanoTime() + "@example.com";
        register(email, "twice123");
        server.grantOwnership(email, 104);
        assertNotNull(Host.signIn(email, "twice123"));
        final List<Long> ended = new ArrayList<Long>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ended.add(intent.getLongExtra("appId", 0));
            }
        }, new IntentFilter(ApplicationDownloadService.ACTION_DOWNLOAD_ENDED));
        // The service is set up directly rather than bound through an activity, so add can be
        // called on it.
        final ReportingDownloadService service = Robolectric.setupService(ReportingDownloadService.class);
        // While the test holds the server, the first download waits and the others queue behind it.
        synchronized (server) {
            service.add(104, 9104, "Word Grid", true, ApplicationDownloadService.DownloadingItem.APP);
            service.add(104, 9104, "Word Grid", true, ApplicationDownloadService.DownloadingItem.APP);
            service.add(103, 9103, "Sudoku", false, ApplicationDownloadService.DownloadingItem.APP);
            // Each queued download's notification carries its own id.
            assertEquals(103, shadowOf(Host.notification(103).contentIntent).getSavedIntent()
                    .getLongExtra(ApplicationDownloadService.APP_ID_EXTRA, 0));
        }
        // The wait ends once 103, queued last, has sent its end broadcast.
        Host.waitFor(() -> ended.contains(103L), 20);
        // Exactly two end broadcasts arrive, in queue order: the two adds for the paid item yield
        // one, reported with its release id 9104, followed by 103.
        assertEquals(Arrays.asList(9104L, 103L), ended);
    }

    /** Signs in and lets the download service be bound as the system would. */
    private void signIn(String email, String password) throws Exception {
        assertNotNull(Host.signIn(email, password));
        Host.bindDownloadService();
    }

    /** The permissions screen of the app, opened with the application extra as the app passes it. */
    private Activity permissions(long appId) throws Exception {
        // The details come from the server, so the extra holds the same Application object the app
        // itself would pass.
        final Application application = DataFetcher.getInstance().getApplicationDetails(app, appId);
        return Host.launch(new Intent(app, AppPermissionsActivity.class).putExtra("application", application));
    }

    private void waitForReady(Button button) {
        // Polls until the button text equals the ready-to-install string, giving up at the limit
        // of 20 passed to Host.waitFor.
        Host.waitFor(() -> button.getText().toString().equals(app.getString(R.string.download_ready_install)), 20);
    }

    private void register(String email, String password) throws Exception {
        // Registers by posting a form straight to the store's register URL rather than through
        // DataFetcher.
        final HttpURLConnection post = (HttpURLConnection) new URL(app.getString(R.string.socio_mall_andappstore_url)
                + app.getString(R.string.rest_register_user)).openConnection();
        post.setDoOutput(true);
        // Only the password and email vary; the email is URL-encoded before it goes into the body.
        post.getOutputStream().write(("username=buyer&firstName=Bu&lastName=Yer&birthDay=01-01-1990&country=ES&password="
                + password + "&email=" + URLEncoder.encode(email, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        // Anything but HTTP 200 fails the test before the account is used.
        assertEquals(200, post.getResponseCode());
    }
}
