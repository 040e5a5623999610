/*
 * Checks that the launcher intent targets StartActivity and that, once started with it, the
 * activity reaches RESUMED with the splash view shown. The intent comes from the package manager,
 * so the manifest's launcher entry is covered too.
 */
package it.obneno.ticketcrociere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import it.obneno.ticketcrociere.common.view.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launcherIntentStartsTheSplash() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(StartActivity.class.getName(), launcher.getComponent().getClassName());

        // setup drives create, start and resume in order.
        StartActivity start = (StartActivity) Robolectric.buildActivity(StartActivity.class, launcher).setup().get();

        assertEquals(Lifecycle.State.RESUMED, start.getLifecycle().getCurrentState());
        assertTrue(start.findViewById(R.id.splash).isShown());
    }
}
