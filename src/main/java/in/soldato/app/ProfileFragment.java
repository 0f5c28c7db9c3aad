/*
 * Runs the profile tab: it decides whether the signed-in user already has a profile, and it shows
 * the weekly discussion panel and lets the user register for it. On creation it binds the views
 * and hides the conditional sections. It then starts checkProfileExists, loadUserName and
 * loadCurrentDiscussion as Volley GET requests. These share one request queue and the "BTCA_APP"
 * preferences, whose email and user_id keys supply the request parameters. checkProfileExists
 * switches between the profile-choice cards with the guest discussion card and the profile menu
 * with the member discussion card. The discussion id saved by loadCurrentDiscussion is what
 * registerDiscussion later posts.
 */
package in.soldato.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

public class ProfileFragment extends Fragment {

    /**
     * Each card is shown or hidden as a group by the profile check: the choice cards appear only
     * when no profile exists, and the menu appears only when one does.
     */
    LinearLayout userCard, psychologistCard, profileMenuLayout, viewProfileCard,
            editProfileCard, pastAppointmentsCard;
    /**
     * Blocking spinner, shown only on a first check that has no cached profile answer; it must be
     * created before checkProfileExists runs.
     */
    ProgressDialog progressDialog;
    TextView titleTv, subtitleTv, greetingText, userNameText;
    /**
     * The member discussion card, shown only when a profile exists; guestDiscussionCard is its
     * counterpart for users without a profile.
     */
    LinearLayout weeklyDiscussionCard;
    LinearLayout guestDiscussionCard;
    TextView discussionInfoTv;
    TextView registerDiscussionBtn;
    // Discussion panel fields
    TextView guestDiscussionBtn;
    TextView guestTopicTv, guestDateTv, guestTimeTv, guestStatusTv;
    ImageView guestStatusIcon;
    TextView memberTopicTv, memberDateTv, memberTimeTv, memberStatusTv;
    ImageView memberStatusIcon;
    /**
     * Stays 0 until a discussion response has been parsed; registerDiscussion treats 0 as "no
     * active discussion" and refuses to post.
     */
    private int discussionId = 0;
    /**
     * One queue per view instance; onDestroyView cancels its pending requests and stops it.
     */
    RequestQueue queue;
    TextView guestAnnouncementTv;
    TextView memberAnnouncementTv;
    TextView guestParticipantsTv;
    TextView guestSeatsTv, memberParticipantsTv, memberSeatsTv, guestRegistrationEndTv, memberRegistrationEndTv;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        queue = Volley.newRequestQueue(requireContext());

        userCard = view.findViewById(R.id.userCard);
        psychologistCard = view.findViewById(R.id.psychologistCard);
        profileMenuLayout = view.findViewById(R.id.profileMenuLayout);
        viewProfileCard = view.findViewById(R.id.viewProfileCard);
        editProfileCard = view.findViewById(R.id.editProfileCard);
        pastAppointmentsCard = view.findViewById(R.id.pastAppointmentsCard);

        titleTv = view.findViewById(R.id.titleTv);
        subtitleTv = view.findViewById(R.id.subtitleTv);
        greetingText = view.findViewById(R.id.greetingText);
        userNameText = view.findViewById(R.id.userNameText);
        weeklyDiscussionCard = view.findViewById(R.id.weeklyDiscussionCard);
        guestDiscussionCard = view.findViewById(R.id.guestDiscussionCard);
        // Both discussion cards start hidden so neither flashes before the profile check picks
        // one.
        guestDiscussionCard.setVisibility(View.GONE);
        weeklyDiscussionCard.setVisibility(View.GONE);
        discussionInfoTv = view.findViewById(R.id.discussionInfoTv);
        registerDiscussionBtn = view.findViewById(R.id.registerDiscussionBtn);

        // Discussion panel view references
        guestDiscussionBtn = view.findViewById(R.id.guestDiscussionBtn);

        guestTopicTv = view.findViewById(R.id.guestTopicTv);
        guestDateTv = view.findViewById(R.id.guestDateTv);
        guestTimeTv = view.findViewById(R.id.guestTimeTv);
        guestStatusTv = view.findViewById(R.id.guestStatusTv);
        guestStatusIcon = view.findViewById(R.id.guestStatusIcon);

