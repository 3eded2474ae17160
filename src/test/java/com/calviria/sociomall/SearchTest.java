/*
 * Every test starts signed in: the @Before method starts the server and keeps the Home intent. A
 * search screen is the current tab of SearchTabActivity, started through Host.searchTab, and
 * results are checked on the text a person would see. The tests cover the two ways into search
 * from Home, suggestions, repeated and empty queries, stopping at the last page, market and web
 * links, the fallback for an unknown package, and the screen closing when connectivity is lost.
 */
package com.calviria.sociomall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.calviria.sociomall.ui.activity.apps.AppDetailsActivity;
import com.calviria.sociomall.ui.activity.search.SearchTabActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Searching apps and store links. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Set before every test; it is null if that sign-in failed.
     */
    private Intent home;

    @Before
    public void signIn() throws Exception {
        Host.start();
        home = Host.signIn("alice@example.com", "alice123");
    }

    @Test
    public void homeSearchSuggestsSeededNamesAndShowsServerResults() throws Exception {
        final Activity homeScreen = Host.launch(home);
        // The search key calls onSearchRequested; it and the search button must start the same
        // screen with the same extras.
        homeScreen.onSearchRequested();
        final Intent byKey = shadowOf(homeScreen).getNextStartedActivity();
        homeScreen.findViewById(R.id.searchBtn).performClick();
        final Intent byButton = shadowOf(homeScreen).getNextStartedActivity();
        assertEquals(SearchTabActivity.class.getName(), byKey.getComponent().getClassName());
        // Extras are compared by their string forms.
        assertEquals(byKey.getExtras().toString(), byButton.getExtras().toString());

        final Activity search = Host.searchTab((TabActivity) Host.launch(byButton));
        final AutoCompleteTextView field = (AutoCompleteTextView) search.findViewById(R.id.searchField);
        field.setText("s");
        // Lets the suggestion query for "s" run before the adapter is read.
        Host.idle();
        final CursorAdapter suggestions = (CursorAdapter) field.getAdapter();
        final List<String> names = new ArrayList<String>();
        for (int i = 0; i < suggestions.getCount(); i++) {
            // Column 1 of each suggestion row holds the app name; the expected list is in
            // alphabetical order.
            names.add(((Cursor) suggestions.getItem(i)).getString(1));
        }
        assertEquals(Arrays.asList("Snake", "SocioMall", "Space Blaster", "Sudoku"), names);

        // Clicks the first suggestion, Snake, which runs a search for it.
        suggestions.getView(0, null, (ListView) search.findViewById(R.id.results_list)).performClick();
        Host.idle();
        final String screen = Host.screenText(search.getWindow().getDecorView());
        // The whole screen text is the failure message, so a mismatch shows what was there.
        assertTrue(screen, screen.contains("1 results for 'Snake'\nSnake\nby Acme Games"));
    }

    @Test
    public void noMatchEmptyTextAndLastPage() throws Exception {
        final Activity search = Host.searchTab((TabActivity) Host.launch(
                new Intent(RuntimeEnvironment.getApplication(), SearchTabActivity.class)));
        final AutoCompleteTextView field = (AutoCompleteTextView) search.findViewById(R.id.searchField);
        field.setText("zzz");
        // Only ACTION_DOWN is sent; no key-up follows.
        enter(field);
        final String noMatch = "Your search 'zzz' did not match any application.";
        assertTrue(Host.screenText(search.getWindow().getDecorView()).contains(noMatch));

        // Empty text searches the last query again and puts it back into the field.
        field.setText("");
        enter(field);
        assertEquals("zzz", field.getText().toString());
        assertTrue(Host.screenText(search.getWindow().getDecorView()).contains(noMatch));

        // 7 of 7 matches loaded: scrolling to the last row asks for no next page.
        field.setText("s");
        enter(field);
        final ListView list = (ListView) search.findViewById(R.id.results_list);
        // Shown dialogs are counted before scrolling; an unchanged count afterwards is taken to
        // mean no further request.
        final int requests = ShadowDialog.getShownDialogs().size();
        list.setSelection(6);
        Host.idle();
        // Position 6 is the seventh and last row, so the list really scrolled to the end.
        assertEquals(6, list.getLastVisiblePosition());
        assertEquals(requests, ShadowDialog.getShownDialogs().size());
        assertEquals(7, list.getAdapter().getCount());
    }

    @Test
    public void marketLinksOpenDetailsAndSearch() throws Exception {
        final Activity details = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.snake")));
        assertTrue(Host.screenText(details.getWindow().getDecorView()).contains("SNAKE\n"));
        // Explicit component with a web URL: the activity is started directly, without resolving,
        // and must read the package from that path.
        final Activity byDirectory = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.appbrain.com/app/com.example.snake"),
                RuntimeEnvironment.getApplication(), AppDetailsActivity.class));
        assertTrue(Host.screenText(byDirectory.getWindow().getDecorView()).contains("SNAKE\n"));

        final Activity search = Host.searchTab((TabActivity) Host.launch(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.example.snake"))));
        final String screen = Host.screenText(search.getWindow().getDecorView());
        assertTrue(screen, screen.contains("1 results for 'com.example.snake'\nSnake\n"));
    }

    @Test
    public void unknownPackageLinkFallsBackToSearch() throws Exception {
        final Activity details = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.gone")));
        // An unknown package makes details finish and start a search for its name instead.
        assertTrue(details.isFinishing());
        final Activity search = Host.searchTab((TabActivity) Host.launch(shadowOf(details).getNextStartedActivity()));
        assertTrue(Host.screenText(search.getWindow().getDecorView())
                .contains("Your search 'com.example.gone' did not match any application."));
    }

    @Test
    public void connectivityLossAfterReturningClosesSearch() throws Exception {
        final ActivityController<SearchTabActivity> search = Robolectric.buildActivity(SearchTabActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchTabActivity.class)).setup();
        // A full stop and restart, so the receiver must be working again after the screen returns.
        search.pause().stop().restart().start().resume();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Host.idle();
        assertTrue(search.get().isFinishing());
        // The screen tells the user why it closed.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet_access_message),
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * Presses Enter in the field, then drains the looper so the search completes.
     */
    private static void enter(AutoCompleteTextView field) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Host.idle();
    }
}
