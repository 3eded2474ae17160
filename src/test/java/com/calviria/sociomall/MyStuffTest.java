/*
 * Reaches My Stuff through sign-in, Apps main and the media bar, then reads each tab's list row by
 * row through its adapter. Tabs are started from the intents the tab host recorded, since
 * Robolectric's tab host starts none. One test drives the lifecycle by hand to check that the
 * connectivity receiver still works after a restart, and one checks that the tab extra selects a
 * tab.
 */
package com.calviria.sociomall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.calviria.sociomall.ui.activity.GlobalMyStuffActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** My Stuff, from the media bar of Apps main, lists the installed store apps, updates first, and offers their uninstall. */
@RunWith(RobolectricTestRunner.class)
public class MyStuffTest {

    /**
     * JUnit makes a new instance per test, so this is read afresh each time.
     */
    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Test
    public void installedStoreAppsUpdatesFirstAndUninstall() throws Exception {
        Host.start();
        Host.install("com.example.sudoku", 1);
        Host.install("com.example.snake", 1);
        // Installed but expected in neither list below.
        Host.install("com.example.notinstore", 1);
        final Activity main = Host.appsMain("bob@example.com", "bob12345");
        main.findViewById(R.id.my_apps_image_view).performClick();
        final TabActivity screen = (TabActivity) Host.launch(Host.next(main, GlobalMyStuffActivity.class));

        final Activity downloads = tab(screen, "downloads");
        // Each row is name and button text; updates come before installed apps.
        assertEquals(Arrays.asList("SocioMall|UPDATE", "Snake|UPDATE", "Sudoku|INSTALLED"), rows(downloads, R.id.results_list));
        // trim drops the newline screenText puts after the count.
        assertEquals("3 " + app.getString(R.string.apps_lowercase), Host.screenText(downloads.findViewById(R.id.downloads_text)).trim());

        final Activity manage = tab(screen, "manage");
        assertEquals(Arrays.asList("Sudoku|Uninstall", "Snake|Uninstall"), rows(manage, R.id.installed_results_list));
        final ListView list = manage.findViewById(R.id.installed_results_list);
        // Builds a fresh view for row 0, the Sudoku row, and clicks its uninstall button.
        list.getAdapter().getView(0, null, list).findViewById(R.id.uninstall_app).performClick();
        final Intent uninstall = shadowOf(manage).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.sudoku", uninstall.getDataString());
    }

    @Test
    public void connectivityLossAfterReturningClosesMyStuff() throws Exception {
        // Built directly rather than through Host.launch, so the lifecycle can be stepped by hand.
        final ActivityController<GlobalMyStuffActivity> screen = Robolectric.buildActivity(GlobalMyStuffActivity.class,
                new Intent(app, GlobalMyStuffActivity.class)).setup();
        // A full stop and restart, so the receiver must be working again after the screen returns.
        screen.pause().stop().restart().start().resume();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        // Delivers the broadcast to the screen's receiver.
        Host.idle();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void tabExtraOpensThatTab() throws Exception {
        Host.start();
        final Intent intent = new Intent(app, GlobalMyStuffActivity.class);
        final TabActivity screen = (TabActivity) Host.launch(intent.putExtra(GlobalMyStuffActivity.TypeMedia.TYPE_INTENT, "manage"));
        assertEquals("manage", screen.getTabHost().getCurrentTabTag());
    }

    /** The tab's content, started as the tab host starts it. */
    private static Activity tab(TabActivity tabs, String tag) throws Exception {
        // The tab's content intent is started as a standalone activity.
        return Host.launch(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent());
    }

    /** Each row's app name and button text. */
    private static List<String> rows(Activity screen, int listId) {
        final ListView list = screen.findViewById(listId);
        final List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Trailing empty strings are dropped by split, so "Sudoku\n…\nUninstall\n" gives
            // "Sudoku|Uninstall".
            final String[] lines = Host.screenText(list.getAdapter().getView(i, null, list)).split("\n");
            rows.add(lines[0] + "|" + lines[lines.length - 1]);
        }
        return rows;
    }
}
