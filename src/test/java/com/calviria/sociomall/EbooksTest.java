/*
 * Covers the e-books tab, the e-book details screen and Browse books against the server started by
 * Host, with an account signed in before each test. Tests reach the books search either through
 * the home screen's menu or button and Host.searchTab, or by building SearchActivity directly with
 * the BOOKS search type. Lists are read through their adapters with titles, and labels through
 * text; Host.idle and Host.waitFor let searches, downloads and posts finish before each assertion.
 * The details helper returns the intent a tap on a Browse books row sends, so tests can launch or
 * replay the details screen for a given book.
 */
package com.calviria.sociomall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.calviria.sociomall.domain.Book;
import com.calviria.sociomall.services.ApplicationDownloadService;
import com.calviria.sociomall.ui.activity.books.BrowseBooksActivity;
import com.calviria.sociomall.ui.activity.books.EbookDetailsActivity;
import com.calviria.sociomall.ui.activity.search.SearchActivity;

import java.io.File;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The e-books tab, e-book details and browse books. */
@RunWith(RobolectricTestRunner.class)
public class EbooksTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in the method below to the screen the signed-in account lands on; every test starts from
     * it.
     */
    private Activity home;

    @Before
    public void signIn() throws Exception {
        Host.start();
        // The intent returned by Host.signIn is launched, and the resulting screen becomes home.
        home = Host.launch(Host.signIn("alice@example.com", "alice123"));
    }

    @Test
    public void ebooksTabShowsFeaturedThenSearchesByCriteria() throws Exception {
        shadowOf(home).clickMenuItem(R.id.ebooks_menu);
        final Intent byMenu = shadowOf(home).getNextStartedActivity();
        home.findViewById(R.id.ebooks).performClick();
        final Intent byButton = shadowOf(home).getNextStartedActivity();
        // The menu item and the button must start the tab screen with the same extras, compared as
        // bundle strings.
        assertEquals(byMenu.getExtras().toString(), byButton.getExtras().toString());

        final Activity books = Host.searchTab((TabActivity) Host.launch(byButton));
        final ListView list = (ListView) books.findViewById(R.id.results_list);
        // Before any query the books tab lists the featured books and shows the search options.
        assertEquals(Arrays.asList("The Silent Harbor", "Gardens of Stone", "A Short History of Maps"), titles(list));
        assertEquals(View.VISIBLE, books.findViewById(R.id.book_search_options_layout).getVisibility());

        ((TextView) books.findViewById(R.id.searchField)).setText("garden");
        books.findViewById(R.id.searchBtn).performClick();
        Host.idle();
        assertEquals(Arrays.asList("Gardens of Stone", "Cooking with Herbs"), titles(list));
        // The query matches two books, and the results label quotes the count and the query.
        assertEquals("2 results for 'garden'", text(books, R.id.results_text));
        // A row picked with the keys (the list's item click) opens that book, as a tap does.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The book sent in the intent's book extra is the one at row 1.
        assertEquals("Cooking with Herbs", ((Book) Host.next(books, EbookDetailsActivity.class).getParcelableExtra("book")).getTitle());
        books.findViewById(R.id.titles_chk).performClick();
        Host.idle();
        // After the titles box is toggled, only the book with the query in its title remains.
        assertEquals(Arrays.asList("Gardens of Stone"), titles(list));
        books.findViewById(R.id.authors_chk).performClick();
        Host.idle();
        // With the authors box toggled as well nothing matches, and the empty view quotes the
        // query.
        assertEquals("Your search 'garden' did not match any e-book.", text(books, R.id.empty_listview));
    }

    @Test
    public void rotatedBooksTabKeepsFeaturedAndListsEachResultOnce() throws Exception {
        // The tab screen clears the query of earlier searches; its books tab is driven here on its own.
        home.findViewById(R.id.ebooks).performClick();
        Host.launch(shadowOf(home).getNextStartedActivity());
        final ActivityController<SearchActivity> books = Robolectric.buildActivity(SearchActivity.class,
                new Intent(app, SearchActivity.class).putExtra("searchType", SearchActivity.SearchType.BOOKS)).setup();
        Host.idle();
        RuntimeEnvironment.setQualifiers("+land");
        // Switching to landscape and applying the configuration change rebuilds the activity,
        // which must keep the featured list.
        books.configurationChange();
        Host.idle();
        final ListView list = (ListView) books.get().findViewById(R.id.results_list);
        assertEquals(Arrays.asList("The Silent Harbor", "Gardens of Stone", "A Short History of Maps"), titles(list));

        ((TextView) books.get().findViewById(R.id.searchField)).setText("garden");
        books.get().findViewById(R.id.searchBtn).performClick();
        Host.idle();
        // After rotation the search lists each match once, not once for each activity instance.
        assertEquals(Arrays.asList("Gardens of Stone", "Cooking with Herbs"), titles(list));
    }

    @Test
    public void ebookDetailsDownloadThenRateAndComment() throws Exception {
        home.findViewById(R.id.ebooks).performClick();
        final Activity books = Host.searchTab((TabActivity) Host.launch(shadowOf(home).getNextStartedActivity()));
        ((ListView) books.findViewById(R.id.results_list)).getChildAt(0).performClick();
        // The download service is bound before the details screen opens, as in the app.
        Host.bindDownloadService();
        final Activity details = Host.launch(shadowOf(app).getNextStartedActivity());
        String screen = Host.screenText(details.getWindow().getDecorView());
        // Titles appear upper-cased on the details screen, followed by the author line and the
        // existing review.
        assertTrue(screen, screen.contains("THE SILENT HARBOR\n") && screen.contains("by Ana Ruiz\n")
                && screen.contains("alice\nLoved it\n"));
        // The comment button is hidden at first; it is clicked further down, after the download
        // and the vote.
        assertEquals(View.GONE, details.findViewById(R.id.post_a_comment_button).getVisibility());

        // Storage is mounted first, since without it a download only shows a toast, as the next
        // test checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        details.findViewById(R.id.downloadButton).performClick();
        Host.waitFor(() -> text(details, R.id.downloadButton).equals(app.getString(R.string.downloaded)), 20);
        // The book is saved on external storage under ApplicationDownloadService.PATH, named by
        // its title plus .epub, and must not be empty.
        assertTrue(new File(Environment.getExternalStorageDirectory(),
                ApplicationDownloadService.PATH + "The Silent Harbor.epub").length() > 0);

        ((RatingBar) details.findViewById(R.id.rating_bar_ebook)).setRating(2);
        details.findViewById(R.id.rating_button).performClick();
        Host.idle();
        assertEquals(app.getString(R.string.vote_successfully_posted), ShadowToast.getTextOfLatestToast());
        // The vote is accepted with a toast, and the rating button is then disabled.
        assertFalse(details.findViewById(R.id.rating_button).isEnabled());

        details.findViewById(R.id.post_a_comment_button).performClick();
        final Dialog comment = ShadowDialog.getLatestDialog();
        ((EditText) comment.findViewById(R.id.comment_edit_text)).setText("A calm read");
        comment.findViewById(R.id.post_button).performClick();
        Host.idle();
        screen = Host.screenText(details.findViewById(R.id.user_reviews_layout));
        // The review list shows the existing review and then the new comment, each as author line
        // then text.
        assertEquals("alice\nLoved it\nalice\nA calm read\n", screen);

        // The vote reached the book on the server: the list now shows its new rating.
        final Activity browse = Host.launch(new Intent(app, BrowseBooksActivity.class));
        // A fresh Browse books screen reads the book's rating from the server, so 2 shows the vote
        // was stored.
        assertEquals(2f, ((Book) ((ListView) browse.findViewById(R.id.results_list)).getAdapter().getItem(0)).getRating(), 0);
    }

    @Test
    public void downloadWithoutSdCardAsksForOne() throws Exception {
        final Activity browse = Host.launch(new Intent(app, BrowseBooksActivity.class));
        ((ListView) browse.findViewById(R.id.results_list)).getChildAt(1).performClick();
        final Activity details = Host.launch(shadowOf(app).getNextStartedActivity());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        details.findViewById(R.id.downloadButton).performClick();
        assertEquals(app.getString(R.string.please_insert_an_sd_card_before_downloading_a_book),
                ShadowToast.getTextOfLatestToast());
        // With storage unmounted the click only asks for a card, and the button stays enabled for
        // another try.
        assertTrue(details.findViewById(R.id.downloadButton).isEnabled());
    }

    @Test
    public void anotherBooksDownloadLeavesThisBookToDownload() throws Exception {
        final Intent harbor = details(0);
        final Intent gardens = details(1);
        Host.launch(harbor);
        Host.bindDownloadService();
        final Activity other = Host.launch(gardens);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        other.findViewById(R.id.downloadButton).performClick();
        Host.waitFor(() -> text(other, R.id.downloadButton).equals(app.getString(R.string.downloaded)), 20);
        // Downloading the second book leaves the first book's button at its download-now label.
        assertEquals(app.getString(R.string.downloadNow), text(Host.launch(harbor), R.id.downloadButton));
    }

    @Test
    public void detailsShowTheBookOfANewIntent() throws Exception {
        final ActivityController<EbookDetailsActivity> details = Robolectric.buildActivity(EbookDetailsActivity.class,
                details(2)).setup();
        Host.idle();
        // Replaying the intent of row 0 on the open details screen must replace the book from row
        // 2 and show its screenshot.
        details.newIntent(details(0));
        Host.idle();
        final String screen = Host.screenText(details.get().getWindow().getDecorView());
        assertTrue(screen, screen.contains("THE SILENT HARBOR\n") && !screen.contains("MAPS"));
        assertEquals(View.VISIBLE, details.get().findViewById(R.id.screenshot_left_image_view).getVisibility());
    }

    @Test
    public void browseBooksListsAllBooksPageByPage() throws Exception {
        // The number of dialogs already shown is the baseline; each page load shows one, so the
        // count works as a request counter.
        final int requests = ShadowDialog.getShownDialogs().size();
        final Activity browse = Host.launch(new Intent(app, BrowseBooksActivity.class));
        final ListView list = (ListView) browse.findViewById(R.id.results_list);
        assertEquals(app.getString(R.string.by_title_caps), text(browse, R.id.browse_type_text_view));
        assertEquals(Arrays.asList("The Silent Harbor", "Gardens of Stone", "A Short History of Maps",
                "Night Train", "Cooking with Herbs"), titles(list));

        // The last row asks for page 1, which is empty: nothing is added twice.
        // A cover that arrives late lays the list out again at its end, which may ask once more.
        list.setSelection(4);
        Host.idle();
        final int loads = ShadowDialog.getShownDialogs().size();
        // At least two loads have shown a dialog since the baseline: the first page and the
        // request made from the last row.
        assertTrue(loads >= requests + 2);
        // The empty page adds no rows, so the list still holds five books.
        assertEquals(5, list.getAdapter().getCount());
        // That load has ended: scrolling to the end again asks for the next page.
        list.setSelection(0);
        list.setSelection(4);
        Host.idle();
        // Scrolling back and down again must show a further dialog, proving a new page was asked
        // for.
        assertTrue(ShadowDialog.getShownDialogs().size() > loads);
    }

    /** The details intent that a tap on this row of Browse books sends. */
    private Intent details(int row) throws Exception {
        ((ListView) Host.launch(new Intent(app, BrowseBooksActivity.class)).findViewById(R.id.results_list))
                .getChildAt(row).performClick();
        return shadowOf(app).getNextStartedActivity();
    }

    /** Browse books on an extra-high-density screen: a book without screenshots gets a sized default cover. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void defaultCoverHasASizeOnExtraHighDensity() throws Exception {
        final Activity browse = Host.launch(new Intent(app, BrowseBooksActivity.class));
        final String cover = ((Book) ((ListView) browse.findViewById(R.id.results_list)).getAdapter().getItem(2)).getIconURL();
        // The third book has no screenshots, so on xxhdpi its cover is the default one, requested
        // for id 203 at the medium size.
        assertTrue(cover, cover.endsWith("/cover?id=203&s=medium"));
    }

    /**
     * Reads the titles of every book the adapter holds, whether or not its row is laid out.
     */
    private static List<String> titles(ListView list) {
        final ListAdapter adapter = list.getAdapter();
        final List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((Book) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    /**
     * Returns the text of the TextView with this id on the activity.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
