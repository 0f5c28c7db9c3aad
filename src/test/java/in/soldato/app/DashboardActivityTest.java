/*
 * Checks the dashboard's tab switching under Robolectric: it starts on HomeFragment, the settings
 * tab swaps in SettingsFragment with the build version, and a tab change that completes while the
 * activity is stopped leaves that fragment resumed once the activity comes back.
 */
package in.soldato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Test
    public void opensOnHomeAndSettingsTabShowsVersion() {
        DashboardActivity activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Idling commits the initial fragment transaction before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof HomeFragment);

        activity.findViewById(R.id.settingsLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof SettingsFragment);
        // The expected text tracks the app's version name in the build.
        assertEquals("Version 0.1.3", ((TextView) activity.findViewById(R.id.versionText)).getText().toString());
    }

    @Test
    public void tabAnsweredAfterLeavingTheAppOpensOnReturn() {
        // Unlike the first test, this one seeds the backend and signs in before building the
        // dashboard.
        TestSupport.backend();
        TestSupport.signIn();
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity activity = controller.get();
        activity.findViewById(R.id.profileLayout).performClick();
        // The profile tab is clicked, then the activity paused, saved and stopped; the wait shows
        // ProfileFragment still arrives while stopped.
        controller.pause().saveInstanceState(new Bundle()).stop();
        TestSupport.waitUntil(() ->
                activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof ProfileFragment);
        controller.start().resume();
        // After start and resume, the fragment that arrived while stopped must itself be resumed.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout).isResumed());
    }
}
