package in.soldato.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import backend.Backend;

/** Steps the profile screens' tests share. */
final class ProfileSteps {

    private ProfileSteps() {}

    /** Adds a profile for the seeded user to the stand-in; returns its row. */
    static Map<String, String> seedProfile(Backend backend) {
        return TestSupport.addRow(backend, "profiles", "user_id", "1", "email", TestSupport.EMAIL,
            "full_name", "Asha Verma", "mobile", "9876543210", "dob", "15 June 1995", "age", "30",
            "gender", "Female", "marital_status", "Unmarried", "city", "Pune", "state", "Maharashtra",
            "living_arrangement", "With Family", "support_system", "Friends", "category", "Adult",
            "family_type", "Nuclear");
    }

    /**
     * Starts the dashboard (from intent, or as the launcher would), clicks the profile tab and
     * waits until the view shownId is visible and the weekly discussion has loaded.
     */
    static DashboardActivity openProfileTab(Intent intent, int shownId) {
        DashboardActivity dashboard =
                Robolectric.buildActivity(DashboardActivity.class, intent).setup().get();
        dashboard.findViewById(R.id.profileLayout).performClick();
        TestSupport.waitUntil(() -> {
            View shown = dashboard.findViewById(shownId);
            TextView info = dashboard.findViewById(R.id.discussionInfoTv);
            return shown != null && shown.getVisibility() == View.VISIBLE
                    && info.getText().length() > 0;
        });
        return dashboard;
    }

    /** Builds the activity from the intent from last started, checking it names type. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(item)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    /** Taps the date field and picks the date in the picker it opens. */
    static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog delivers its button through a handler
    }

    static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String latestAlertTitle() {
        AlertDialog dialog = latestAlert();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getTitle());
    }

    static String latestAlertMessage() {
        return String.valueOf(shadowOf(latestAlert()).getMessage());
    }
}
