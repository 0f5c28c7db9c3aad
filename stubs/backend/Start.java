/*
 * The start command's host: a stand-in for the Android device and its launcher (see README).
 * It starts the backend stand-in, launches the app's launcher activity as Android's launcher
 * does and prints what the screen shows. With -Demail= and -Dpassword= it also types them into
 * the sign-in screen, taps Sign in and prints the screen that follows.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package backend;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.soldato.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric, not a device, resolves the launcher activity from the package manager's launch
 * intent, and setup() drives it through its lifecycle as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void launch() throws Exception {
        Backend.start();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("in.soldato.app");
        Activity screen = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
                launcher).setup().get();
        print(screen);

        String email = System.getProperty("email");
        if (email == null) {
            return;
        }
        ((EditText) screen.findViewById(R.id.emailEt)).setText(email);
        ((EditText) screen.findViewById(R.id.passwordEt)).setText(System.getProperty("password", ""));
        screen.findViewById(R.id.loginBtn).performClick();
        long end = System.currentTimeMillis() + 10000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(screen).getNextStartedActivity();
            Thread.sleep(20);
        }
        if (next == null) {
            print(screen);
            return;
        }
        // Robolectric only records started intents, unlike Android, which starts the activity
        // itself, so the next screen is built here; if none is recorded within 10 seconds, the
        // first screen is printed again.
        Activity following = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class),
                next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(following);
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName() + " ==");
        print(screen.findViewById(android.R.id.content));
        CharSequence toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        if (toast != null) {
            System.out.println("(toast) " + toast);
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : "<" + text.getHint() + ">";
            String error = text.getError() == null ? "" : "  (error: " + text.getError() + ")";
            System.out.println("[" + view.getClass().getSimpleName() + "] " + shown + error);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
