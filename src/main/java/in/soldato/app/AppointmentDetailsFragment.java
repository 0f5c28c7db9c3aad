/*
 * Collects the details of a consultation booking (a WhatsApp number, a reason, a date and a
 * half-hour time slot) and hands them to PaymentFragment. onCreateView reads the consultation type
 * from the arguments, builds a strip of 120 date cards through loadDates and a first slot grid
 * through loadTimeSlots, then wires the back and continue buttons. Tapping a date stores it in
 * selectedDate, rebuilds the slot grid for that day and asks the server for that day's booked
 * times, which updateBookedSlots then greys out. The selection fields are shared state: the click
 * listeners write them and the continue handler reads them. The Volley queue built in onCreateView
 * is shut down in onDestroyView.
 */
package in.soldato.app;

import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;

public class AppointmentDetailsFragment extends Fragment {

    TextView typeText;
    EditText whatsappEt;
    EditText reasonEt;
    LinearLayout dateContainer;
    /**
     * Card currently drawn as selected; the date listener resets it before marking the new card,
     * so at most one date card is highlighted.
     */
    LinearLayout selectedDateCard;
    GridLayout timeContainer;
    /**
     * Slot view currently drawn as selected; it is reset to null whenever the grid is rebuilt or
     * the picked slot turns out to be booked.
     */
    TextView selectedTimeView;
    ImageView typeIcon;
    TextView continueBtn;
    ImageView backBtn;
    /**
     * Created for each view in onCreateView and stopped in onDestroyView, so a request still
     * pending when the view goes away is cancelled rather than delivered to detached views.
     */
    RequestQueue queue;

    /**
     * An empty string means nothing is chosen yet; the continue handler checks selectedDate and
     * selectedTime for emptiness before moving on.
     */
    String selectedType = "";
    /**
     * Holds the dd MMM yyyy text built in loadDates, which loadTimeSlots parses back with the same
     * pattern and default locale.
     */
    String selectedDate = "";
    String selectedTime = "";

    String CHECK_PROFILE_URL = "https://booking.example/api/check_profile.php";
    /**
     * Times reported as taken for the selected date; updateBookedSlots matches them exactly
     * against the hh:mm a text of each slot view, so both sides must produce the same string.
     */
    ArrayList<String> bookedSlots = new ArrayList<>();
    /**
     * Queried with the selected date appended as a date query parameter.
     */
    String BOOKED_SLOTS_URL =
            "https://booking.example/api/get_booked_slots.php";

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View view =
                inflater.inflate(
                        R.layout.fragment_appointment_details,
                        container,
                        false
                );
        typeText =
                view.findViewById(R.id.typeText);

        whatsappEt =
                view.findViewById(R.id.whatsappEt);

        reasonEt =
                view.findViewById(R.id.reasonEt);

        dateContainer =
                view.findViewById(R.id.dateContainer);

        timeContainer =
                view.findViewById(R.id.timeContainer);

        typeIcon =
                view.findViewById(R.id.typeIcon);

        continueBtn =
                view.findViewById(R.id.continueBtn);

        backBtn =
                view.findViewById(R.id.backBtn);

        queue =
                Volley.newRequestQueue(requireContext());

        // The type argument decides both the label and the icon; any value other than Chat, Audio
        // or Video falls back to the person icon.
        if (getArguments() != null) {

            selectedType =
                    getArguments()
                            .getString("type");

            typeText.setText(selectedType);

            if (selectedType.equals("Chat")) {

                typeIcon.setImageResource(
                        R.drawable.ic_chat
                );

            } else if (
                    selectedType.equals("Audio")
            ) {

                typeIcon.setImageResource(
                        R.drawable.ic_call
                );

            } else if (
                    selectedType.equals("Video")
            ) {

                typeIcon.setImageResource(
                        R.drawable.ic_video
                );

            } else {

                typeIcon.setImageResource(
                        R.drawable.ic_person
                );
            }
        }

        // Dates are built before slots; with no date picked yet, loadTimeSlots starts at 11:00 and
        // skips the same-day cutoff.
        loadDates();

