package com.calviria.sociomall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calviria.sociomall.domain.Application;
import com.calviria.sociomall.domain.Bundle;
import com.calviria.sociomall.services.ApplicationDownloadService;
import com.calviria.sociomall.ui.activity.SocioMallHome;
import com.calviria.sociomall.ui.activity.apps.AppDetailsActivity;
import com.calviria.sociomall.ui.activity.apps.AppPermissionsActivity;
import com.calviria.sociomall.ui.activity.apps.ApplicationsByCategory;
import com.calviria.sociomall.ui.activity.apps.BundleDetailsActivity;
import com.calviria.sociomall.ui.activity.apps.EditorPicksActivity;
import com.calviria.sociomall.ui.activity.apps.MyAppsActivity;
import com.calviria.sociomall.ui.activity.apps.Recommended;
import com.calviria.sociomall.ui.activity.apps.SocioMallAppsMainActivity;
import com.calviria.sociomall.ui.activity.apps.SocioMallEditorPicks;
import com.calviria.sociomall.ui.activity.apps.SocioMallHotApps;
import com.calviria.sociomall.ui.activity.apps.SubcategoriesActivity;
import com.calviria.sociomall.ui.activity.search.SearchActivity;
import com.calviria.sociomall.ui.activity.search.SearchTabActivity;
import com.calviria.sociomall.ui.widget.dialog.PictureDialog;
import com.calviria.sociomall.ui.widget.dialog.PostACommentDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

/** Browsing the server's apps, an app's details, rating and comments. */
@RunWith(RobolectricTestRunner.class)
public class BrowseAppsTest {

    /**
     * The editor picks bundle in the order the galleries' adapters hold it. Snake is also in HOT,
     * which matters when the grids are merged below.
     */
    private static final List<String> EDITOR = Arrays.asList("Snake", "Sudoku", "Space Blaster", "Notes");
    /**
     * The hot apps bundle in adapter order. Position 1 is Chess Master and position 2 is
     * Flashlight, the positions several tests click.
     */
    private static final List<String> HOT = Arrays.asList("Word Grid", "Chess Master", "Flashlight", "Snake");

    /** Home: galleries of the two bundles and the featured books; selection, taps, buttons. */
    @Test
    public void homeShowsBundlesAndFeaturedBooks() throws Exception {
        // The name and button read Sudoku FREE, the second EDITOR entry, without any selection
        // having been made in the editor picks gallery.
        final Activity home = signIn();
        assertEquals(EDITOR, names(gallery(home, R.id.apps_gallery_widget)));
        assertEquals(HOT, names(gallery(home, R.id.hot_apps_gallery_widget)));
        assertEquals(3, gallery(home, R.id.books_gallery_widget).getCount());
        assertEquals("Sudoku FREE", text(home, R.id.txtNameApp) + " " + text(home, R.id.btnDownloadOrBuyApp));

        // Host.idle lets the selection listener refill the promoted-app name and buy button, which
        // now shows Word Grid's price.
        gallery(home, R.id.hot_apps_gallery_widget).setSelection(0);
        Host.idle();
        assertEquals("Word Grid", text(home, R.id.txtNameHotApp));
        assertTrue(text(home, R.id.btnDownloadOrBuyPromotedApp).contains("1.99"));

        // Apps opens the Apps main screen. The e-books button and the search button both open
        // SearchTabActivity and differ only in the tabRequiered extra, BOOKS or APPLICATIONS.
        home.findViewById(R.id.apps).performClick();
        Host.next(home, SocioMallAppsMainActivity.class);
        home.findViewById(R.id.ebooks).performClick();
        assertEquals(SearchActivity.SearchType.BOOKS, Host.next(home, SearchTabActivity.class).getExtras().get("tabRequiered"));
        home.findViewById(R.id.searchBtn).performClick();
        assertEquals(SearchActivity.SearchType.APPLICATIONS, Host.next(home, SearchTabActivity.class).getExtras().get("tabRequiered"));
    }

