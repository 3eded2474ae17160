/*
 * Checks self-update from three sides: Home offering the update dialog when the server flags one,
 * the dialog closing when its lookup fails, and the START_SELF_UPDATER intent opening Home, which
 * starts UpdateDownloadService and stops it when destroyed. Tests that stop or flag the server
 * reset it in finally blocks, so a failure does not leave the server changed.
 */
package com.calviria.sociomall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.calviria.sociomall.services.UpdateDownloadService;
import com.calviria.sociomall.ui.activity.SocioMallHome;
import com.calviria.sociomall.ui.widget.dialog.UpdateSocioMallDialog;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/** The self-update dialog, the update service's life with Home, and the START_SELF_UPDATER intent. */
@RunWith(RobolectricTestRunner.class)
public class SelfUpdateTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();

    @Test
    public void updateFlagOffersOwnApkThenInstall() throws Exception {
        final StandInServer server = Host.start();
        final Intent home = Host.signIn("alice@example.com", "alice123");
        // The download service is bound before Home starts, so the dialog can reach it.
        Host.bindDownloadService();
        final Activity screen;
        // The flag is on only while Home launches; finally turns it off even if launch throws.
        server.setUpdateFlag(true);
        try {
            screen = Host.launch(home);
        } finally {
            server.setUpdateFlag(false);
        }
        Dialog dialog = null;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Later matches overwrite earlier ones, so the last showing update dialog is kept.
            dialog = shown instanceof UpdateSocioMallDialog && shown.isShowing() ? shown : dialog;
        }
        assertNotNull(dialog);
        assertEquals(app.getString(R.string.sociomall_commercial), ((TextView) dialog.findViewById(R.id.popup_text)).getText().toString());
        final Button positive = dialog.findViewById(R.id.positive_button);
        assertEquals(app.getString(R.string.update), positive.getText().toString());
        positive.performClick();
        // Waits up to 20 s, pumping the looper, until the download finishes and the button text
        // changes.
        Host.waitFor(() -> positive.getText().toString().equals(app.getString(R.string.download_ready_install)), 20);

        positive.performClick();
        final Intent install = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Only the file name of the downloaded package is checked.
        assertEquals("108.apk", new File(install.getData().getPath()).getName());
        dialog.findViewById(R.id.negative_button).performClick();
        // Declining closes Home as well as the dialog.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void failedLookupClosesDialog() throws Exception {
        final StandInServer server = Host.start();
        final Activity screen = Host.launch(Host.signIn("alice@example.com", "alice123"));
        // Built directly, so it is shown only after the server has stopped.
        final Dialog dialog = new UpdateSocioMallDialog(screen);
        // The server is gone by the time Home shows the dialog: the lookup of the app fails.
        server.stop();
        try {
            dialog.show();
            Host.idle();
        } finally {
            // Starts a new server, even if show throws, so later steps have one to reach.
            Host.start();
        }
        assertFalse(dialog.isShowing());
    }

    @Test
    public void selfUpdaterIntentOpensHomeWhichRunsUpdateService() throws Exception {
        Host.start();
        assertNotNull(Host.signIn("alice@example.com", "alice123"));
        final Intent selfUpdater = new Intent("com.calviria.sociomall.client.ui.START_SELF_UPDATER");
        // The action resolves through the manifest to Home.
        assertEquals(SocioMallHome.class.getName(), app.getPackageManager().resolveActivity(selfUpdater, 0).activityInfo.name);

        // Built directly so the test can destroy Home itself.
        final ActivityController<SocioMallHome> home = Robolectric.buildActivity(SocioMallHome.class, selfUpdater).setup();
        Host.idle();
        // Removes the started service from the application's queue of started services.
        assertEquals(UpdateDownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        home.pause().stop().destroy();
        // Destroying Home stops the update service.
        assertEquals(UpdateDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
