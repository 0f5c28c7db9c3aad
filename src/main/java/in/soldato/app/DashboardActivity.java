/*
 * Hosts the bottom-tab dashboard: four tabs swap fragments into the shared frame container, and
 * resetTabs clears every tab's highlight before the tapped tab is styled as active. On creation it
 * asks the server whether the stored email belongs to a psychologist and, if so, dims and disables
 * the Appointment tab. The Profile tab repeats that lookup to choose between the psychologist
 * profile screen and the regular profile fragment. The Appointment tab posts the stored user_id
 * and shows a success screen when an appointment exists, otherwise the booking fragment. All
 * requests share one queue that is cancelled and stopped in onDestroy.
 */
package in.soldato.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity {

    LinearLayout homeTab, appointmentLayout, profileLayout, settingsLayout;

    ImageView homeIcon;

    TextView homeText, appointmentText, profileText, settingsText;
    String CHECK_APPOINTMENT_URL = "https://counselling-api.example/api/check_appointment.php";
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard);

        homeTab = findViewById(R.id.homeTab);
        appointmentLayout = findViewById(R.id.appointmentLayout);
        profileLayout = findViewById(R.id.profileLayout);
        settingsLayout = findViewById(R.id.settingsLayout);

        homeIcon = findViewById(R.id.homeIcon);

        homeText = findViewById(R.id.homeText);
        appointmentText = findViewById(R.id.appointmentText);
        profileText = findViewById(R.id.profileText);
        settingsText = findViewById(R.id.settingsText);

        queue = Volley.newRequestQueue(this);

        // Sent before the first fragment loads; the reply arrives later, so the Appointment tab
        // stays usable until then.
        checkPsychologistStatus();

        loadFragment(new HomeFragment());

        homeTab.setOnClickListener(v -> {

            resetTabs();

            homeTab.setBackgroundResource(R.drawable.active_tab_bg);

            homeText.setTextColor(Color.parseColor("#2E2D32"));

            loadFragment(new HomeFragment());

        });


        appointmentLayout.setOnClickListener(v -> {

            resetTabs();

            appointmentLayout.setBackgroundResource(R.drawable.active_tab_bg);

            appointmentText.setTextColor(Color.parseColor("#2E2D32"));

            // The fragment is chosen only once the server answers; until then the tab is
            // highlighted but the previous fragment stays on screen.
            checkAppointmentStatus();

        });

        profileLayout.setOnClickListener(v -> {

            resetTabs();

            profileLayout.setBackgroundResource(R.drawable.active_tab_bg);

            profileText.setTextColor(Color.parseColor("#2E2D32"));

            checkPsychologistAndOpen();

        });

        settingsLayout.setOnClickListener(v -> {

            resetTabs();

            settingsLayout.setBackgroundResource(R.drawable.active_tab_bg);

            settingsText.setTextColor(Color.parseColor("#2E2D32"));

            loadFragment(new SettingsFragment());

        });

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Cancelling first keeps callbacks from running loadFragment on a destroyed activity.
        queue.cancelAll(request -> true);

        queue.stop();
    }

    /**
     * Replaces without adding to the back stack, so tab switches are not replayed by Back; returns
     * false only for a null fragment, and the callers ignore the result.
     */
    private boolean loadFragment(Fragment fragment) {

        if (fragment != null) {

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.frameLayout, fragment)
                    .commitAllowingStateLoss();

            return true;
        }

        return false;

    }

    private void resetTabs() {

        homeTab.setBackground(null);
        appointmentLayout.setBackground(null);
        profileLayout.setBackground(null);
        settingsLayout.setBackground(null);

        // The same inactive colour for every label, after which the tapped tab's label gets the
        // active colour.
        homeText.setTextColor(Color.parseColor("#8B8682"));
        appointmentText.setTextColor(Color.parseColor("#8B8682"));
        profileText.setTextColor(Color.parseColor("#8B8682"));
        settingsText.setTextColor(Color.parseColor("#8B8682"));

    }

    /**
     * Any response body containing "yes" opens the psychologist profile activity; every other
     * body, and any network error, shows the regular profile fragment.
     */
    private void checkPsychologistAndOpen() {

        SharedPreferences prefs = getSharedPreferences("BTCA_APP", MODE_PRIVATE);

        String email = prefs.getString("email", "");

        String URL =
                "https://counselling-api.example/api/get_psychologist_status.php?email=" + Uri.encode(email);

        StringRequest request = new StringRequest(

                Request.Method.GET,

                URL,

                response -> {

                    if (response.contains("yes")) {

                        Intent intent = new Intent(
                                DashboardActivity.this,
                                PsychologistProfileActivity.class
                        );

                        // Starts a separate activity, leaving the dashboard underneath with the
                        // Profile tab still highlighted.
                        startActivity(intent);

                    } else {

                        loadFragment(new ProfileFragment());

                    }

                },

                error -> {

                    loadFragment(new ProfileFragment());

                }
        );

        queue.add(request);
    }

    /**
     * Only ever disables the Appointment tab; a network error is ignored, so the tab then stays
     * usable.
     */
    private void checkPsychologistStatus() {

        SharedPreferences prefs = getSharedPreferences("BTCA_APP", MODE_PRIVATE);

        String email = prefs.getString("email", "");

        String URL =
                "https://counselling-api.example/api/get_psychologist_status.php?email=" + Uri.encode(email);

        StringRequest request = new StringRequest(

                Request.Method.GET,

                URL,

                response -> {

                    if (response.contains("yes")) {

                        // A disabled view does not fire its click listener, so the Appointment
                        // handler cannot run for a psychologist.
                        appointmentLayout.setEnabled(false);
                        appointmentLayout.setAlpha(0.5f);

                    }

                },

                error -> { }

        );

        queue.add(request);
    }

    /**
     * Only a "status" of "exists" shows the success screen; a network error, unparsable JSON or a
     * missing key all fall back to the booking fragment.
     */
    private void checkAppointmentStatus() {

        StringRequest request = new StringRequest(
                Request.Method.POST,
                CHECK_APPOINTMENT_URL,
                response -> {

                    try {

                        JSONObject obj = new JSONObject(response);

                        String status = obj.getString("status");

                        if (status.equals("exists")) {

                            // ✅ APPOINTMENT FOUND
                            loadFragment(new SuccessFragment());

                        } else {

                            // ⚠️ NO APPOINTMENT
                            loadFragment(new AppointmentFragment());

                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                        loadFragment(new AppointmentFragment());
                    }

                },
                error -> loadFragment(new AppointmentFragment())
        ) {

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                SharedPreferences prefs =
                        getSharedPreferences("BTCA_APP", MODE_PRIVATE);

                // Read when Volley builds the body; an empty string is posted if no user_id was
                // stored.
                String userId = prefs.getString("user_id", "");

                params.put("user_id", userId);

                return params;
            }
        };

        queue.add(request);
    }
}
