/*
 * Shows the signed-in user's appointments fetched from a server. onCreate wires the views and the
 * Volley queue, then calls loadAppointments, which posts the stored user id. The reply is a JSON
 * array that is parsed into AppointmentModel objects in the shared list. A new
 * PastAppointmentAdapter then displays that list, or an empty-state text is shown in its place
 * when nothing came back. onDestroy cancels pending requests and stops the queue, so no reply is
 * handled after the screen is gone.
 */
package in.soldato.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PastAppointmentsActivity extends AppCompatActivity {

    RecyclerView appointmentRv;

    TextView emptyText;

    /**
     * Created once in onCreate and refilled by each successful response. The adapter is given this
     * same instance, not a copy.
     */
    ArrayList<AppointmentModel> list;

    /**
     * One queue per activity instance, created in onCreate and stopped in onDestroy.
     */
    RequestQueue queue;

    String URL =
            "https://appointments.example/api/get_user_appointments.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_past_appointments);

        appointmentRv =
                findViewById(R.id.appointmentRv);

        emptyText =
                findViewById(R.id.emptyText);

        ImageView backArrow =
                findViewById(R.id.backArrow);

        list =
                new ArrayList<>();

        // Must exist before loadAppointments runs at the end of onCreate, because that method adds
        // its request to this queue.
        queue =
                Volley.newRequestQueue(this);

        // Gives a vertical list. Without a layout manager the RecyclerView lays out no rows.
        appointmentRv.setLayoutManager(
                new LinearLayoutManager(this)
        );

        // BACK BUTTON
        backArrow.setOnClickListener(v -> {

            finish();

        });

        // Runs on every onCreate, so a recreated activity, for example after rotation, sends a
        // fresh request.
        loadAppointments();

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The always-true filter matches every queued or in-flight request. Volley then skips
        // their listeners, so none of them touch views or show a Toast after the activity is
        // destroyed.
        queue.cancelAll(request -> true);

        queue.stop();

    }

    private void loadAppointments() {

        StringRequest request =
                new StringRequest(
                        Request.Method.POST,
                        URL,

                        // =====================
                        // SUCCESS RESPONSE
                        // =====================
                        response -> {

                            try {

                                // Throws if the body is not a JSON array, for example an error
                                // object, and that lands in the catch below.
                                JSONArray array =
                                        new JSONArray(response);

                                // Cleared first so a repeated load replaces the rows instead of
                                // appending duplicates.
                                list.clear();

                                for(int i = 0; i < array.length(); i++){

                                    // getString throws if any of the five keys is missing, which
                                    // aborts the whole parse rather than skipping one row. The
                                    // values go to the constructor in the order type, date, time,
                                    // status, created_at.
                                    JSONObject obj =
                                            array.getJSONObject(i);

                                    // =========================
                                    // APPOINTMENT MODEL
                                    // =========================

                                    AppointmentModel model =
                                            new AppointmentModel(

                                                    obj.getString(
                                                            "appointment_type"
                                                    ),

                                                    obj.getString(
                                                            "appointment_date"
                                                    ),

                                                    obj.getString(
                                                            "appointment_time"
                                                    ),

                                                    obj.getString(
                                                            "status"
                                                    ),

                                                    obj.getString(
                                                            "created_at"
                                                    )
                                            );

                                    list.add(model);
                                }

                                // A fresh adapter is attached after every successful parse instead
                                // of notifying an existing one.
                                PastAppointmentAdapter adapter =
                                        new PastAppointmentAdapter(list);

                                appointmentRv.setAdapter(adapter);

                                // EMPTY STATE
                                if(list.size() == 0){

                                    // With zero rows the list is hidden and the empty message is
                                    // shown, and otherwise the reverse, so exactly one of the two
                                    // is visible.
                                    emptyText.setVisibility(View.VISIBLE);

                                    appointmentRv.setVisibility(
                                            View.GONE
                                    );

                                } else{

                                    emptyText.setVisibility(
                                            View.GONE
                                    );

                                    appointmentRv.setVisibility(
                                            View.VISIBLE
                                    );

                                }

                            } catch(Exception e){

                                // A parse failure reaches the user as a long Toast with the
                                // exception text.
                                e.printStackTrace();

                                Toast.makeText(
                                        this,
                                        e.toString(),
                                        Toast.LENGTH_LONG
                                ).show();

                            }

                        },

                        // =====================
                        // ERROR RESPONSE
                        // =====================
                        error -> {

                            // Network and HTTP errors only produce a Toast. Nothing retries, and
                            // the empty-state text is left as it was.
                            error.printStackTrace();

                            Toast.makeText(
                                    this,
                                    error.toString(),
                                    Toast.LENGTH_LONG
                            ).show();

                        }
                ){

                    // Volley calls this while building the POST body, so the user id is read when
                    // the request is sent, not when it is created.
                    @Override
                    protected Map<String, String> getParams()
                            throws AuthFailureError {

                        Map<String, String> params =
                                new HashMap<>();

                        // GET USER ID
                        SharedPreferences prefs =
                                getSharedPreferences(
                                        "BTCA_APP",
                                        MODE_PRIVATE
                                );

                        // A missing id falls back to an empty string, which is still sent as
                        // user_id.
                        String user_id =
                                prefs.getString(
                                        "user_id",
                                        ""
                                );

                        params.put(
                                "user_id",
                                user_id
                        );

                        return params;

                    }

                };

        // Adding the request to the queue starts it. The listeners run later on the main thread,
        // so this method returns before any rows exist.
        queue.add(request);

    }
}