        memberTopicTv = view.findViewById(R.id.memberTopicTv);
        memberDateTv = view.findViewById(R.id.memberDateTv);
        memberTimeTv = view.findViewById(R.id.memberTimeTv);
        memberStatusTv = view.findViewById(R.id.memberStatusTv);
        memberStatusIcon = view.findViewById(R.id.memberStatusIcon);

        guestAnnouncementTv = view.findViewById(R.id.guestAnnouncementTv);
        memberAnnouncementTv = view.findViewById(R.id.memberAnnouncementTv);

        guestParticipantsTv = view.findViewById(R.id.guestParticipantsTv);
        // Volley delivers responses on the main thread, so this callback cannot run before
        // onCreateView returns, and by then the seat and registration-end views below are bound.
        loadCurrentDiscussion();
        guestSeatsTv = view.findViewById(R.id.guestSeatsTv);
        memberParticipantsTv = view.findViewById(R.id.memberParticipantsTv);
        memberSeatsTv = view.findViewById(R.id.memberSeatsTv);
        guestRegistrationEndTv = view.findViewById(R.id.guestRegistrationEndTv);
        memberRegistrationEndTv = view.findViewById(R.id.memberRegistrationEndTv);

        // Must exist before checkProfileExists, which may show it when no cached answer is stored.
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setMessage("Checking Profile...");
        progressDialog.setCancelable(false);
        registerDiscussionBtn.setOnClickListener(v -> registerDiscussion());
        // Users without a profile cannot register, so the guest button only explains that a
        // profile is needed.
        guestDiscussionBtn.setOnClickListener(v ->
                new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                        .setTitle("Profile Required")
                        .setMessage("Please create a profile to register for Weekly Circular Discussion.")
                        .setPositiveButton("OK", null)
                        .show());

        // Hide profile choice UI while checking
        userCard.setVisibility(View.GONE);
        // Everything stays hidden until checkProfileExists settles which set of cards applies.
        psychologistCard.setVisibility(View.GONE);
        titleTv.setVisibility(View.GONE);
        subtitleTv.setVisibility(View.GONE);
        profileMenuLayout.setVisibility(View.GONE);

        checkProfileExists();

        setGreeting();

        // USER PROFILE CARD
        userCard.setOnClickListener(v -> {

            SharedPreferences sp =
                    requireActivity().getSharedPreferences("BTCA_APP", Context.MODE_PRIVATE);

            // Records the chosen profile kind in shared preferences before the creation screen
            // opens.
            sp.edit().putString("profile_type", "user").apply();

            Intent intent =
                    new Intent(getActivity(), UserProfileActivity.class);
            startActivity(intent);
        });

        // PSYCHOLOGIST PROFILE
        psychologistCard.setOnClickListener(v -> {

            SharedPreferences sp =
                    requireActivity().getSharedPreferences("BTCA_APP", Context.MODE_PRIVATE);

            // Same as the user card, but stores "psychologist" as the profile type.
            sp.edit().putString("profile_type", "psychologist").apply();

            Intent intent =
                    new Intent(getActivity(), PsychologistProfileActivity.class);
            startActivity(intent);
        });

        // VIEW PROFILE
        viewProfileCard.setOnClickListener(v -> {

            Intent intent =
                    new Intent(getActivity(), ViewProfileActivity.class);
            startActivity(intent);

        });

        // EDIT PROFILE
        editProfileCard.setOnClickListener(v -> {

            Intent intent =
                    new Intent(getActivity(), EditProfileActivity.class);
            startActivity(intent);

        });

        // PAST APPOINTMENTS
        pastAppointmentsCard.setOnClickListener(v -> {

            Intent intent =
                    new Intent(getActivity(), PastAppointmentsActivity.class);
            startActivity(intent);

        });