    /** Apps main: both sections, gallery to grid and back through the popup, taps, buy buttons. */
    @Test
    public void appsMainSwitchesSectionToGrid() throws Exception {
        final Activity home = signIn();
        // The same Apps main screen reached through the options menu rather than the home button.
        shadowOf(home).clickMenuItem(R.id.apps_menu);
        final Activity main = Host.launch(Host.next(home, SocioMallAppsMainActivity.class));
        assertEquals("Chess Master FREE", text(main, R.id.txtNameHotApp) + " " + text(main, R.id.btnDownloadOrBuyHotApp));
        // The buy button under the editor picks gallery leads to the permissions screen for app
        // 103. A tap on the hot gallery's selected item opens details for app 105.
        main.findViewById(R.id.btnDownloadOrBuyApp).performClick();
        assertEquals(103, app(Host.next(main, AppPermissionsActivity.class)));
        click(gallery(main, R.id.hot_apps_gallery_apps_widget));
        assertEquals(105, app(Host.next(main, AppDetailsActivity.class)));

        // Switching the hot section to thumbnails must hide the gallery and show the grid holding
        // the same HOT adapter contents.
        switchTo(main, R.id.switch_layout_hot_apps_image_button, R.string.thumbnails);
        final AdapterView<?> grid = grid(main, R.id.hot_apps_sliding_grid);
        assertTrue(grid.isShown() && !main.findViewById(R.id.hot_apps_gallery_apps_widget).isShown());
        assertEquals(HOT, names(grid));
        // Grid position 2 is Flashlight in HOT, and it opens details for app 107.
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        assertEquals(107, app(Host.next(main, AppDetailsActivity.class)));

        // Choosing slider swaps back. The grid reference taken earlier must now report not shown.
        switchTo(main, R.id.switch_layout_hot_apps_image_button, R.string.slider);
        assertTrue(main.findViewById(R.id.hot_apps_gallery_apps_widget).isShown() && !grid.isShown());
    }

    /** The editor picks screen's grid leaves Apps main's hot apps grid showing and opening hot apps. */
    @Test
    public void appsMainGridKeepsItsAppsBesideAnotherGrid() throws Exception {
        // Opening the editor picks screen creates a second grid. Apps main's hot grid must keep
        // its own cells and item clicks afterwards.
        final Activity main = appsMain();
        main.findViewById(R.id.editors_choice_image_view).performClick();
        Host.launch(Host.next(main, SocioMallEditorPicks.class));
        switchTo(main, R.id.switch_layout_hot_apps_image_button, R.string.thumbnails);
        final AdapterView<?> grid = grid(main, R.id.hot_apps_sliding_grid);
        // Only the laid-out cells are compared, so the expected list is cut to the grid's child
        // count.
        assertEquals(HOT.subList(0, grid.getChildCount()), shown(grid));
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        assertEquals(107, app(Host.next(main, AppDetailsActivity.class)));
    }

    /** Apps added one after another to either grid of Apps main are all there, in name order. */
    @Test
    public void gridsKeepEveryAddedApp() throws Exception {
        final Activity main = appsMain();
        final AdapterView<?> hot = grid(main, R.id.hot_apps_sliding_grid);
        final AdapterView<?> picks = grid(main, R.id.editor_picks_sliding_grid);
        // Sudoku and Notes are read before anything is added, because the adapters keep name order
        // and an insert would shift positions 1 and 3.
        final Object sudoku = picks.getAdapter().getItem(1), notes = picks.getAdapter().getItem(3);
        // Word Grid and Chess Master (hot positions 0 and 1) go into picks, and Sudoku and Notes
        // go into hot.
        add(picks, hot.getAdapter().getItem(0), hot.getAdapter().getItem(1));
        add(hot, sudoku, notes);
        // Both lists come out sorted by name with six entries. Snake appears once in hot because
        // only Sudoku and Notes were added to it.
        assertEquals(Arrays.asList("Chess Master", "Flashlight", "Notes", "Snake", "Sudoku", "Word Grid"), names(hot));
        assertEquals(Arrays.asList("Chess Master", "Notes", "Snake", "Space Blaster", "Sudoku", "Word Grid"), names(picks));
        // The visible cells must match the head of the adapter's sorted list, so the views were
        // refreshed after the inserts.
        assertEquals(names(hot).subList(0, hot.getChildCount()), shown(hot));
    }

