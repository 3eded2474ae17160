/*
 * Checks that the manifest's launcher intent opens LoginActivity, still running, with its sign-in
 * fields, button and register link all shown.
 */
package com.calviria.sociomall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.calviria.sociomall.ui.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher shows the login screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

    @Test
    public void launcherShowsLoginScreen() throws Exception {
        Host.start();
        final android.app.Application app = RuntimeEnvironment.getApplication();
        // The launch intent carries an explicit component, so Host.launch starts it without
        // resolving.
        final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final Activity screen = Host.launch(launcher);

        assertEquals(LoginActivity.class, screen.getClass());
        assertFalse(screen.isFinishing());
        // Each view must itself be VISIBLE; a missing id fails with a NullPointerException.
        for (int id : new int[] {R.id.user_name_edit_text, R.id.password_edit_text, R.id.login_button, R.id.register_link}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        // Matches the register caption anywhere in the visible text of the window.
        assertTrue(Host.screenText(screen.getWindow().getDecorView()).contains(app.getString(R.string.register_account_caps)));
    }
}
