/*
 * Drives the app under Robolectric as a user and the system would. start prepares a test once: it
 * grants permissions, runs AsyncTasks in line and starts the server at the app's store URL. launch
 * builds an activity from an intent and then drains the main looper, and signIn and appsMain chain
 * launches with clicks to reach deeper screens. Every helper works on the one application from
 * RuntimeEnvironment, so they share its package manager, notification manager and queue of started
 * activities; each next screen is read with getNextStartedActivity, which removes it from that
 * queue.
 */
package com.calviria.sociomall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calviria.sociomall.services.ReportingDownloadService;
import com.calviria.sociomall.ui.activity.LoginActivity;
import com.calviria.sociomall.ui.activity.search.SearchActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import server.StandInServer;

/**
 * The host's part in the tests and the start example: the permissions the manifest asks for (granted
 * on install at this target), the stand-in server, and the app's background work run to the end.
 */
public final class Host {

    /**
     * Only static helpers; no instance is ever made.
     */
    private Host() {}

    /** Grants the manifest's permissions, runs AsyncTasks in line and starts the stand-in server. */
    public static StandInServer start() throws Exception {
        final android.app.Application app = RuntimeEnvironment.getApplication();
        // GET_PERMISSIONS fills requestedPermissions from the manifest, and granting all of them
        // up front lets the app's permission checks pass without any prompt.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        // With Runnable::run as executor, each AsyncTask's background part runs at once on the
        // calling thread instead of on a pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The server listens at the URL from the app's own string resource, so the app's requests
        // reach it unchanged; it is returned so a test can toggle or stop it.
        return StandInServer.start(app.getString(R.string.socio_mall_andappstore_url));
    }

    /** Starts the activity that handles the intent, as the system would, and runs it until idle. */
    public static Activity launch(Intent intent) throws Exception {
        final android.app.Application app = RuntimeEnvironment.getApplication();
        final String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // setup runs create, start, resume and makes the window visible; asSubclass throws if the
        // class is not an Activity.
        final Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        // Drains work the activity posted while starting, so the returned screen already shows
        // what its requests loaded.
        idle();
        return activity;
    }

    /**
     * Signs in on the login screen as a user does (e-mail, password, login button) and returns the
     * intent of the screen it opens next, or null when the sign-in failed.
     */
    public static Intent signIn(String email, String password) throws Exception {
        final Activity login = launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.user_name_edit_text)).setText(email);
        ((EditText) login.findViewById(R.id.password_edit_text)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // Lets the login request finish before the next started activity is read.
        idle();
        // Removes the intent from the queue, so a second call would not see it.
        return shadowOf(login).getNextStartedActivity();
    }

    /** Signs in and opens Apps main with Home's Apps button, the way to the media bar's screens. */
    public static Activity appsMain(String email, String password) throws Exception {
        // If sign-in failed, signIn returns null and launch throws.
        final Activity home = launch(signIn(email, password));
        home.findViewById(R.id.apps).performClick();
        return launch(shadowOf(home).getNextStartedActivity());
    }

    /** The intent the screen started last, checked to open the given screen. */
    public static Intent next(Activity from, Class<? extends Activity> screen) {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails the test, or throws when nothing was started, unless the class names match.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The notification the app posted under this id, or null. */
    public static Notification notification(int id) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Installs a package in the package manager, as the installer does on a device. */
    public static void install(String packageName, int versionCode) {
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        // Only name and version code vary; the version name is always "1.0".
        info.versionName = "1.0";
        // After this the package shows up in package manager lookups such as getPackageInfo.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Robolectric binds no service by itself: this hands out the download service as the system would. */
    public static void bindDownloadService() {
        final android.app.Application app = RuntimeEnvironment.getApplication();
        // setupService runs onCreate; onBind is given null, so the service must not rely on the
        // bind intent.
        final ReportingDownloadService service = Robolectric.setupService(ReportingDownloadService.class);
        // Any later bindService for this component receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ReportingDownloadService.class), service.onBind(null));
    }

    /**
     * Starts the current tab's screen of SearchTabActivity. Robolectric's TabHost only records the
     * tabs; the real one starts tab 0 inside addTab, before initView puts BOOKS into the intent both
     * tabs share, so the type the tab had then (its index, as initView relies on) is put back.
     */
    public static Activity searchTab(TabActivity tabs) throws Exception {
        final int current = tabs.getTabHost().getCurrentTab();
        // The content intent is copied so the shared one is not changed; for tab 1 the type put in
        // is SearchType.values()[1].
        final Intent intent = new Intent(shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
        return launch(intent.putExtra("searchType", SearchActivity.SearchType.values()[current]));
    }

    /** Runs the main looper until it stays empty, so work posted from other threads runs too. */
    public static void idle() {
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Returns only after three idle checks in a row, about 90 ms of quiet; any queued work
        // resets the count, and the 30 ms sleeps give other threads time to post. It never returns
        // while work keeps arriving.
        for (int quiet = 0; quiet < 3;) {
            if (looper.isIdle()) {
                quiet++;
                sleep(30);
            } else {
                quiet = 0;
                looper.idle();
            }
        }
    }

    /** Runs the main looper until the condition holds; fails after the given seconds. */
    public static void waitFor(BooleanSupplier condition, int seconds) {
        // Multiplied as a long, so a large second count cannot overflow int; 20 gives 20000 ms.
        final long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before the clock, so a condition already true returns at once
        // even with zero seconds.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in " + seconds + " s");
            }
            // Runs what is due on the main looper, then sleeps so other threads can post results.
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    /** The text a person sees in a view tree: labels, field contents and hints, one per line. */
    public static String screenText(View view) {
        final StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            final TextView text = (TextView) view;
            // Only an empty EditText shows its hint; other TextViews, buttons among them, always
            // give their text, so an empty field with hint "Password" contributes "Password".
            final CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText)
                    ? text.getText() : text.getHint();
            // Empty texts add nothing, so the output has no blank lines.
            if (shown != null && shown.length() > 0) {
                out.append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            // Depth first, children in index order, so lines follow the layout's order.
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