    /** Editor picks, from the media bar of Apps main, start on the grid; the popup switches to the gallery. */
    @Test
    public void editorPicksScreenShowsItsBundle() throws Exception {
        // Reached from the media bar, the editor picks screen opens on its grid rather than its
        // gallery.
        final Activity main = appsMain();
        main.findViewById(R.id.editors_choice_image_view).performClick();
        final Activity picks = Host.launch(Host.next(main, SocioMallEditorPicks.class));
        final AdapterView<?> grid = grid(picks, R.id.editor_picks_sliding_grid);
        assertTrue(grid.isShown());
        assertEquals(EDITOR, names(grid));
        // Position 3 is Notes, which opens details for app 106.
        grid.performItemClick(grid.getChildAt(3), 3, 0);
        assertEquals(106, app(Host.next(picks, AppDetailsActivity.class)));

        // After the switch to slider, the gallery's name and button show the same Sudoku FREE text
        // as on the home screen.
        switchTo(picks, R.id.switch_layout_editor_picks_image_button, R.string.slider);
        assertFalse(grid.isShown());
        assertEquals("Sudoku FREE", text(picks, R.id.txtNameApp) + " " + text(picks, R.id.btnDownloadOrBuyApp));
    }

    /** Hot apps, from the media bar of Apps main. */
    @Test
    public void hotAppsScreenShowsItsBundle() throws Exception {
        final Activity main = appsMain();
        main.findViewById(R.id.hot_apps_image_view).performClick();
        // The hot apps screen keeps its grid in a different container id from Apps main. After the
        // switch to slider it shows Chess Master, as Apps main does.
        final Activity hot = Host.launch(Host.next(main, SocioMallHotApps.class));
        assertEquals(HOT, names(grid(hot, R.id.hot_apps_sliding_grid_widget)));
        switchTo(hot, R.id.switch_layout_hot_apps_image_button, R.string.slider);
        assertEquals("Chess Master", text(hot, R.id.txtNameHotApp));
    }

    /** A section switched to the grid shows the grid again after a turn to landscape and back. */
    @Test
    public void gridChoiceSurvivesLandscape() throws Exception {
        final Activity home = signIn();
        home.findViewById(R.id.apps).performClick();
        // The screens are built through controllers instead of Host.launch so that
        // configurationChange can be applied to each one.
        final ActivityController<?> main = controller(Host.next(home, SocioMallAppsMainActivity.class));
        // Only Apps main's hot section is switched by hand. The picks and hot screens are expected
        // to start on their grids.
        switchTo(main.get(), R.id.switch_layout_hot_apps_image_button, R.string.thumbnails);
        main.get().findViewById(R.id.editors_choice_image_view).performClick();
        final ActivityController<?> picks = controller(Host.next(main.get(), SocioMallEditorPicks.class));
        main.get().findViewById(R.id.hot_apps_image_view).performClick();
        final ActivityController<?> hot = controller(Host.next(main.get(), SocioMallHotApps.class));

        // Each screen is turned to landscape and then back to portrait, and the main looper is
        // drained after each turn.
        for (String orientation : new String[] {"+land", "+port"}) {
            RuntimeEnvironment.setQualifiers(orientation);
            for (ActivityController<?> screen : Arrays.asList(main, picks, hot)) {
                screen.configurationChange();
            }
            Host.idle();
        }
        // get() is called again here because a configuration change can hand the controller a new
        // activity instance.
        assertTrue(grid(main.get(), R.id.hot_apps_sliding_grid).isShown());
        assertTrue(grid(picks.get(), R.id.editor_picks_sliding_grid).isShown());
        assertTrue(grid(hot.get(), R.id.hot_apps_sliding_grid_widget).isShown());
    }

