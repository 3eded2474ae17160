/*
 * Gets the launch intent the same way the Android launcher does, from the package manager for the
 * app's own package, so it follows whatever activity the manifest marks as launcher. Host.start
 * runs before that activity is launched. The printed text comes from the window's decor view, not
 * only the activity's content view. getLaunchIntentForPackage returns null when no launcher
 * activity is declared.
 */
package com.calviria.sociomall;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: `mvn -q test -Dtest=StartExample` starts the stand-in server, launches the launcher
 * activity named in the manifest and prints what its screen shows. Surefire's default run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        Host.start();
        final android.app.Application app = RuntimeEnvironment.getApplication();
        final Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final Activity screen = Host.launch(launcher);
        System.out.println(Host.screenText(screen.getWindow().getDecorView()));
    }
}