        loadTimeSlots();

        // Pops this screen off the back stack, returning to whatever transaction added it.
        backBtn.setOnClickListener(v -> {

            requireActivity()
                    .getSupportFragmentManager()
                    .popBackStack();
        });

        continueBtn.setOnClickListener(v -> {

            String whatsapp =
                    whatsappEt.getText()
                            .toString()
                            .trim();

            String reason =
                    reasonEt.getText()
                            .toString()
                            .trim();

            // Checks run in a fixed order and stop at the first failure, so only one error shows
            // at a time; the number is tested for emptiness before the reason but for its length
            // only after it.
            if (whatsapp.isEmpty()) {

                whatsappEt.setError(
                        "Enter WhatsApp Number"
                );

                return;
            }

            if (reason.isEmpty()) {

                reasonEt.setError(
                        "Please enter reason for appointment"
                );

                reasonEt.requestFocus();

                return;
            }

            // Only the character count is tested here, so any ten characters pass this step.
            if (whatsapp.length() != 10) {

                whatsappEt.setError(
                        "Enter Valid 10 Digit Number"
                );

                whatsappEt.requestFocus();

                return;
            }

            if (selectedDate.isEmpty()) {

                Toast.makeText(
                        getContext(),
                        "Please Select Date",
                        Toast.LENGTH_SHORT
                ).show();

                return;
            }

            if (selectedTime.isEmpty()) {

                Toast.makeText(
                        getContext(),
                        "Please Select Time",
                        Toast.LENGTH_SHORT
                ).show();

                return;
            }

            // The five collected values travel to PaymentFragment in its arguments under the keys
            // type, whatsapp, reason, date and time.
            PaymentFragment fragment =
                    new PaymentFragment();

            Bundle bundle =
                    new Bundle();

            bundle.putString(
                    "type",
                    selectedType
            );

            bundle.putString(
                    "whatsapp",
                    whatsapp
            );

            bundle.putString(
                    "reason",
                    reason
            );

            bundle.putString(
                    "date",
                    selectedDate
            );

            bundle.putString(
                    "time",
                    selectedTime
            );

            fragment.setArguments(bundle);

            FragmentTransaction transaction =
                    requireActivity()
                            .getSupportFragmentManager()
                            .beginTransaction();

            transaction.replace(
                    R.id.frameLayout,
                    fragment
            );

            // Adding to the back stack lets the back action on the payment screen pop this
            // transaction and show this screen again.
            transaction.addToBackStack(
                    null
            );

            transaction.commit();
        });

        return view;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Cancelling every queued request first keeps response and error listeners from running
        // after the views are gone; stop then halts the queue's dispatching.
        queue.cancelAll(request -> true);