    /** Combined picks: the requested section is shown; Back returns to the previous one. */
    @Test
    public void combinedPicksKeepBackHistory() throws Exception {
        signIn();
        // Built directly with the EDITOR_PICKS section after sign-in, so the editor picks layout
        // must be the visible one.
        final ActivityController<EditorPicksActivity> controller =
                Robolectric.buildActivity(EditorPicksActivity.class, picks(EditorPicksActivity.ActivityEnum.EDITOR_PICKS)).setup();
        Host.idle();
        final Activity picks = controller.get();
        assertSection(picks, R.id.editor_picks_layout, R.id.hot_apps_layout);

        // The new intent is delivered to the same instance, which must switch its visible section
        // to hot apps and fill that section's gallery.
        controller.newIntent(picks(EditorPicksActivity.ActivityEnum.HOT_APPS));
        Host.idle();
        assertSection(picks, R.id.hot_apps_layout, R.id.editor_picks_layout);
        assertEquals(HOT, names(gallery(picks, R.id.hot_apps_gallery_apps_widget)));

        // Back must be consumed (onKeyDown returns true) and must start an EditorPicksActivity
        // intent. Feeding that intent back through newIntent restores the editor picks section.
        assertTrue(picks.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        controller.newIntent(Host.next(picks, EditorPicksActivity.class));
        Host.idle();
        assertSection(picks, R.id.editor_picks_layout, R.id.hot_apps_layout);
    }

    /** Categories popup, subcategories, their apps; a lone subcategory lists its apps at once. */
    @Test
    public void categoriesLeadToSubcategoriesAndApps() throws Exception {
        final Activity main = appsMain();
        // The categories tab opens a popup list. choose clicks the Games row and Host.next takes
        // the subcategories screen it starts.
        main.findViewById(R.id.categories_image_view).performClick();
        choose("Games");
        final Activity games = Host.launch(Host.next(main, SubcategoriesActivity.class));
        assertEquals("GAMES", text(games, R.id.category_name));
        final ListView subcategories = (ListView) games.findViewById(R.id.application_list);
        // screenText joins each row's text with a trailing newline, so three rows give Arcade,
        // Puzzle and Board.
        assertEquals("Arcade\nPuzzle\nBoard\n", Host.screenText(subcategories));
        // Row 1 is Puzzle. Its screen shows the name upper-cased and lists two apps.
        subcategories.performItemClick(subcategories.getChildAt(1), 1, 1);
        final Activity puzzle = Host.launch(Host.next(games, ApplicationsByCategory.class));
        assertEquals("PUZZLE", text(puzzle, R.id.app_name_text_view));
        assertEquals(Arrays.asList("Sudoku", "Word Grid"), names((ListView) puzzle.findViewById(R.id.results_list)));

        main.findViewById(R.id.categories_image_view).performClick();
        // Tools skips the subcategory list and fills the same list view with its apps. Row 1
        // (Flashlight) opens app 107.
        choose("Tools");
        final Activity tools = Host.launch(Host.next(main, SubcategoriesActivity.class));
        final ListView apps = (ListView) tools.findViewById(R.id.application_list);
        assertEquals(Arrays.asList("Notes", "Flashlight", "SocioMall"), names(apps));
        apps.performItemClick(apps.getChildAt(1), 1, 1);
        assertEquals(107, app(Host.next(tools, AppDetailsActivity.class)));
    }

    /** The categories tab tapped before the categories have loaded opens an empty popup. */
    @Test
    public void categoriesTappedBeforeLoadingOpenEmptyPopup() throws Exception {
        final Activity home = signIn();
        final List<Runnable> tasks = new ArrayList<Runnable>();
        // The executor now only collects tasks, so the category fetch started by Apps main stays
        // pending while the tab is tapped.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        home.findViewById(R.id.apps).performClick();
        final Activity main = Host.launch(Host.next(home, SocioMallAppsMainActivity.class));
        main.findViewById(R.id.categories_image_view).performClick();
        // With nothing loaded, the popup's tracks container has no rows, and the tap must not
        // fail.
        assertEquals(0, ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tracks)).getChildCount());

