/*
 * Lets the user pick one of four consultation modes and, on Continue, asks the server whether the
 * stored user has a profile before moving to the details screen. Each card click records the mode
 * in selectedType and restyles all four cards through selectCard. checkProfile posts the user_id
 * kept in shared preferences, and only a "success" status leads openAppointmentDetails to replace
 * the shared frame container with a details fragment carrying the chosen mode. The request queue
 * is tied to the view: it is created in onCreateView and drained and stopped in onDestroyView.
 */
package in.soldato.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppointmentFragment extends Fragment {

    LinearLayout chatCard, audioCard, videoCard, personCard;
    TextView continueBtn;
    RequestQueue queue;
    /**
     * Starts as "Chat" so a mode is always passed on, even if Continue is tapped before any card.
     */
    String selectedType = "Chat";
    String CHECK_PROFILE_URL = "https://counselling-api.example/api/check_profile.php";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_appointment, container, false);

        chatCard = view.findViewById(R.id.chatCard);
        audioCard = view.findViewById(R.id.audioCard);
        videoCard = view.findViewById(R.id.videoCard);
        personCard = view.findViewById(R.id.personCard);
        continueBtn = view.findViewById(R.id.continueBtn);
        // A queue per view, so onDestroyView can cancel exactly this screen's requests.
        queue = Volley.newRequestQueue(requireContext());

        chatCard.setOnClickListener(v -> {

            selectedType = "Chat";

            selectCard(chatCard);
        });

        audioCard.setOnClickListener(v -> {

            selectedType = "Audio";

            selectCard(audioCard);
        });

        videoCard.setOnClickListener(v -> {

            selectedType = "Video";

            selectCard(videoCard);
        });

        personCard.setOnClickListener(v -> {

            selectedType = "In-person";

            selectCard(personCard);
        });

        continueBtn.setOnClickListener(v -> checkProfile());

        return view;
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();

        // Cancels every pending request so no response callback calls getContext or
        // requireActivity after the view is gone.
        queue.cancelAll(request -> true);

        queue.stop();
    }

    /**
     * Clears all four backgrounds before marking one, so at most one card looks selected
     * afterwards; the argument should be one of the four card fields.
     */
    private void selectCard(LinearLayout selectedCard){

        chatCard.setBackgroundResource(R.drawable.appointment_unselected_bg);
        audioCard.setBackgroundResource(R.drawable.appointment_unselected_bg);
        videoCard.setBackgroundResource(R.drawable.appointment_unselected_bg);
        personCard.setBackgroundResource(R.drawable.appointment_unselected_bg);

        selectedCard.setBackgroundResource(R.drawable.appointment_selected_bg);
    }

    private void checkProfile(){

        StringRequest request = new StringRequest(
                Request.Method.POST,
                CHECK_PROFILE_URL,
                response -> {

                    try{

                        JSONObject obj = new JSONObject(response);

                        // A missing "status" key makes getString throw, which the catch below
                        // reports as a toast.
                        String status = obj.getString("status");

                        // Every other status value, not only an explicit failure, ends in the
                        // prompt to create a profile.
                        if(status.equals("success")){

                            openAppointmentDetails();

                        }else{

                            Toast.makeText(getContext(),
                                    "Please create profile in Profile section",
                                    Toast.LENGTH_LONG).show();
                        }

                    }catch(Exception e){

                        e.printStackTrace();

                        Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();
                    }

                },
                error -> Toast.makeText(getContext(), error.toString(), Toast.LENGTH_LONG).show()) {

            @Override
            protected Map<String, String> getParams(){

                Map<String,String> params = new HashMap<>();

                // Volley calls getParams when it builds the POST body, so the user_id is read at
                // send time; with no stored id an empty string is sent and the server decides.
                SharedPreferences prefs =
                        requireActivity().getSharedPreferences(
                                "BTCA_APP",
                                Context.MODE_PRIVATE
                        );

                String userId = prefs.getString("user_id","");

                params.put("user_id", userId);

                return params;
            }
        };

        queue.add(request);
    }

    private void openAppointmentDetails(){

        AppointmentDetailsFragment fragment =
                new AppointmentDetailsFragment();

        Bundle bundle = new Bundle();
        // The chosen mode travels to the next screen as the "type" string argument.
        bundle.putString("type", selectedType);

        fragment.setArguments(bundle);

        FragmentTransaction transaction =
                requireActivity().getSupportFragmentManager().beginTransaction();

        transaction.replace(R.id.frameLayout, fragment);

        // Kept on the back stack so Back returns to the mode picker.
        transaction.addToBackStack(null);

        // The commit runs from a network callback that may arrive after state is saved, where a
        // plain commit would throw.
        transaction.commitAllowingStateLoss();

    }
}
