package com.calviria.sociomall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.calviria.sociomall.data.DBHelper;
import com.calviria.sociomall.providers.ApplicationsProvider;
import com.calviria.sociomall.providers.AutoCompleteProvider;
import com.calviria.sociomall.providers.CategoriesProvider;
import com.calviria.sociomall.providers.CredentialsProvider;
import com.calviria.sociomall.providers.PublishersProvider;
import com.calviria.sociomall.providers.UpdatesProvider;
import com.calviria.sociomall.ui.activity.LoginActivity;
import com.calviria.sociomall.ui.activity.SocioMallHome;
import com.calviria.sociomall.ui.activity.SocioMallProfileSettings;
import com.calviria.sociomall.ui.activity.SocioMallRegisterActivity;
import com.calviria.sociomall.ui.widget.dialog.WelcomeDialog;
import com.calviria.sociomall.utils.login.AuthenticationController;
import com.calviria.sociomall.utils.parsers.DataFetcher;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** The account: sign-in, registration, profile, settings, log-out; the content providers; the session guard. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private StandInServer server;
    /** Path and form body of each request the server gets. */
    private final List<String> requests = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = Host.start();
        // As in a new process: DataFetcher keeps the preferences of the first context it sees.
        Field instance = DataFetcher.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so the target object given to set is null.
        instance.set(null, null);
        // The JDK server refuses a second context on the same path, so "/" must be removed before
        // it is replaced.
        http().removeContext("/");
        http().createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            requests.add(ex.getRequestURI().getPath() + "?" + new String(body, StandardCharsets.UTF_8));
            ex.setStreams(new ByteArrayInputStream(body), null);
            server.handle(ex);
        });
    }

    @After
    public void tearDown() throws Exception {
        http().removeContext("/");
        http().createContext("/", server);
    }

    @Test
    public void signInStoresCredentialsRecordsStoreAppsAndOpensHome() throws Exception {
        // Host.signIn answers the intent the login screen starts, or null when it starts none, as
        // the error cases check.
        Intent next = Host.signIn("alice@example.com", "alice123");
        assertEquals(SocioMallHome.class.getName(), next.getComponent().getClassName());
        assertEquals("alice123", credentials().password);
        Cursor installed = resolver.query(ApplicationsProvider.CONTENT_URI,
                new String[] {"_id"}, "package = ?", new String[] {app.getPackageName()}, null);
        // Sign-in must leave a row for this app's own package with the id the test expects.
        assertTrue(installed.moveToFirst() && installed.getInt(0) == 108);

        // The next start signs in with the stored credentials, without typing.
        Activity login = Host.launch(new Intent(app, LoginActivity.class));
        // With credentials stored, the login screen finishes itself and starts Home straight away.
        assertTrue(login.isFinishing() && started(login).equals(SocioMallHome.class.getName()));
    }

    @Test
    public void signInErrorsAreToasts() throws Exception {
        // Each row: email, password, expected toast. The cases are an empty email, an address
        // without @, and a wrong password.
        Object[][] cases = {{"", "alice123", R.string.please_fill_in_with_information_the_required_fields},
                {"alice.example.com", "alice123", R.string.invalid_email_address},
                {"alice@example.com", "wrong-password", R.string.login_incorrect}};
        for (Object[] c : cases) {
            assertNull(Host.signIn((String) c[0], (String) c[1]));
            // Only the latest toast is read, so each case is checked right after its own sign-in.
            assertEquals(app.getString((Integer) c[2]), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void registerAcceptsTermsCreatesUserAndSignsIn() throws Exception {
        // The SIM country decides the country preselected on the form; the state spinner's default
        // follows it.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("us");
        Activity register = openRegister();
        assertEquals("United States", selected(register, R.id.country_spinner));
        assertEquals("California", selected(register, R.id.state_spinner));
        // Register stays disabled until the terms are accepted.
        assertFalse(register.findViewById(R.id.register_button).isEnabled());
        legal(register, R.id.termsAndConditions, R.id.acceptTerms);
        assertTrue(((CheckBox) register.findViewById(R.id.acceptCheck)).isChecked()
                && register.findViewById(R.id.register_button).isEnabled());

        String email = "carla" + System.nanoTime() + "@example.com";
        fill(register, email, "secret1", "secret1", 1990);
        // The picker month 4 is zero-based May, shown as 05 in month-day-year order.
        assertEquals("05-15-1990", ((TextView) register.findViewById(R.id.birth_date_result)).getText().toString());
        register.findViewById(R.id.register_button).performClick();
        Host.idle();
        assertTrue(register.isFinishing());
        assertEquals(SocioMallHome.class.getName(), started(register));
        // The form sends country and state codes rather than the names shown in the spinners.
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("/rest/register?") && r.contains("country=US&state=CA")));
        assertEquals(email, credentials().username);

        // The server knows the new user: the next start signs in as that user.
        assertEquals(SocioMallHome.class.getName(), Host.signIn(email, "secret1").getComponent().getClassName());
    }

    @Test
    public void longTopLevelDomainRegistersAndSignsIn() throws Exception {
        Activity register = openRegister();
        ((CheckBox) register.findViewById(R.id.acceptCheck)).setChecked(true);
        // A six-letter top-level domain must pass the address check.
        String email = "ivy" + System.nanoTime() + "@example.museum";
        fill(register, email, "secret1", "secret1", 1990);
        register.findViewById(R.id.register_button).performClick();
        Host.idle();
        assertEquals(SocioMallHome.class.getName(), started(register));
        // The stored credentials are removed so the sign-in that follows starts with no stored
        // account.
        resolver.delete(CredentialsProvider.CONTENT_URI, null, null);
        assertEquals(SocioMallHome.class.getName(), Host.signIn(email, "secret1").getComponent().getClassName());
    }

    @Test
    public void registerChecksShowMessages() throws Exception {
        Activity register = openRegister();
        CheckBox accept = (CheckBox) register.findViewById(R.id.acceptCheck);
        accept.setChecked(true);
        // Denying from the privacy screen unchecks the box and disables Register again, even after
        // it was checked.
        legal(register, R.id.privacyPolicy, R.id.denyTerms);
        assertFalse(accept.isChecked() || register.findViewById(R.id.register_button).isEnabled());
        accept.setChecked(true);
        // Each row: email, password, confirmation, birth year (0 leaves the date unset), expected
        // toast. Only the last row, an existing address, reaches the server.
        Object[][] cases = {{"x@example.com", "secret1", "secret1", 0, R.string.please_fill_in_with_information_the_required_fields},
                {"x@example", "secret1", "secret1", 1990, R.string.invalid_email_address},
                {"x@example.com", "short", "short", 1990, R.string.the_password_should_be_at_least_6_characters},
                {"x@example.com", "secret1", "secret2", 1990, R.string.the_passwords_are_not_matching},
                {"x@example.com", "secret1", "secret1", 2020, R.string.user_must_be_older},
                {"alice@example.com", "secret1", "secret1", 1990, R.string.the_email_address_already_exists}};
        for (Object[] c : cases) {
            fill(register, (String) c[0], (String) c[1], (String) c[2], (Integer) c[3]);
            register.findViewById(R.id.register_button).performClick();
            Host.idle();
            assertEquals(app.getString((Integer) c[4]), ShadowToast.getTextOfLatestToast());
        }
        // The duplicate check was made by the server, and the @ of the address was form-encoded as
        // %40.
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("/rest/register?") && r.contains("alice%40")));
        assertFalse(register.isFinishing());
        // None of the failed registrations stored credentials.
        assertNull(credentials());
    }

    @Test
    public void registerWithoutCountriesShowsConnectivityError() throws Exception {
        http().createContext("/rest/countries", ex -> {
            // A 500 reply with length -1 sends no body.
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        try {
            Activity register = openRegister();
            // The error appears as the form opens. reset clears it, so the later assertion sees
            // only a toast from the Register click.
            assertEquals(app.getString(R.string.connectivity_error), ShadowToast.getTextOfLatestToast());
            ShadowToast.reset();
            ((CheckBox) register.findViewById(R.id.acceptCheck)).setChecked(true);
            fill(register, "hana" + System.nanoTime() + "@example.com", "secret1", "secret1", 1990);
            register.findViewById(R.id.register_button).performClick();
            Host.idle();
            assertEquals(app.getString(R.string.connectivity_error), ShadowToast.getTextOfLatestToast());
        } finally {
            http().removeContext("/rest/countries");
        }
    }

    @Test
    public void profileWithoutCountriesStillSaves() throws Exception {
        Host.signIn("alice@example.com", "alice123");
        http().createContext("/rest/countries", ex -> {
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        try {
            Activity profile = Host.launch(new Intent(app, SocioMallProfileSettings.class));
            profile.findViewById(R.id.save_button).performClick();
            Host.idle();
            // Saving must succeed even though the country list could not be loaded.
            assertEquals(app.getString(R.string.successfully_changed_profile), ShadowToast.getTextOfLatestToast());
        } finally {
            http().removeContext("/rest/countries");
        }
    }

    @Test
    public void logOutDeletesCredentialsAndClosesScreens() throws Exception {
        ActivityController<SocioMallHome> home = home(Host.signIn("alice@example.com", "alice123"));
        shadowOf(home.get()).clickMenuItem(R.id.logout_menu);
        assertNull(credentials());
        // The started screen is the login screen, and it stays open because no credentials remain.
        Activity login = Host.launch(shadowOf(home.get()).getNextStartedActivity());
        assertEquals(LoginActivity.class, login.getClass());
        assertFalse(login.isFinishing());
        // Home finishes only once it is resumed after log-out.
        home.pause().resume();
        assertTrue(home.get().isFinishing());
    }

    @Test
    public void settingsDeviceFilterIsSentAsDtAndProfileOpens() throws Exception {
        ActivityController<SocioMallHome> home = home(Host.signIn("alice@example.com", "alice123"));
        shadowOf(home.get()).clickMenuItem(R.id.settings_menu);
        PreferenceActivity settings = (PreferenceActivity) Host.launch(shadowOf(home.get()).getNextStartedActivity());
        click(settings, 0);
        // Choosing list item 1 of the device filter dialog is what the dt=2 check below expects.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Host.idle();

        // Back on Home, the screen reloads with the tablet filter.
        requests.clear();
        home.pause().resume();
        Host.idle();
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("/rest/bundles/") && r.contains("&dt=2")));
        click(settings, 1);
        assertEquals(SocioMallProfileSettings.class.getName(), started(settings));
    }

    @Test
    public void profileFillsFormAndSavesOnlyChanges() throws Exception {
        String email = "dora" + System.nanoTime() + "@example.com";
        // The user is registered directly through DataFetcher, so the form is bypassed and the
        // state is NY.
        assertTrue(DataFetcher.getInstance().registerUser(app, "dora", "secret1", "Dora", "Lee", email, "15-05-1990", "US", "NY"));
        Host.signIn(email, "secret1");
        Intent intent = new Intent(app, SocioMallProfileSettings.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        Activity profile = Host.launch(intent);
        assertEquals("United States", selected(profile, R.id.country_spinner));
        ((Spinner) profile.findViewById(R.id.timezone_spinner)).setSelection(1);
        Host.idle();
        type(profile, R.id.city_edittext, "Boston");
        type(profile, R.id.password_edittext, "secret2");
        type(profile, R.id.confirm_password_edittext, "secret2");
        profile.findViewById(R.id.save_button).performClick();
        Host.idle();
        assertEquals(app.getString(R.string.successfully_changed_profile), ShadowToast.getTextOfLatestToast());
        assertTrue(profile.isFinishing());
        String update = requests.stream().filter(r -> r.startsWith("/rest/profile/update?")).findFirst().get();
        // Changed fields carry values. The unchanged country is sent as a bare key with no value,
        // which is what "&country&" matches.
        assertTrue(update, update.contains("&password=secret2&timezone=1&") && update.contains("&country&")
                && update.contains("&city=Boston&"));
        // After a successful save, the stored password is the new one.
        assertEquals("secret2", credentials().password);

        // Opened again with the new password: the server's profile fills the form.
        profile = Host.launch(intent);
        assertEquals("(GMT+01:00) Madrid", selected(profile, R.id.timezone_spinner));
    }

    /** A server error on saving is an error, and the new password is not stored. */
    @Test
    public void serverErrorOnSaveIsNotSuccess() throws Exception {
        Host.signIn("alice@example.com", "alice123");
        Activity profile = Host.launch(new Intent(app, SocioMallProfileSettings.class));
        type(profile, R.id.password_edittext, "secret2");
        type(profile, R.id.confirm_password_edittext, "secret2");
        String[] paths = {"/rest/profile/update", "/rest/register"};
        // Both the profile update and registration answer 500 for the whole block.
        for (String path : paths) {
            http().createContext(path, ex -> {
                ex.sendResponseHeaders(500, -1);
                ex.close();
            });
        }
        try {
            profile.findViewById(R.id.save_button).performClick();
            Host.idle();
            assertEquals(app.getString(R.string.profile_error), ShadowToast.getTextOfLatestToast());
            // The failed save left the old password stored.
            assertEquals("alice123", credentials().password);
            // registerUser reports false when the server answers 500.
            assertFalse(DataFetcher.getInstance().registerUser(app, "hal", "secret1", "Hal", "Ray", "hal@example.com", "01-02-1980", "GB", ""));
        } finally {
            for (String path : paths) {
                http().removeContext(path);
            }
        }
    }

    /** Refused registrations hand their connections back, more of them than the pool holds for a server. */
    @Test
    public void refusedRegistrationsLeaveThePoolUsable() throws Exception {
        // Every call is refused because the address already exists. The last call can only get a
        // connection if the refused ones were handed back.
        for (int i = 0; i < 10; i++) {
            assertFalse(DataFetcher.getInstance().registerUser(app, "alice", "secret1", "Alice", "Martin", "alice@example.com", "15-05-1990", "ES", ""));
        }
        String email = "ivy" + System.nanoTime() + "@example.com";
        assertTrue(DataFetcher.getInstance().registerUser(app, "ivy", "secret1", "Ivy", "Lee", email, "01-02-1980", "GB", ""));
    }

    @Test
    public void firstRunPostsStatisticsOnceAndWelcomesStoreUser() throws Exception {
        ActivityController<SocioMallHome> home = home(Host.signIn("bob@example.com", "bob12345"));
        // Pausing and resuming starts Home a second time; statistics must still be posted only
        // once.
        home.pause().resume();
        Host.idle();
        // The username is form-encoded in the statistics query, and exactly one such request may
        // exist.
        assertEquals(1, requests.stream().filter(r -> r.startsWith("/rest/statistics?username=bob%40example.com&")).count());
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome instanceof WelcomeDialog && welcome.isShowing());
        // Host.screenText collects the text shown in the dialog's views.
        assertTrue(Host.screenText(welcome.getWindow().getDecorView()).contains("Welcome"));
        // The welcome dialog's positive button opens profile settings.
        welcome.findViewById(R.id.positive_button).performClick();
        assertEquals(SocioMallProfileSettings.class.getName(), started(home.get()));
    }

    @Test
    public void forbiddenLogsOutToLoginScreen() throws Exception {
        String email = "finn" + System.nanoTime() + "@example.com";
        DataFetcher.getInstance().registerUser(app, "finn", "secret1", "Finn", "Ray", email, "01-02-1980", "GB", "");
        Intent next = Host.signIn(email, "secret1");
        // The password changes elsewhere: the stored one now gets 403.
        DataFetcher.getInstance().changeProfileSettings(app, "secret9", null, null, null, null, null, null, null, null, null, null, null);
        Activity home = Host.launch(next);
        // Home reacts to the 403 by finishing, showing the credentials error, deleting the
        // credentials and starting Login.
        assertTrue(home.isFinishing());
        assertEquals(app.getString(R.string.error_getting_credentials), ShadowToast.getTextOfLatestToast());
        assertNull(credentials());
        assertEquals(LoginActivity.class.getName(), started(home));
    }

    @Test
    public void screenPausedAndResumedStillLogsOutOnForbidden() throws Exception {
        String email = "gail" + System.nanoTime() + "@example.com";
        DataFetcher.getInstance().registerUser(app, "gail", "secret1", "Gail", "Ray", email, "01-02-1980", "GB", "");
        ActivityController<SocioMallHome> home = home(Host.signIn(email, "secret1"));
        // The pause and resume happen before the forbidden answer, so the guard must still act
        // after Home has been resumed.
        home.pause().resume();
        DataFetcher.getInstance().changeProfileSettings(app, "secret9", null, null, null, null, null, null, null, null, null, null, null);
        // Any call made with the stale password, here a vote, must trigger the log-out.
        DataFetcher.getInstance().voteForBook(app, 1, 3);
        Host.idle();
        assertTrue(home.get().isFinishing());
        assertNull(credentials());
    }

    @Test
    public void serverNotAnsweringShowsTimeout() throws Exception {
        Intent next = Host.signIn("alice@example.com", "alice123");
        // With the server stopped, the next Home launch gets no answer.
        server.stop();
        try {
            assertTrue(Host.launch(next).isFinishing());
            // showedToast searches every toast shown, not only the latest one.
            assertTrue(ShadowToast.showedToast(app.getString(R.string.error_server_timeout)));
        } finally {
            Host.start();
        }
    }

    /** The six providers of the manifest read and write the app's database. */
    @Test
    public void providersInsertQueryUpdateDelete() {
        // Each row: content URI, key column, key value, data column, data value.
        Object[][] rows = {{ApplicationsProvider.CONTENT_URI, "_id", "9001", "package", "com.example.one"},
                {CredentialsProvider.CONTENT_URI, "email", "eve@example.com", "password", "blob"},
                {AutoCompleteProvider.CONTENT_URI, "_id", "9002", "name", "Zebra Notes"},
                {UpdatesProvider.CONTENT_URI, "dbtable", "bundles", "url", "http://a/1"},
                {CategoriesProvider.CONTENT_URI, "_id", "9003", "name", "Arcade"},
                {PublishersProvider.CONTENT_URI, "_id", "9004", "name", "Acme"}};
        for (Object[] row : rows) {
            Uri uri = (Uri) row[0];
            String column = (String) row[3];
            String[] key = {(String) row[2]};
            // Rows are selected by key so the same where clause serves query, update and delete.
            String where = row[1] + " = ?";
            ContentValues values = new ContentValues();
            values.put((String) row[1], key[0]);
            values.put(column, (String) row[4]);
            resolver.insert(uri, values);
            assertEquals(row[4], read(uri, where, key, column));
            values.clear();
            values.put(column, "changed");
            // Update and delete must each report exactly one row.
            assertEquals(1, resolver.update(uri, values, where, key));
            assertEquals("changed", read(uri, where, key, column));
            assertEquals(1, resolver.delete(uri, where, key));
            // After the delete, the key finds no row and read answers null.
            assertNull(read(uri, where, key, column));
        }

        // A row by its id URI; inserting an existing id updates that row.
        ContentValues values = new ContentValues();
        values.put("_id", 9005L);
        values.put("package", "com.example.two");
        resolver.insert(ApplicationsProvider.CONTENT_URI, values);
        values.put("package", "com.example.three");
        // The second insert with the same _id replaces the package instead of adding a row.
        resolver.insert(ApplicationsProvider.CONTENT_URI, values);
        // A row can also be addressed by appending its id to the content URI, with no where
        // clause.
        Uri row = ContentUris.withAppendedId(ApplicationsProvider.CONTENT_URI, 9005);
        assertEquals("com.example.three", read(row, null, null, "package"));
        assertEquals(1, resolver.delete(row, null, null));
    }

    /** An insert that fails answers no URI. */
    @Test
    public void failedInsertReturnsNoUri() {
        ContentValues values = new ContentValues();
        values.put("dbtable", "books");
        assertNotNull(resolver.insert(UpdatesProvider.CONTENT_URI, values));
        // UpdatesProvider rows are keyed by dbtable, so a second insert for the same table fails
        // and gives null.
        assertNull(resolver.insert(UpdatesProvider.CONTENT_URI, values));
        values.clear();
        values.put("email", "eve@example.com");
        assertNotNull(resolver.insert(CredentialsProvider.CONTENT_URI, values));
        // Credentials are keyed by email, so a repeated address also fails.
        assertNull(resolver.insert(CredentialsProvider.CONTENT_URI, values));
    }

    /** Opened after an upgrade, the database holds the seeded autocomplete names once. */
    @Test
    public void upgradeKeepsAutocompleteNamesOnce() {
        SQLiteDatabase db = new DBHelper(app).getWritableDatabase();
        long seeded = DatabaseUtils.queryNumEntries(db, DBHelper.AUTOCOMPLETE_TABLE);
        // The stored version is set back so the next open treats the database as one to upgrade;
        // the seeded count must not change.
        db.setVersion(16);
        db.close();
        db = new DBHelper(app).getWritableDatabase();
        assertEquals(seeded, DatabaseUtils.queryNumEntries(db, DBHelper.AUTOCOMPLETE_TABLE));
    }

    private AuthenticationController.UserCredentials credentials() throws Exception {
        // Answers null when no account is stored, which the log-out and failure tests assert.
        return AuthenticationController.getUserCredentials(app);
    }

    private static ActivityController<SocioMallHome> home(Intent intent) {
        // setup takes Home through create, start and resume; idle then lets its loading finish.
        ActivityController<SocioMallHome> home = Robolectric.buildActivity(SocioMallHome.class, intent).setup();
        Host.idle();
        return home;
    }

    private Activity openRegister() throws Exception {
        Activity login = Host.launch(new Intent(app, LoginActivity.class));
        login.findViewById(R.id.register_link).performClick();
        // Register is reached only through the login screen's link, as a user would reach it.
        Activity register = Host.launch(shadowOf(login).getNextStartedActivity());
        assertEquals(SocioMallRegisterActivity.class, register.getClass());
        return register;
    }

    /** Opens terms or privacy from the register form and answers with the button. */
    private static void legal(Activity register, int link, int button) throws Exception {
        register.findViewById(link).performClick();
        // The legal screen is started for a result. Robolectric does not route that result back by
        // itself, so receiveResult below hands it to the register screen.
        Intent intent = shadowOf(register).getNextStartedActivityForResult().intent;
        Activity legal = Host.launch(intent);
        legal.findViewById(button).performClick();
        shadowOf(register).receiveResult(intent, shadowOf(legal).getResultCode(), shadowOf(legal).getResultIntent());
    }

    /** Types the register form; year 0 leaves the birth date unset. */
    private static void fill(Activity screen, String email, String password, String confirm, int year) {
        // First, last and user names all get the same value; only email, passwords and date vary
        // between cases.
        for (int id : new int[] {R.id.firstname_edittext, R.id.lastname_edittext, R.id.username_edittext}) {
            type(screen, id, "Carla");
        }
        type(screen, R.id.email_edittext, email);
        type(screen, R.id.password_edittext, password);
        type(screen, R.id.confirm_password_edittext, confirm);
        if (year > 0) {
            screen.findViewById(R.id.birth_date_result).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // The month is zero-based, so 4 is May. Every filled form has the 15th of May of the
            // given year.
            picker.updateDate(year, 4, 15);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Host.idle();
        }
    }

    /** Taps a preference of the settings screen: 0 device filter, 1 profile. */
    private static void click(PreferenceActivity settings, int index) {
        // The preference list is clicked with null views; only the position matters to the screen.
        settings.getPreferenceScreen().onItemClick(null, null, index, 0);
        Host.idle();
    }

    private static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private static String selected(Activity screen, int id) {
        // The form's spinners hold plain strings, so the selected item is read directly.
        return (String) ((Spinner) screen.findViewById(id)).getSelectedItem();
    }

    private static String started(Activity screen) {
        // getNextStartedActivity removes the intent from the queue, so each started activity can
        // be read only once.
        return shadowOf(screen).getNextStartedActivity().getComponent().getClassName();
    }

    private String read(Uri uri, String where, String[] args, String column) {
        try (Cursor cursor = resolver.query(uri, null, where, args, null)) {
            // The cursor is closed automatically; a missing row gives null.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(column)) : null;
        }
    }

    private HttpServer http() throws Exception {
        Field field = StandInServer.class.getDeclaredField("http");
        field.setAccessible(true);
        return (HttpServer) field.get(server);
    }
}