        // The direct executor is restored before the queued tasks run, so any task they start runs
        // at once too. After that, a second tap offers Games.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        tasks.forEach(Runnable::run);
        Host.idle();
        main.findViewById(R.id.categories_image_view).performClick();
        choose("Games");
        Host.next(main, SubcategoriesActivity.class);
    }

    /** Recommendations leave out the installed store apps (Snake, the store itself). */
    @Test
    public void recommendedLeavesOutInstalledStoreApps() throws Exception {
        // Snake is marked installed on the device before the recommendations load, so the list is
        // expected to omit it.
        Host.install("com.example.snake", 0);
        final Activity main = appsMain();
        main.findViewById(R.id.recommended_apps_image_view).performClick();
        final Activity recommended = Host.launch(Host.next(main, Recommended.class));
        // Six of the seven apps remain, in server order: Snake and SocioMall are both absent.
        assertEquals(Arrays.asList("Space Blaster", "Sudoku", "Word Grid", "Chess Master", "Notes", "Flashlight"),
                names((ListView) recommended.findViewById(R.id.results_list)));
    }

    /** My Apps lists what the account owns on the server. */
    @Test
    public void myAppsListsOwnedApps() throws Exception {
        final Activity home = signIn();
        shadowOf(home).clickMenuItem(R.id.myapps_menu);
        final Activity mine = Host.launch(Host.next(home, MyAppsActivity.class));
        // Each owned app shows four lines: name, publisher, category and price.
        assertEquals("Snake\nby Acme Games\nArcade\nFREE\nSudoku\nby Puzzle Works\nPuzzle\nFREE\n",
                Host.screenText(mine.findViewById(R.id.results_list)));
    }

    /** A bundle's apps; Download all shows their state (installed skip, paid opens payment). */
    @Test
    public void bundleDetailsShowAppsAndTheirState() throws Exception {
        // Snake, Sudoku and Notes are installed, which leaves Space Blaster as the only bundle app
        // needing action.
        for (String pkg : new String[] {"com.example.snake", "com.example.sudoku", "com.example.notes"}) {
            Host.install(pkg, 0);
        }
        signIn();
        final Bundle bundle = new Bundle();
        bundle.setName("Editor Picks");
        bundle.setDescription("Chosen by our editors.");
        // Only the bundle's name and description are set. The screen fetches the bundle's apps
        // itself.
        final Activity details = Host.launch(intent(BundleDetailsActivity.class).putExtra("bundle", bundle));
        assertEquals("Snake\nby Acme Games\nSudoku\nby Puzzle Works\nSpace Blaster\nby Acme Games\nNotes\nby Tiny Tools\n",
                Host.screenText(details.findViewById(R.id.applications_layout)));

        details.findViewById(R.id.download_bundle_image_button).performClick();
        Host.idle();
        // The screen uses app ids as view ids for each app's state text, so ids 101, 103 and 106
        // must read installed after Download all.
        for (int id : new int[] {101, 103, 106}) {
            assertEquals(details.getString(R.string.installed), text(details, id));
        }
        // The remaining app (102) is paid, so Download all starts a view of the store's payment
        // URL for that id.
        assertEquals(details.getString(R.string.socio_mall_andappstore_url) + "payment/start/102",
                shadowOf(details).getNextStartedActivity().getDataString());
    }

    /** Bundle details: the download button and other apps' download broadcasts wait for the bundle's apps. */
    @Test
    public void bundleWaitsForItsApps() throws Exception {
        signIn();
        final List<Runnable> fetches = new ArrayList<Runnable>();
        // Every fetch the bundle screen starts is held, so the download tap and a download-ended
        // broadcast arrive before any app is known.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        final Bundle bundle = new Bundle();
        bundle.setName("Editor Picks");
        final Activity details = Host.launch(intent(BundleDetailsActivity.class).putExtra("bundle", bundle));
        details.findViewById(R.id.download_bundle_image_button).performClick();
        downloadEnded(details, 101);

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The held fetches run afterwards, and a broadcast for app 105 arrives. The list must
        // still hold the four apps.
        fetches.forEach(Runnable::run);
        downloadEnded(details, 105);
        assertEquals("Snake\nby Acme Games\nSudoku\nby Puzzle Works\nSpace Blaster\nby Acme Games\nNotes\nby Tiny Tools\n",
                Host.screenText(details.findViewById(R.id.applications_layout)));
    }

    /** With the server gone, My Apps and a bundle close through the session guard without a crash. */
    @Test
    public void listsSurviveFailedFetch() throws Exception {
        final StandInServer server = Host.start();
        final Activity home = Host.launch(Host.signIn("alice@example.com", "alice123"));
        shadowOf(home).clickMenuItem(R.id.myapps_menu);
        // The My Apps intent is taken while the server is still up. Its fetch only happens at
        // launch, after stop().
        final Intent mine = Host.next(home, MyAppsActivity.class);
        final Bundle bundle = new Bundle();
        bundle.setName("Hot Apps");
        server.stop();
        try {
            // Both screens must finish themselves instead of throwing. The finally block starts
            // the server again even if an assertion fails.
            assertTrue(Host.launch(mine).isFinishing());
            assertTrue(Host.launch(intent(BundleDetailsActivity.class).putExtra("bundle", bundle)).isFinishing());
        } finally {
            Host.start();
        }
    }

    /** App details: a turn while a market link is still being looked up; the details follow once it ends. */
    @Test
    public void marketLinkLookupSurvivesRotation() throws Exception {
        signIn();
        final List<Runnable> lookup = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(lookup::add);
        final ActivityController<?> details = controller(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.snake"))
                .setClass(RuntimeEnvironment.getApplication(), AppDetailsActivity.class));
        RuntimeEnvironment.setQualifiers("+land");
        details.configurationChange();

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Once the queued lookup runs, the recreated instance from details.get() must show the
        // app's data and its single review.
        lookup.forEach(Runnable::run);
        Host.idle();
        assertEquals("SNAKE", text(details.get(), R.id.app_name_text_view));
        assertEquals("bob\nNice\n", Host.screenText(details.get().findViewById(R.id.user_reviews_layout)));
    }

    /** App details, app not installed: data, a screenshot from the server, picture dialog, reviews once. */
    @Test
    public void detailsShowAppScreenshotsAndReviews() throws Exception {
        // Gallery position 0 of the editor picks is Snake.
        final Activity details = open(signIn(), R.id.apps_gallery_widget, 0);
        assertEquals("SNAKE", text(details, R.id.app_name_text_view));
        assertEquals("by Acme Games", text(details, R.id.publisher_text_view));
        assertEquals(3.5f, ((RatingBar) details.findViewById(R.id.rating_bar)).getRating(), 0f);
        assertEquals("Eat the apples and grow.\nAvoid the walls.", text(details, R.id.app_description_large_collapsed_text_view));
        // The description fits, so the button for more text stays hidden.
        assertFalse(details.findViewById(R.id.more_description_button).isShown());
        // Reviews are expected exactly once, so a fetch that appends twice would fail the
        // equality.
        assertEquals("bob\nNice\n", Host.screenText(details.findViewById(R.id.user_reviews_layout)));
        // Snake is not installed in this test, and the no-rating text is shown.
        assertTrue(details.findViewById(R.id.no_rating_textview).isShown());

        final ImageView shot = (ImageView) details.findViewById(R.id.screenshot_right_image_view);
        // The screenshot loads asynchronously. The test polls with a limit of 10 until the
        // drawable's bitmap is 80 pixels high.
        Host.waitFor(() -> ((BitmapDrawable) shot.getDrawable()).getBitmap().getHeight() == 80, 10);
        shot.performClick();
        final Dialog picture = ShadowDialog.getLatestDialog();
        assertTrue(picture instanceof PictureDialog && picture.isShowing());
        // The dialog must show the very same drawable object, not a reload of the image.
        assertSame(shot.getDrawable(), ((ImageView) picture.findViewById(R.id.image_screenshot_id)).getDrawable());
    }

    /** Rating an installed app posts 2 x stars and locks the bar; the average comes back. */
    @Test
    public void ratingAnInstalledAppPostsVoteAndLocksBar() throws Exception {
        // Chess Master is installed, so details show installed and offer the rating bar that takes
        // a vote.
        Host.install("com.example.chess", 0);
        final Activity details = open(signIn(), R.id.hot_apps_gallery_widget, 1);
        assertEquals(details.getString(R.string.installed), text(details, R.id.downloadButton));
        final RatingBar bar = (RatingBar) details.findViewById(R.id.rating_bar_app);
        assertTrue(bar.isShown());
        // Four stars are set before the button is pressed. After the post, a toast confirms it,
        // the bar becomes an indicator and the button is disabled.
        bar.setRating(4);
        details.findViewById(R.id.rating_button).performClick();
        Host.idle();
        assertEquals(details.getString(R.string.vote_successfully_posted), ShadowToast.getTextOfLatestToast());
        assertTrue(bar.isIndicator() && !details.findViewById(R.id.rating_button).isEnabled());

        // Details are reopened from a fresh home screen. The average bar reads 4 and the vote bar
        // is still locked, so the lock comes from fetched data.
        final Activity again = open(Host.launch(new Intent(details, SocioMallHome.class)), R.id.hot_apps_gallery_widget, 1);
        assertEquals(4f, ((RatingBar) again.findViewById(R.id.rating_bar)).getRating(), 0f);
        assertTrue(((RatingBar) again.findViewById(R.id.rating_bar_app)).isIndicator());
    }

    /** Comments: an empty comment is refused; a posted comment shows in the refetched reviews. */
    @Test
    public void commentIsPostedAndShownInReviews() throws Exception {
        Host.install("com.example.chess", 0);
        final Activity details = open(signIn(), R.id.hot_apps_gallery_widget, 1);
        details.findViewById(R.id.post_a_comment_button).performClick();
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PostACommentDialog);
        // Posting with an empty field shows the please-enter-text toast and leaves the dialog
        // open.
        dialog.findViewById(R.id.post_button).performClick();
        assertEquals(details.getString(R.string.please_enter_text), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // The nanoTime suffix makes the text unique, so the check cannot be satisfied by a comment
        // from an earlier run.
        final String comment = "Fast and fun " + System.nanoTime();
        ((EditText) dialog.findViewById(R.id.comment_edit_text)).setText(comment);
        dialog.findViewById(R.id.post_button).performClick();
        Host.idle();
        assertEquals(details.getString(R.string.comment_successfully_posted), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        final String reviews = Host.screenText(details.findViewById(R.id.user_reviews_layout));
        // The comment must be the last review, under the signed-in user's name. The message shows
        // the whole review text on failure.
        assertTrue(reviews, reviews.endsWith("alice\n" + comment + "\n"));
    }

    /**
     * Starts the server first, then launches whatever intent the sign-in returns, which the tests
     * use as the home screen.
     */
    private static Activity signIn() throws Exception {
        Host.start();
        return Host.launch(Host.signIn("alice@example.com", "alice123"));
    }

    private static Activity appsMain() throws Exception {
        Host.start();
        return Host.appsMain("alice@example.com", "alice123");
    }

    /**
     * The gallery must be selected and the looper drained before click, because click acts on the
     * selected view and position.
     */
    private static Activity open(Activity home, int widget, int position) throws Exception {
        gallery(home, widget).setSelection(position);
        Host.idle();
        click(gallery(home, widget));
        return Host.launch(Host.next(home, AppDetailsActivity.class));
    }

    /**
     * The activity class comes from the intent's component, so the intent needs an explicit class.
     * setup() carries the activity through create, start and resume.
     */
    private static ActivityController<?> controller(Intent intent) throws Exception {
        final ActivityController<?> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Host.idle();
        return controller;
    }

    /**
     * Sends the download-ended broadcast with appId as a long extra, then drains the looper so
     * receivers run before the caller continues.
     */
    private static void downloadEnded(Activity screen, long appId) {
        screen.sendBroadcast(new Intent(ApplicationDownloadService.ACTION_DOWNLOAD_ENDED).putExtra("appId", appId));
        Host.idle();
    }

    private static Intent intent(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    private static Intent picks(EditorPicksActivity.ActivityEnum section) {
        return intent(EditorPicksActivity.class).putExtra(EditorPicksActivity.ACTIVITY_ENUM, section);
    }

    /**
     * Reads the id of the Application parcelable that detail and permission intents carry under
     * the application extra.
     */
    private static long app(Intent intent) {
        return ((Application) intent.getParcelableExtra("application")).getId();
    }

    /**
     * The button opens a popup, and the popup row is matched by the string resource's text.
     */
    private static void switchTo(Activity activity, int button, int title) {
        activity.findViewById(button).performClick();
        choose(activity.getString(title));
    }

    /**
     * Searches the most recent popup's tracks container for the row whose screen text is exactly
     * the title plus one newline. An unmatched title throws AssertionError instead of clicking
     * nothing.
     */
    private static void choose(String title) {
        final ViewGroup tracks = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.tracks);
        for (int i = 0; i < tracks.getChildCount(); i++) {
            if (Host.screenText(tracks.getChildAt(i)).equals(title + "\n")) {
                tracks.getChildAt(i).performClick();
                // Draining after the click lets any screen start or layout switch it caused finish
                // before the caller looks.
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    private static void assertSection(Activity activity, int shown, int hidden) {
        assertTrue(activity.findViewById(shown).isShown());
        assertFalse(activity.findViewById(hidden).isShown());
    }

    /**
     * The widget ids are containers. The adapter view inside each one has the shared id
     * apps_gallery, so both lookups are needed.
     */
    private static AdapterView<?> gallery(Activity activity, int widget) {
        return (AdapterView<?>) activity.findViewById(widget).findViewById(R.id.apps_gallery);
    }

    /**
     * As in gallery, the shared inner id apps_grid is looked up inside the given container.
     */
    private static AdapterView<?> grid(Activity activity, int widget) {
        return (AdapterView<?>) activity.findViewById(widget).findViewById(R.id.apps_grid);
    }

    private static void click(AdapterView<?> gallery) {
        // Clicks the selected child at its selected position. Without a selection, the position
        // would be AdapterView.INVALID_POSITION.
        gallery.performItemClick(gallery.getSelectedView(), gallery.getSelectedItemPosition(), 0);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The names the grid's cells show. */
    private static List<String> shown(AdapterView<?> grid) {
        // Walks only the laid-out children, so it covers visible cells, whereas names reads the
        // whole adapter.
        final List<String> out = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            out.add(((TextView) grid.getChildAt(i).findViewById(R.id.textNameApp)).getText().toString());
        }
        return out;
    }

    /** Adds the apps to the grid's adapter one after another, each once the grid has been told of the last. */
    @SuppressWarnings("unchecked")
    private static void add(AdapterView<?> grid, Object... apps) {
        // The counter lives in an array so the anonymous observer can change it.
        final int[] changes = {0};
        grid.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        for (int i = 0; i < apps.length; i++) {
            ((ArrayAdapter<Object>) grid.getAdapter()).add(apps[i]);
            final int added = i + 1;
            // Waits, with a limit of 5, until the observer has seen one change per app added so
            // far, so each add has been announced before the next starts.
            Host.waitFor(() -> changes[0] == added, 5);
        }
    }

    /**
     * Reads the adapter rather than the views, so off-screen items count too. Each item must be an
     * Application.
     */
    private static List<String> names(AdapterView<?> view) {
        final List<String> out = new ArrayList<String>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            out.add(((Application) view.getAdapter().getItem(i)).getName());
        }
        return out;
    }
}
