/*
 * Runs LoginChecker and SelfUpdateCheckerThread the way a caller would, against the server that
 * Host.start brings up. The login tests sign in through Host first, then call check, which starts
 * a LoginChecker, drains queued work with Host.idle and returns the status its listener reported.
 * The self-update tests call the checker thread's run method directly on the test thread with a
 * set-up activity, then ask Host for notification 1341 and expect it present or absent depending
 * on the installed version code.
 */
package com.calviria.sociomall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;

import com.calviria.sociomall.utils.login.LoginChecker;
import com.calviria.sociomall.utils.login.SelfUpdateCheckerThread;
import com.calviria.sociomall.utils.parsers.DataFetcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The login checker and the self-update checker, run as a caller would run them. */
@RunWith(RobolectricTestRunner.class)
public class CheckersTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loginCheckerReportsWhatTheServerSays() throws Exception {
        Host.start();
        // The nanoTime suffix gives every run an unused address, so registration does not clash
        // with an account left by an earlier run.
        final String email = "gil" + System.nanoTime() + "@example.com";
        DataFetcher.getInstance().registerUser(app, "gil", "secret1", "Gil", "Lee", email, "01-02-1980", "GB", "");
        assertNotNull(Host.signIn(email, "secret1"));
        assertEquals(LoginChecker.OnLoginCheckListener.STATUS_OK, check());
        // The password changes elsewhere: the stored one is refused now.
        DataFetcher.getInstance().changeProfileSettings(app, "secret9", null, null, null, null, null, null, null, null, null, null, null);
        // Only the password argument is filled in; once the server accepts it, the checker's next
        // call must come back as STATUS_BAD.
        assertEquals(LoginChecker.OnLoginCheckListener.STATUS_BAD, check());
    }

    @Test
    public void loginChecksHandTheirConnectionsBack() throws Exception {
        Host.start();
        assertNotNull(Host.signIn("alice@example.com", "alice123"));
        // More checks than the shared client's pool holds connections for one server.
        for (int i = 0; i < 11; i++) {
            assertEquals(LoginChecker.OnLoginCheckListener.STATUS_OK, check());
        }
    }

    @Test
    public void selfUpdateCheckerNotifiesOfAHigherServerVersion() throws Exception {
        Host.start();
        new SelfUpdateCheckerThread(Robolectric.buildActivity(Activity.class).setup().get()).run();
        final Notification notification = Host.notification(1341);
        assertEquals("com.calviria.sociomall.client.ui.START_SELF_UPDATER",
                shadowOf(notification.contentIntent).getSavedIntent().getAction());
    }

    @Test
    public void selfUpdateCheckerIsQuietWhenTheInstalledVersionIsTheServers() throws Exception {
        Host.start();
        // The store's own package, updated in place: its providers stay.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        new SelfUpdateCheckerThread(Robolectric.buildActivity(Activity.class).setup().get()).run();
        assertNull(Host.notification(1341));
    }

    private int check() {
        // A one-element array lets the anonymous listener write the result; the MIN_VALUE sentinel
        // stays if reportResult is never called.
        final int[] reported = {Integer.MIN_VALUE};
        new LoginChecker(app, new LoginChecker.OnLoginCheckListener() {
            @Override
            public void startingCheckin() {}

            @Override
            public void reportResult(int result) {
                reported[0] = result;
            }
        }).execute();
        // The result is read only after Host.idle, so whatever work execute queued has had its
        // turn to call the listener.
        Host.idle();
        return reported[0];
    }
}