        return view;
    }

    // CHECK IF PROFILE EXISTS
    private void checkProfileExists() {
        // Shows a cached answer at once when one exists and otherwise blocks with the progress
        // dialog; either way it then asks the server and rewrites the UI and the cache from the
        // reply.
        SharedPreferences sp = requireActivity().getSharedPreferences(
                "BTCA_APP",
                Context.MODE_PRIVATE
        );

        // A missing email becomes an empty string, so the request is still sent with an empty
        // parameter.
        String email = sp.getString("email", "");

        // Check for cached state to avoid progress dialog on subsequent visits
        if (sp.contains("cache_profile_exists")) {
            // The key exists only after a successful server reply; the false default is never used
            // here because contains() was checked first.
            boolean exists = sp.getBoolean("cache_profile_exists", false);

            // Show UI based on cache
            if (exists) {
                userCard.setVisibility(View.GONE);
                psychologistCard.setVisibility(View.GONE);
                titleTv.setVisibility(View.GONE);
                subtitleTv.setVisibility(View.GONE);
                guestDiscussionCard.setVisibility(View.GONE);
                weeklyDiscussionCard.setVisibility(View.VISIBLE);
                profileMenuLayout.setVisibility(View.VISIBLE);
            } else {
                userCard.setVisibility(View.VISIBLE);
                psychologistCard.setVisibility(View.VISIBLE);
                titleTv.setVisibility(View.VISIBLE);
                subtitleTv.setVisibility(View.VISIBLE);
                guestDiscussionCard.setVisibility(View.VISIBLE);
                weeklyDiscussionCard.setVisibility(View.GONE);
                profileMenuLayout.setVisibility(View.GONE);
            }
        } else if (!progressDialog.isShowing()) {
            // The dialog appears only on the very first check, when there is no cached answer to
            // show in its place.
            progressDialog.show();
        }

        String URL =
                "https://backend.example/app-api/get_profile.php?email=" + Uri.encode(email);

        JsonObjectRequest request =
                new JsonObjectRequest(
                        Request.Method.GET,
                        URL,
                        null,
                        response -> {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }

                            // Any JSON object that contains an email field counts as an existing
                            // profile; any other object counts as no profile.
                            if (response.has("email")) {
                                // Cache Profile Exists = TRUE
                                sp.edit().putBoolean("cache_profile_exists", true).apply();

                                // Completely hide profile choice UI
                                userCard.setVisibility(View.GONE);
                                psychologistCard.setVisibility(View.GONE);
                                titleTv.setVisibility(View.GONE);
                                subtitleTv.setVisibility(View.GONE);
                                guestDiscussionCard.setVisibility(View.GONE);
                                weeklyDiscussionCard.setVisibility(View.VISIBLE);
                                profileMenuLayout.setVisibility(View.VISIBLE);
                            } else {
                                // Cache Profile Exists = FALSE
                                sp.edit().putBoolean("cache_profile_exists", false).apply();

                                // Show profile choice UI
                                userCard.setVisibility(View.VISIBLE);
                                psychologistCard.setVisibility(View.VISIBLE);
                                titleTv.setVisibility(View.VISIBLE);
                                subtitleTv.setVisibility(View.VISIBLE);
                                guestDiscussionCard.setVisibility(View.VISIBLE);
                                weeklyDiscussionCard.setVisibility(View.GONE);
                                profileMenuLayout.setVisibility(View.GONE);
                                // The discussion is loaded again here so the guest card, now
                                // visible, shows fresh figures.
                                loadCurrentDiscussion();
                            }
                        },
                        error -> {
                            // A network failure falls back to the profile-choice layout but leaves
                            // the cached flag unchanged, so the next visit still starts from the
                            // last known answer.
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            error.printStackTrace();
                            // On error, default to showing profile choice
                            userCard.setVisibility(View.VISIBLE);
                            psychologistCard.setVisibility(View.VISIBLE);
                            titleTv.setVisibility(View.VISIBLE);
                            subtitleTv.setVisibility(View.VISIBLE);
                            guestDiscussionCard.setVisibility(View.VISIBLE);
                            weeklyDiscussionCard.setVisibility(View.GONE);
                            profileMenuLayout.setVisibility(View.GONE);
                        }
                );

        queue.add(request);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every queued or running request so that no callback touches the views after they
        // are gone; stop() then halts the queue's dispatch threads.
        queue.cancelAll(request -> true);
        queue.stop();
    }

    /**
     * Picks a greeting from the device's local hour: 5 to 11 is morning, 12 to 16 afternoon, 17 to
     * 20 evening, and everything else, 21 through 4, night. For example, hour 4 falls through to
     * "Good Night".
     */
    private void setGreeting() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String greeting;

        if (hour >= 5 && hour < 12) {
            greeting = "Good Morning ☀️";
        } else if (hour >= 12 && hour < 17) {
            greeting = "Good Afternoon 🌤️";
        } else if (hour >= 17 && hour < 21) {
            greeting = "Good Evening 🌙";
        } else {
            greeting = "Good Night 🌙";
        }

        greetingText.setText(greeting);

        // Load user name
        userNameText.setText("");
        // The name label is cleared first, so loadUserName either fills it from the cache or
        // leaves it blank until the server replies.
        loadUserName();
    }

    /**
     * Shows the cached name immediately, then fetches the profile and overwrites both the label
     * and the cache with full_name. If that field is missing, the exception is swallowed and the
     * cached name stays.
     */
    private void loadUserName() {
        SharedPreferences sp = requireActivity().getSharedPreferences("BTCA_APP", Context.MODE_PRIVATE);
        String email = sp.getString("email", "");
        String cachedName = sp.getString("name", "");

        if (!cachedName.isEmpty()) {
            userNameText.setText(cachedName);
        }

        String url = "https://backend.example/app-api/get_profile.php?email=" + Uri.encode(email);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    try {
                        String name = response.getString("full_name");
                        userNameText.setText(name);
                        sp.edit().putString("name", name).apply();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // Silently fail
                }
        );

        queue.add(request);
    }

    /**
     * Fetches the current discussion for the stored user_id and fills the guest panel and the
     * member panel from the same reply. It sets the seat counts, the dates converted to readable
     * text, the open or closed status, and the state of both register buttons. Any missing JSON
     * field aborts the update through the JSONException handler and shows "No discussion
     * available."
     */
    private void loadCurrentDiscussion() {

        SharedPreferences sp = requireActivity().getSharedPreferences("BTCA_APP", Context.MODE_PRIVATE);
        String userId = sp.getString("user_id", "");

        String url =
                "https://backend.example/app-api/get_current_discussion.php?user_id=" + userId;

        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.GET, url, null,

                        response -> {

                            try {

                                // Stored in the shared field so that registerDiscussion can post
                                // it later.
                                discussionId = response.getInt("id");
                                String topic = response.getString("title");
                                String date = response.getString("discussion_date");
                                String registrationEnd = response.getString("registration_end");
                                String time = response.getString("discussion_time");
                                String announcement = response.getString("announcement");
                                guestAnnouncementTv.setText(announcement);
                                memberAnnouncementTv.setText(announcement);
                                String discussionStatus = response.getString("discussion_status");
                                int totalRegistered = response.getInt("registered_count");
                                int maxParticipants = response.getInt("max_participants");
                                boolean registered = response.getBoolean("registered");
                                guestParticipantsTv.setText("👥 " + totalRegistered + " Registered");
                                memberParticipantsTv.setText("👥 " + totalRegistered + " Registered");

                                // Seats left decide the labels below. For example, with 20 places
                                // and 17 registered, remaining is 3 and the label reads "Only 3
                                // Seats Left". With 20 registered, remaining is 0 and both buttons
                                // become Fully Booked. With 8 registered, remaining is 12 and the
                                // label reads "12 Seats Remaining".
                                int remaining = maxParticipants - totalRegistered;

                                // When no seats are left, the seat labels set here are final,
                                // because the later branches require remaining to be above 0. The
                                // register button is decided again further down.
                                if (remaining <= 0) {

                                    guestSeatsTv.setText("🔴 Fully Booked");
                                    memberSeatsTv.setText("🔴 Fully Booked");
                                    guestDiscussionBtn.setText("Fully Booked");
                                    guestDiscussionBtn.setEnabled(false);
                                    guestDiscussionBtn.setBackgroundResource(R.drawable.button_closed);
                                    registerDiscussionBtn.setText("Fully Booked");
                                    registerDiscussionBtn.setEnabled(false);
                                    registerDiscussionBtn.setBackgroundResource(R.drawable.button_closed);
                                }

                                // Replaces the guest text set a few lines up, so the label ends as
                                // "… People Registered".
                                guestParticipantsTv.setText(
                                        "👥 " + totalRegistered + " People Registered"
                                );

                                if (remaining > 0 && remaining <= 5) {

                                    guestSeatsTv.setText("⚠ Only " + remaining + " Seats Left");

                                } else if (remaining > 5) {

                                    guestSeatsTv.setText("🎟 " + remaining + " Seats Remaining");

                                }
                                memberParticipantsTv.setText(
                                        "👥 " + totalRegistered + " People Registered"
                                );

                                if (remaining > 0 && remaining <= 5) {

                                    memberSeatsTv.setText("⚠ Only " + remaining + " Seats Left");

                                } else if (remaining > 5) {

                                    memberSeatsTv.setText("🎟 " + remaining + " Seats Remaining");

                                }

                                // date conversion
                                SimpleDateFormat inputDate =
                                        new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

                                SimpleDateFormat outputDate =
                                        new SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH);

                                // time conversion
                                SimpleDateFormat inputTime =
                                        new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);

                                SimpleDateFormat outputTime =
                                        new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

                                // If the date parse fails, the outer catch leaves date,
                                // registrationEnd and time as the raw server strings. If only the
                                // time parse fails, both dates are already converted.
                                try {

                                    Date parsedDate = inputDate.parse(date);
                                    date = outputDate.format(parsedDate);

                                    Date parsedRegistrationEnd = inputDate.parse(registrationEnd);
                                    registrationEnd = outputDate.format(parsedRegistrationEnd);

                                    // For example, "14:30" fails the HH:mm:ss pattern and is
                                    // retried with HH:mm, which gives "02:30 PM"; "14:30:00"
                                    // succeeds on the first try with the same result.
                                    try {
                                        // Try to parse seconds format first (HH:mm:ss)
                                        Date parsedTime = inputTime.parse(time);
                                        time = outputTime.format(parsedTime);
                                    } catch (Exception exTime) {
                                        // If failed, try minutes format (HH:mm)
                                        SimpleDateFormat inputTimeMin =
                                                new SimpleDateFormat("HH:mm", Locale.ENGLISH);
                                        Date parsedTime = inputTimeMin.parse(time);
                                        time = outputTime.format(parsedTime);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                // Update guest and member panels
                                discussionInfoTv.setText(
                                        topic + "\n\n📅 " + date +
                                                "\n🕒 " + time +
                                                "\n\n" + announcement
                                );

                                guestTopicTv.setText(topic);
                                guestDateTv.setText(date);
                                guestTimeTv.setText(time);
                                memberTopicTv.setText(topic);
                                memberDateTv.setText(date);
                                memberTimeTv.setText(time);
                                guestRegistrationEndTv.setText(registrationEnd);
                                memberRegistrationEndTv.setText(registrationEnd);

                                // The status label treats any value other than "Open" as closed,
                                // while the button chains below block only on an explicit
                                // "Closed", so another status leaves the buttons clickable.
                                boolean isOpen =
                                        discussionStatus.equalsIgnoreCase("Open");

                                guestStatusTv.setText(isOpen ? "Registration Open" : "Registration Closed");
                                guestStatusIcon.setImageResource(isOpen ? R.drawable.ic_green_dot : R.drawable.ic_red_dot);

                                memberStatusTv.setText(isOpen ? "Registration Open" : "Registration Closed");
                                memberStatusIcon.setImageResource(isOpen ? R.drawable.ic_green_dot : R.drawable.ic_red_dot);

                                // Order matters: a full discussion blocks only users who are not
                                // registered, so an already registered user still sees "Already
                                // Registered" instead of "Fully Booked". This chain overrides the
                                // button state set in the fully booked block above.
                                if (remaining <= 0 && !registered) {
                                    registerDiscussionBtn.setText("Fully Booked");
                                    registerDiscussionBtn.setEnabled(false);
                                    registerDiscussionBtn.setBackgroundResource(R.drawable.button_closed);
                                } else if (registered) {
                                    registerDiscussionBtn.setText("Already Registered");
                                    registerDiscussionBtn.setEnabled(false);
                                    registerDiscussionBtn.setAlpha(1f);
                                    registerDiscussionBtn.setBackgroundResource(R.drawable.button_registered);
                                } else if (discussionStatus.equalsIgnoreCase("Closed")) {
                                    registerDiscussionBtn.setText("Registration Closed");
                                    registerDiscussionBtn.setEnabled(false);
                                    registerDiscussionBtn.setAlpha(1f);
                                    registerDiscussionBtn.setBackgroundResource(R.drawable.button_closed);
                                } else {
                                    registerDiscussionBtn.setText("Register");
                                    registerDiscussionBtn.setEnabled(true);
                                    registerDiscussionBtn.setAlpha(1f);
                                    registerDiscussionBtn.setBackgroundResource(R.drawable.button_register);
                                }

                                // The guest button has no registered state: full comes first, then
                                // closed, and otherwise it invites the user to create a profile.
                                if (remaining <= 0) {
                                    guestDiscussionBtn.setText("Fully Booked");
                                    guestDiscussionBtn.setEnabled(false);
                                    guestDiscussionBtn.setBackgroundResource(R.drawable.button_closed);
                                } else if (discussionStatus.equalsIgnoreCase("Closed")) {
                                    guestDiscussionBtn.setText("Registration Closed");
                                    guestDiscussionBtn.setEnabled(false);
                                    guestDiscussionBtn.setBackgroundResource(R.drawable.button_closed);
                                } else {
                                    guestDiscussionBtn.setText("Create Profile");
                                    guestDiscussionBtn.setEnabled(true);
                                    guestDiscussionBtn.setBackgroundResource(R.drawable.button_register);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                discussionInfoTv.setText("No discussion available.");
                            }

                        },

                        error -> {

                            // Only the summary text changes on a network error; the panels keep
                            // whatever they showed before.
                            discussionInfoTv.setText(
                                    "No discussion available."

                            );
                        });

        queue.add(request);
    }

    /**
     * Posts the stored user_id and the current discussionId as form parameters. It needs a prior
     * successful loadCurrentDiscussion, otherwise discussionId is still 0 and the method stops
     * with a toast.
     */
    private void registerDiscussion() {

        SharedPreferences sp = requireActivity().getSharedPreferences("BTCA_APP", Context.MODE_PRIVATE);
        String userId = sp.getString("user_id", "");

        if (discussionId == 0) {

            Toast.makeText(getActivity(),
                    "No active discussion.",
                    Toast.LENGTH_SHORT).show();

            return;
        }

        String url =
                "https://backend.example/app-api/register_weekly_discussion.php";

        StringRequest request =
                new StringRequest(Request.Method.POST, url,

                        response -> {

                            // The reply is matched as plain text: "success" is checked before
                            // "exists", and any other body is shown to the user as it is.
                            if (response.contains("success")) {

                                Toast.makeText(getActivity(),
                                        "Registration Successful",
                                        Toast.LENGTH_LONG).show();

                                registerDiscussionBtn.setEnabled(false);
                                registerDiscussionBtn.setText("Already Registered");
                                // Dimmed here, unlike the load path, which shows "Already
                                // Registered" at full alpha.
                                registerDiscussionBtn.setAlpha(0.65f);

                            } else if (response.contains("exists")) {

                                registerDiscussionBtn.setEnabled(false);
                                registerDiscussionBtn.setText("Already Registered");

                                Toast.makeText(getActivity(),
                                        "Already Registered",
                                        Toast.LENGTH_SHORT).show();

                            } else {

                                Toast.makeText(getActivity(),
                                        response,
                                        Toast.LENGTH_SHORT).show();

                            }

                        },

                        error -> {

                            Toast.makeText(getActivity(),
                                    error.toString(),
                                    Toast.LENGTH_LONG).show();

                        }) {

                    @Override
                    protected Map<String, String> getParams() {

                        Map<String, String> map = new HashMap<>();

                        map.put("user_id", userId);
                        map.put("discussion_id", String.valueOf(discussionId));

                        return map;
                    }
                };

        queue.add(request);
    }
}