        queue.stop();
    }

    /**
     * Fills dateContainer with 120 consecutive day cards, each showing month, weekday and day of
     * month, and gives each a click listener that records its full date.
     */
    private void loadDates() {

        Calendar calendar =
                Calendar.getInstance();

        int currentHour =

                calendar.get(
                        Calendar.HOUR_OF_DAY
                );

        int currentMinute =

                calendar.get(
                        Calendar.MINUTE
                );

        // After 18:00 the first card is tomorrow: at 18:01 the calendar moves ahead one day, while
        // at exactly 18:00 today is still offered.
        if (
                currentHour > 18
                        ||
                        (currentHour == 18
                                &&
                                currentMinute > 0)
        ) {

            calendar.add(
                    Calendar.DAY_OF_MONTH,
                    1
            );
        }

        SimpleDateFormat monthFormat =
                new SimpleDateFormat(
                        "MMM",
                        Locale.getDefault()
                );

        SimpleDateFormat weekFormat =
                new SimpleDateFormat(
                        "EEE",
                        Locale.getDefault()
                );

        SimpleDateFormat dayFormat =
                new SimpleDateFormat(
                        "dd",
                        Locale.getDefault()
                );

        SimpleDateFormat fullFormat =
                new SimpleDateFormat(
                        "dd MMM yyyy",
                        Locale.getDefault()
                );

        int width =
                dpToPx(40);

        int height =
                dpToPx(40);

        // The calendar advances one day at the end of each pass, so card i shows the first offered
        // day plus i days, with month and year rollovers handled by Calendar.
        for (int i = 0; i < 120; i++) {

            LinearLayout card =
                    new LinearLayout(
                            getContext()
                    );

            card.setOrientation(
                    LinearLayout.VERTICAL
            );

            card.setGravity(
                    Gravity.CENTER
            );

            GridLayout.LayoutParams params =
                    new GridLayout.LayoutParams();

            params.width =
                    dpToPx(88);

            params.height =
                    GridLayout.LayoutParams.WRAP_CONTENT;

            params.setMargins(
                    dpToPx(6),
                    dpToPx(6),
                    dpToPx(6),
                    dpToPx(6)
            );

            params.setMargins(
                    0,
                    0,
                    dpToPx(10),
                    0
            );

            card.setLayoutParams(
                    params
            );

            card.setPadding(
                    dpToPx(8),
                    dpToPx(10),
                    dpToPx(8),
                    dpToPx(10)
            );

            // Every card starts unselected; only a tapped card gets the selected drawable.
            card.setBackgroundResource(
                    R.drawable.appointment_unselected_bg
            );

            TextView month =
                    new TextView(
                            getContext()
                    );

            // Month and weekday are upper-cased after formatting in the default locale, so their
            // text follows the device language.
            month.setText(

                    monthFormat
                            .format(
                                    calendar.getTime()
                            )
                            .toUpperCase()
            );

            month.setTextSize(17);

            month.setTextColor(
                    Color.parseColor(
                            "#2E2D32"
                    )
            );

            TextView week =
                    new TextView(
                            getContext()
                    );

            week.setText(

                    weekFormat
                            .format(
                                    calendar.getTime()
                            )
                            .toUpperCase()
            );

            week.setTextSize(16);

            week.setTextColor(
                    Color.parseColor(
                            "#6B7280"
                    )
            );

            TextView day =
                    new TextView(
                            getContext()
                    );

            day.setText(

                    dayFormat.format(
                            calendar.getTime()
                    )
            );

            day.setTextSize(24);

            day.setTypeface(
                    null,
                    Typeface.BOLD
            );

            day.setTextColor(
                    Color.parseColor(
                            "#111827"
                    )
            );

            day.setPadding(
                    0,
                    dpToPx(4),
                    0,
                    0
            );

            day.setGravity(
                    Gravity.CENTER
            );

            week.setGravity(
                    Gravity.CENTER
            );

            month.setGravity(
                    Gravity.CENTER
            );

            card.addView(month);

            card.addView(week);

            card.addView(day);

            // Computed in each pass so each listener captures its own day's string rather than the
            // calendar, which keeps moving.
            String fullDate =

                    fullFormat.format(
                            calendar.getTime()
                    );

            // Resets the previous card, records this one, then rebuilds the slot grid before
            // requesting booked times, so the answer is applied to views built for this date.
            card.setOnClickListener(v -> {

                if (selectedDateCard != null) {

                    selectedDateCard.setBackgroundResource(
                            R.drawable.appointment_unselected_bg
                    );
                }

                selectedDateCard = card;

                selectedDate = fullDate;

                loadTimeSlots();
                loadBookedSlots();

                card.setBackgroundResource(
                        R.drawable.appointment_selected_bg
                );
            });

            dateContainer.addView(card);

            calendar.add(
                    Calendar.DAY_OF_MONTH,
                    1
            );
        }
    }

    /**
     * Rebuilds the grid with one view per half hour from a start time up to, but not including,
     * 18:00.
     */
    private void loadTimeSlots() {

        timeContainer.removeAllViews();

        // The slot views are rebuilt, so an earlier time pick no longer applies
        selectedTimeView = null;
        selectedTime = "";

        Calendar current =
                Calendar.getInstance();

        int currentHour =
                current.get(
                        Calendar.HOUR_OF_DAY
                );

        int currentMinute =
                current.get(
                        Calendar.MINUTE
                );

        // Default start, used for a future date, for no selected date, and when parsing fails.
        int startHour = 11;
        int startMinute = 0;

        Calendar selected =
                Calendar.getInstance();

        try {

            SimpleDateFormat sdf =
                    new SimpleDateFormat(
                            "dd MMM yyyy",
                            Locale.getDefault()
                    );

            if (!selectedDate.isEmpty()) {

                selected.setTime(
                        sdf.parse(selectedDate)
                );

                Calendar today =
                        Calendar.getInstance();

                // The same day of year and the same year mean the picked date is today, which
                // moves the start hour forward.
                boolean isToday =

                        selected.get(
                                Calendar.DAY_OF_YEAR
                        )
                                ==
                                today.get(
                                        Calendar.DAY_OF_YEAR
                                )

                                &&

                                selected.get(
                                        Calendar.YEAR
                                )
                                        ==
                                        today.get(
                                                Calendar.YEAR
                                        );

                if (isToday) {

                    // Rounds the current time up to the next full hour: at 14:20 the start is
                    // 15:00, while at 14:00 it stays 14:00.
                    if (currentMinute > 0) {

                        startHour =
                                currentHour + 1;

                        startMinute = 0;

                    } else {

                        startHour =
                                currentHour;

                        startMinute = 0;
                    }

                    // Clamped to the 11:00 opening, so at 09:15 the start is 11:00 and the day has
                    // 14 slots, 11:00 to 17:30.
                    if (startHour < 11) {
                        startHour = 11;
                    }

                    // From 17:01 on, the rounded start reaches 18 and today gets an empty grid;
                    // this return comes after removeAllViews, so no earlier slots stay shown.
                    if (startHour >= 18) {
                        return;
                    }
                }
            }

        } catch (Exception e) {

            // On a parse failure the start stays at 11:00 and the full day is built.
            e.printStackTrace();
        }

        // Only hour and minute are set on a fresh instance; its date part does not matter, since
        // each slot is shown only as hh:mm a.
        Calendar slot =
                Calendar.getInstance();

        slot.set(
                Calendar.HOUR_OF_DAY,
                startHour
        );

        slot.set(
                Calendar.MINUTE,
                startMinute
        );

        // The loop ends once the hour reaches 18, so the last slot is 17:30; starting at 15:00 it
        // yields six slots, 15:00 through 17:30.
        while (

                slot.get(
                        Calendar.HOUR_OF_DAY
                ) < 18

        ) {

            addTimeSlot(slot);

            slot.add(
                    Calendar.MINUTE,
                    30
            );
        }
    }

    /**
     * Creates one clickable slot view labelled with the slot's time as hh:mm a and appends it to
     * timeContainer; that label is also the value stored in selectedTime.
     */
    private void addTimeSlot(
            Calendar slot) {

        SimpleDateFormat format =
                new SimpleDateFormat(
                        "hh:mm a",
                        Locale.getDefault()
                );

        String time =
                format.format(
                        slot.getTime()
                );

        TextView timeView =
                new TextView(
                        getContext()
                );

        GridLayout.LayoutParams params =
                new GridLayout.LayoutParams();

        // Width 0 with a column weight of 1 makes the grid split free width evenly, so the slot
        // views in a row share its width equally.
        params.width = 0;

        params.height =
                GridLayout.LayoutParams
                        .WRAP_CONTENT;

        params.columnSpec =
                GridLayout.spec(
                        GridLayout.UNDEFINED,
                        1f
                );

        params.setMargins(
                dpToPx(6),
                dpToPx(6),
                dpToPx(6),
                dpToPx(6)
        );

        timeView.setLayoutParams(
                params
        );

        timeView.setPadding(
                dpToPx(8),
                dpToPx(16),
                dpToPx(8),
                dpToPx(16)
        );

        timeView.setGravity(
                Gravity.CENTER
        );

        timeView.setText(time);

        timeView.setTextSize(14);

        timeView.setBackgroundResource(
                R.drawable.appointment_unselected_bg
        );

        // Resets the previously picked slot, then records this view and its label; a disabled slot
        // never reaches this listener.
        timeView.setOnClickListener(v -> {

            if (selectedTimeView != null) {

                selectedTimeView.setBackgroundResource(
                        R.drawable.appointment_unselected_bg
                );
            }

            selectedTimeView = timeView;

            selectedTime = time;

            timeView.setBackgroundResource(
                    R.drawable.appointment_selected_bg
            );
        });

        timeContainer.addView(timeView);
    }

    /**
     * Scales dp by the screen density and truncates: at density 2.75, 6dp gives 16.5 and returns
     * 16.
     */
    private int dpToPx(int dp) {

        return (int)
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        dp,
                        getResources()
                                .getDisplayMetrics()
                );
    }

    /**
     * Asks the server for the booked times of the current selectedDate and, if the answer parses
     * as a JSON array of strings, stores them and marks the matching slot views.
     */
    private void loadBookedSlots(){

        String date = selectedDate;

        // Uri.encode turns the spaces of the dd MMM yyyy date into %20 so it fits in the query
        // string.
        StringRequest request =
                new StringRequest(

                        Request.Method.GET,

                        BOOKED_SLOTS_URL +
                                "?date=" +
                                Uri.encode(selectedDate),

                        response -> {

                            // An answer for a date that is no longer selected is dropped.
                            if (!date.equals(selectedDate)) {
                                return;
                            }

                            try{

                                // A response that is not a JSON array throws here before clear, so
                                // the previous list and slot states stay as they were.
                                JSONArray array =
                                        new JSONArray(response);

                                bookedSlots.clear();

                                for(
                                        int i = 0;
                                        i < array.length();
                                        i++
                                ){

                                    bookedSlots.add(
                                            array.getString(i)
                                    );
                                }

                                // Applied to the slot views of the date it was asked for.
                                updateBookedSlots();

                            }
                            catch(Exception e){

                                e.printStackTrace();
                            }

                        },

                        error -> {

                            error.printStackTrace();

                            // Network or server errors show the error's text in a long toast; the
                            // slot views keep whatever state they had.
                            Toast.makeText(
                                    getContext(),
                                    error.toString(),
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                );

        queue.add(request);
    }

    /**
     * Walks every slot view and sets its enabled state, transparency and strike-through from
     * whether its text is in bookedSlots, so running it again after the list changes restores
     * slots no longer booked.
     */
    private void updateBookedSlots(){

        for(
                int i = 0;
                i < timeContainer.getChildCount();
                i++
        ){

            // Every child is created by addTimeSlot as a TextView, which this cast relies on.
            TextView slot =
                    (TextView)
                            timeContainer.getChildAt(i);

            String slotTime =
                    slot.getText().toString();

            if(
                    bookedSlots.contains(slotTime)
            ){

                // A disabled view does not run its click listener, so a booked slot cannot become
                // selectedTime through a tap; one picked before the answer came is let go.
                slot.setEnabled(false);

                // A booked slot that was already picked is cleared so the continue handler cannot
                // pass it on.
                if (slot == selectedTimeView) {

                    selectedTimeView = null;

                    selectedTime = "";

                    slot.setBackgroundResource(
                            R.drawable.appointment_unselected_bg
                    );
                }

                slot.setAlpha(0.5f);

                slot.setPaintFlags(
                        slot.getPaintFlags()
                                |
                                android.graphics.Paint
                                        .STRIKE_THRU_TEXT_FLAG
                );
            }

            else{

                slot.setEnabled(true);

                slot.setAlpha(1f);

                // Clearing only the strike-through bit leaves the view's other paint flags
                // unchanged.
                slot.setPaintFlags(
                        slot.getPaintFlags()
                                &
                                ~android.graphics.Paint
                                        .STRIKE_THRU_TEXT_FLAG
                );
            }
        }
    }
}
