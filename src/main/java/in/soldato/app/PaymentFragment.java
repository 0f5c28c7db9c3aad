/*
 * Shows a summary of an appointment the user is about to book, then submits it. onCreateView reads
 * five values from the fragment arguments into fields and fills the summary views. It also picks
 * an icon for the type and wires the back and book buttons. bookAppointment posts those fields
 * together with the stored user id. A JSON reply whose status is "success" swaps in
 * SuccessFragment, and anything else shows a Toast. onDestroyView cancels and stops the queue that
 * onCreateView created.
 */
package in.soldato.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PaymentFragment extends Fragment {

    TextView typeText;

    TextView whatsappText;

    TextView reasonText;

    TextView dateText;

    TextView timeText;

    ImageView typeIcon;

    ImageView backBtn;

    TextView bookBtn;

    RequestQueue queue;

    /**
     * These five fields start as empty strings and keep that value when no arguments were
     * supplied. getParams reads them at send time.
     */
    String type = "";

    String whatsapp = "";

    String reason = "";

    String date = "";

    String time = "";

    String URL =
            "https://appointments.example/api/book_appointment.php";

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {

        View view = inflater.inflate(
                R.layout.fragment_payment,
                container,
                false
        );

        typeText =
                view.findViewById(R.id.typeText);

        whatsappText =
                view.findViewById(R.id.whatsappText);

        reasonText =
                view.findViewById(R.id.reasonText);

        dateText =
                view.findViewById(R.id.dateText);

        timeText =
                view.findViewById(R.id.timeText);

        backBtn =
                view.findViewById(R.id.backBtn);

        bookBtn =
                view.findViewById(R.id.bookBtn);

        typeIcon =
                view.findViewById(R.id.typeIcon);

        // Created per view and paired with the stop in onDestroyView, so a view rebuilt from the
        // back stack gets a new queue.
        queue =
                Volley.newRequestQueue(requireContext());

        // GET DATA

        if(getArguments() != null){

            // Whoever creates this fragment supplies the keys type, whatsapp, reason, date and
            // time. Bundle.getString returns null for any key that is absent.
            type =
                    getArguments().getString("type");

            whatsapp =
                    getArguments().getString("whatsapp");

            reason =
                    getArguments().getString("reason");

            date =
                    getArguments().getString("date");

            time =
                    getArguments().getString("time");

            typeText.setText(type);

            // ICON SYSTEM

            if(type.equals("Chat")){

                // Uses the same exact, case-sensitive matching as the list adapter. Chat, Audio
                // and Video get their own icons, and any other type gets the person icon.
                typeIcon.setImageResource(
                        R.drawable.ic_chat
                );

            } else if(type.equals("Audio")){

                typeIcon.setImageResource(
                        R.drawable.ic_call
                );

            } else if(type.equals("Video")){

                typeIcon.setImageResource(
                        R.drawable.ic_video
                );

            } else{

                typeIcon.setImageResource(
                        R.drawable.ic_person
                );

            }

            whatsappText.setText(whatsapp);

            reasonText.setText(reason);

            dateText.setText(date);

            timeText.setText(time);

        }

        // BACK

        backBtn.setOnClickListener(v -> {

            // Pops the top back-stack entry. This returns to the previous screen only if this
            // fragment was added with addToBackStack.
            requireActivity()
                    .getSupportFragmentManager()
                    .popBackStack();

        });

        // BOOK

        bookBtn.setOnClickListener(v -> {

            // Each tap posts a separate request built from the current field values.
            bookAppointment();

        });

        return view;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Skips the listeners of pending requests, so a late reply cannot call requireActivity or
        // getContext after the view is gone.
        queue.cancelAll(request -> true);

        queue.stop();
    }

    private void bookAppointment(){

        StringRequest request =
                new StringRequest(
                        Request.Method.POST,
                        URL,

                        response -> {

                            try{

                                // The body must be a JSON object with a string "status". A body
                                // that is not JSON, or one missing that key, throws into the catch
                                // below.
                                JSONObject obj =
                                        new JSONObject(response);

                                if(
                                        obj.getString("status")
                                                .equals("success")
                                ){

                                    SuccessFragment successFragment =
                                            new SuccessFragment();

                                    // Replaces whatever fills R.id.frameLayout and records the
                                    // change on the back stack, so Back returns to this summary.
                                    // commitAllowingStateLoss lets the commit go through even
                                    // after the activity has saved its state, but the transaction
                                    // is then not restored with that state.
                                    requireActivity()
                                            .getSupportFragmentManager()
                                            .beginTransaction()
                                            .replace(
                                                    R.id.frameLayout,
                                                    successFragment
                                            )
                                            .addToBackStack(null)
                                            .commitAllowingStateLoss();

                                } else {

                                    // Any status other than "success" shows the server's
                                    // "message", or the raw response body when that key is absent.
                                    Toast.makeText(
                                            getContext(),
                                            obj.optString("message", response),
                                            Toast.LENGTH_LONG
                                    ).show();

                                }

                            } catch(Exception e){

                                // A parse error reaches the user as the exception text.
                                e.printStackTrace();

                                Toast.makeText(
                                        getContext(),
                                        e.toString(),
                                        Toast.LENGTH_LONG
                                ).show();

                            }

                        },

                        error -> Toast.makeText(
                                getContext(),
                                error.toString(),
                                Toast.LENGTH_LONG
                        ).show()
                ){

                    // Builds the form body at send time from the stored user id and the five
                    // fields. The server keys differ from the argument keys, for example reason is
                    // sent as reason_for_appointment and type as appointment_type.
                    @Override
                    protected Map<String, String> getParams()
                            throws AuthFailureError {

                        Map<String, String> params =
                                new HashMap<>();

                        // GET USER ID
                        String user_id =
                                requireActivity()
                                        .getSharedPreferences(
                                                "BTCA_APP",
                                                Context.MODE_PRIVATE
                                        )
                                        .getString(
                                                "user_id",
                                                ""
                                        );

                        // An absent stored id is sent as an empty string.
                        params.put("user_id", user_id);

                        params.put(
                                "appointment_type",
                                type
                        );

                        params.put(
                                "whatsapp",
                                whatsapp
                        );

                        params.put(
                                "reason_for_appointment",
                                reason
                        );

                        params.put(
                                "appointment_date",
                                date
                        );

                        params.put(
                                "appointment_time",
                                time
                        );

                        return params;

                    }

                };

        // Queues the POST, and the outcome arrives later through the listeners above.
        queue.add(request);

    }

}
