/*
 * Drives the appointment flow under Robolectric against an in-process Backend prepared by
 * TestSupport. A test opens the dashboard's appointment tab, picks a type, fills WhatsApp number,
 * reason, date and slot on the details screen, confirms on the payment screen, then checks both
 * the server's appointments table and the screens that read it back. Other users are simulated by
 * editing backend rows directly, done while holding the backend's monitor where the app may be
 * talking to it. Asynchronous results are awaited with TestSupport.waitUntil rather than by idling
 * a fixed number of times.
 */
package in.soldato.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.Backend;

/** Booking an appointment from the dashboard's appointment tab, and past appointments. */
@RunWith(RobolectricTestRunner.class)
public class AppointmentTest {

    /**
     * Shared server for the whole test; rows added here are what the app's requests see.
     */
    private Backend backend;
    private DashboardActivity dashboard;

    @Before
    public void setUp() {
        // The backend and the signed-in user are prepared before the dashboard is built, so its
        // setup sees them from the first lifecycle call.
        backend = TestSupport.backend();
        TestSupport.signIn();
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    @Test
    public void bookingStoresAppointmentListsItAndBlocksItsSlot() {
        // A profile row for user 1 lets Continue pass the profile check that
        // continueWithoutProfileShowsToast exercises.
        TestSupport.addRow(backend, "profiles", "user_id", "1", "email", TestSupport.EMAIL);
        View video = openTab().requireView().findViewById(R.id.videoCard);
        video.performClick();
        // Selecting a card swaps its background to appointment_selected_bg; Robolectric records
        // which resource a drawable was created from.
        assertEquals(R.drawable.appointment_selected_bg, shadowOf(video.getBackground()).getCreatedFromResId());
        AppointmentDetailsFragment details = continueToDetails();
        assertEquals("Video", text(details, R.id.typeText));
        ImageView icon = details.requireView().findViewById(R.id.typeIcon);
        assertEquals(R.drawable.ic_video, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // toPayment returns the slot text it picked, which is then matched on the payment screen
        // and in the stored row.
        String time = toPayment(details);
        Fragment payment = current();
        assertEquals("9123456789", text(payment, R.id.whatsappText));
        assertEquals("Trouble sleeping", text(payment, R.id.reasonText));
        assertEquals(time, text(payment, R.id.timeText));
        // The date is read off the payment screen rather than computed, since it depends on the
        // day the test runs.
        String date = text(payment, R.id.dateText);

        payment.requireView().findViewById(R.id.bookBtn).performClick();
        TestSupport.waitUntil(() -> current() instanceof SuccessFragment);
        // The test relies on this being the backend's own row map, so later puts on it change
        // server data directly.
        Map<String, String> row = backend.find("appointments", "user_id", "1");
        assertEquals("Video", row.get("appointment_type"));
        assertEquals("9123456789", row.get("whatsapp"));
        assertEquals("Trouble sleeping", row.get("reason_for_appointment"));
        assertEquals(date, row.get("appointment_date"));
        assertEquals(time, row.get("appointment_time"));

        // with the appointment pending, the tab opens the success screen instead of the booking
        dashboard.findViewById(R.id.homeTab).performClick();
        dashboard.findViewById(R.id.appointmentLayout).performClick();
        TestSupport.waitUntil(() -> current() instanceof SuccessFragment);

        // past appointments (opened from the profile menu) lists it
        RecyclerView list = pastAppointments().findViewById(R.id.appointmentRv);
        // The list fills after an asynchronous fetch, so wait for exactly one child instead of
        // idling once.
        TestSupport.waitUntil(() -> list.getChildCount() == 1);
        View item = list.getChildAt(0);
        assertEquals("Video", ((TextView) item.findViewById(R.id.typeText)).getText().toString());
        assertEquals(date, ((TextView) item.findViewById(R.id.dateText)).getText().toString());
        assertEquals(time, ((TextView) item.findViewById(R.id.timeText)).getText().toString());
        // The list shows the status capitalised, as the pastAppointments test also checks for
        // approved and rejected rows.
        assertEquals("Pending", ((TextView) item.findViewById(R.id.statusText)).getText().toString());
        // The booked-on column shows the server's created_at string verbatim.
        assertEquals(row.get("created_at"), ((TextView) item.findViewById(R.id.bookedOnText)).getText().toString());

        // once the slot is someone else's, it shows booked on that date for the next user
        synchronized (backend) {
            // Reassigning the row to user 2 makes the slot someone else's without a second booking
            // request.
            row.put("user_id", "2");
        }
        openTab();
        details = continueToDetails();
        // Child 2 is the same date toPayment picked, so slot 0 here is the one just booked.
        dates(details).getChildAt(2).performClick();
        GridLayout grid = slots(details);
        // The slot starts enabled and is disabled only when the booked slots arrive, hence the
        // wait.
        TestSupport.waitUntil(() -> !grid.getChildAt(0).isEnabled());
        TextView booked = (TextView) grid.getChildAt(0);
        assertEquals(time, booked.getText().toString());
        // A booked slot is struck through as well as disabled, while the next slot stays
        // selectable.
        assertTrue((booked.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertTrue(grid.getChildAt(1).isEnabled());
    }

    @Test
    public void continueWithoutProfileShowsToast() {
        Fragment appointment = openTab();
        // No profile row exists for the user, so Continue only shows a toast and the tab stays on
        // AppointmentFragment.
        appointment.requireView().findViewById(R.id.continueBtn).performClick();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Please create profile in Profile section", ShadowToast.getTextOfLatestToast());
        assertTrue(current() instanceof AppointmentFragment);
    }

    @Test
    public void detailsRefuseMissingOrWrongInput() {
        TestSupport.addRow(backend, "profiles", "user_id", "1", "email", TestSupport.EMAIL);
        openTab();
        AppointmentDetailsFragment details = continueToDetails();
        EditText whatsapp = details.requireView().findViewById(R.id.whatsappEt);
        EditText reason = details.requireView().findViewById(R.id.reasonEt);
        View next = details.requireView().findViewById(R.id.continueBtn);

        // Validation stops at the first problem: with both fields empty only the WhatsApp field
        // gets an error.
        next.performClick();
        assertEquals("Enter WhatsApp Number", whatsapp.getError().toString());
        assertNull(reason.getError());

        // Five digits pass the empty check, so the next click reports the missing reason before
        // the length.
        whatsapp.setText("98765");
        next.performClick();
        assertEquals("Please enter reason for appointment", reason.getError().toString());

        reason.setText("Stress at work");
        next.performClick();
        // Only once the reason is present is the 10-digit rule applied to the WhatsApp number.
        assertEquals("Enter Valid 10 Digit Number", whatsapp.getError().toString());

        whatsapp.setText("9876543210");
        next.performClick();
        // Date and time problems are toasts, not field errors, and are checked after the text
        // fields.
        assertEquals("Please Select Date", ShadowToast.getTextOfLatestToast());

        // Picking a date without a slot moves the failure on to the time.
        dates(details).getChildAt(1).performClick();
        next.performClick();
        assertEquals("Please Select Time", ShadowToast.getTextOfLatestToast());

        // a slot picked before the booked slots arrive is let go once it shows booked
        synchronized (backend) {
            // Clicking while holding the backend's monitor lets the slot be picked and the other
            // user's booking added before the booked slots for this date come back.
            dates(details).getChildAt(2).performClick();
            TextView slot = (TextView) slots(details).getChildAt(0);
            slot.performClick();
            // selectedDate is read from the fragment so the other booking uses the exact date
            // string the screen sends.
            bookedByAnother(details.selectedDate, slot.getText().toString());
        }
        // Once the picked slot shows booked, the selection is dropped, so Continue stays on the
        // details screen.
        TestSupport.waitUntil(() -> !slots(details).getChildAt(0).isEnabled());
        next.performClick();
        // Idling runs any navigation Continue might have posted before the screen is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(current() instanceof AppointmentDetailsFragment);
    }

    @Test
    public void refusedOrFailedBookingStaysOnPaymentAndSaysWhy() {
        TestSupport.addRow(backend, "profiles", "user_id", "1", "email", TestSupport.EMAIL);
        openTab();
        AppointmentDetailsFragment details = continueToDetails();
        String time = toPayment(details);
        View book = current().requireView().findViewById(R.id.bookBtn);

        // someone else took the slot meanwhile
        bookedByAnother(details.selectedDate, time);
        book.performClick();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This slot is already booked", ShadowToast.getTextOfLatestToast());

        // Cleared so the next wait sees only the second toast.
        ShadowToast.reset();
        synchronized (backend) {
            backend.tables.remove("appointments"); // the server fails
        }
        book.performClick();
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // A failing HTTP status shows the Volley error's string form, here the ServerError class
        // name.
        assertEquals("com.android.volley.ServerError", ShadowToast.getTextOfLatestToast());
        // Neither failure leaves the payment screen.
        assertTrue(current() instanceof PaymentFragment);
    }

    @Test
    public void pastAppointmentsShowEmptyTextOrStatuses() {
        PastAppointmentsActivity empty = pastAppointments();
        // With no rows for the user the empty text shows and the list is hidden.
        TestSupport.waitUntil(() -> empty.findViewById(R.id.emptyText).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, empty.findViewById(R.id.appointmentRv).getVisibility());

        // These rows are added after the first screen loaded, so a second activity is built to
        // fetch them.
        TestSupport.addRow(backend, "appointments", "id", "1", "user_id", "1", "appointment_type", "Chat",
                "appointment_date", "05 Jan 2026", "appointment_time", "11:00 AM",
                "status", "approved", "created_at", "2026-01-01 10:00:00");
        TestSupport.addRow(backend, "appointments", "id", "2", "user_id", "1", "appointment_type", "In-person",
                "appointment_date", "06 Jan 2026", "appointment_time", "02:30 PM",
                "status", "rejected", "created_at", "2026-01-02 10:00:00");
        PastAppointmentsActivity activity = pastAppointments();
        RecyclerView list = activity.findViewById(R.id.appointmentRv);
        TestSupport.waitUntil(() -> list.getChildCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.emptyText).getVisibility());
        // newest first: the rejected in-person one, then the approved chat
        assertStatus(list.getChildAt(0), "Rejected", "#EF4444", R.drawable.ic_person);
        assertStatus(list.getChildAt(1), "Approved", "#22C55E", R.drawable.ic_chat);
    }

    /**
     * Checks one list item: its status label, the fill colour of the label's GradientDrawable, and
     * the resource id of the type icon.
     */
    private void assertStatus(View item, String status, String colour, int icon) {
        TextView statusText = item.findViewById(R.id.statusText);
        assertEquals(status, statusText.getText().toString());
        // Colours are compared as parsed ints, read from the drawable's colour state list default.
        assertEquals(Color.parseColor(colour),
                ((GradientDrawable) statusText.getBackground()).getColor().getDefaultColor());
        ImageView typeIcon = item.findViewById(R.id.typeIcon);
        assertEquals(icon, shadowOf(typeIcon.getDrawable()).getCreatedFromResId());
    }

    private Fragment current() {
        // The fragment currently filling the dashboard's frameLayout, or null when none is there.
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /**
     * The click's fragment change is not immediate, so this waits for AppointmentFragment before
     * returning it.
     */
    private Fragment openTab() {
        dashboard.findViewById(R.id.appointmentLayout).performClick();
        TestSupport.waitUntil(() -> current() instanceof AppointmentFragment);
        return current();
    }

    private AppointmentDetailsFragment continueToDetails() {
        current().requireView().findViewById(R.id.continueBtn).performClick();
        // Same wait pattern: the details screen replaces the tab only after Continue's checks
        // pass.
        TestSupport.waitUntil(() -> current() instanceof AppointmentDetailsFragment);
        return (AppointmentDetailsFragment) current();
    }

    /** Fills in the details with the first slot two days on and continues to payment; returns its time. */
    private String toPayment(AppointmentDetailsFragment details) {
        ((EditText) details.requireView().findViewById(R.id.whatsappEt)).setText("9123456789");
        ((EditText) details.requireView().findViewById(R.id.reasonEt)).setText("Trouble sleeping");
        dates(details).getChildAt(2).performClick(); // never today, so slots start at 11:00
        TextView slot = (TextView) slots(details).getChildAt(0);
        String time = slot.getText().toString();
        // The slot is clicked before Continue so the details screen has both date and time
        // selected.
        slot.performClick();
        details.requireView().findViewById(R.id.continueBtn).performClick();
        TestSupport.waitUntil(() -> current() instanceof PaymentFragment);
        return time;
    }

    /** Another user's pending appointment in the slot at date and time. */
    private void bookedByAnother(String date, String time) {
        // Id 9 and user 2 keep this row apart from any booking user 1 makes.
        TestSupport.addRow(backend, "appointments", "id", "9", "user_id", "2",
                "appointment_date", date, "appointment_time", time, "status", "pending");
    }

    private PastAppointmentsActivity pastAppointments() {
        // Each call builds a fresh activity, so it fetches the list anew.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PastAppointmentsActivity.class);
        return Robolectric.buildActivity(PastAppointmentsActivity.class, intent).setup().get();
    }

    private static String text(Fragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    private static LinearLayout dates(Fragment details) {
        // One child per selectable day, indexed from 0; toPayment uses child 2.
        return details.requireView().findViewById(R.id.dateContainer);
    }

    private static GridLayout slots(Fragment details) {
        // The time slots for the selected date, in order, each a TextView.
        return details.requireView().findViewById(R.id.timeContainer);
    }
}
