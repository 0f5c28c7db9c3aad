/*
 * Standalone screen with three cards that each open a profile-related activity: past appointments,
 * the profile view, or profile editing. It holds no state of its own, and each card simply starts
 * its target activity when tapped.
 */
package in.soldato.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class ProfileMenuActivity extends AppCompatActivity {

    LinearLayout viewProfileCard, editProfileCard, pastAppointmentsCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_menu);

        viewProfileCard = findViewById(R.id.viewProfileCard);
        editProfileCard = findViewById(R.id.editProfileCard);
        pastAppointmentsCard = findViewById(R.id.pastAppointmentsCard);

        // PAST APPOINTMENTS
        pastAppointmentsCard.setOnClickListener(v -> {

            Intent intent =
                    new Intent(ProfileMenuActivity.this, PastAppointmentsActivity.class);

            startActivity(intent);

        });

        // VIEW PROFILE
        viewProfileCard.setOnClickListener(v -> {

            startActivity(new Intent(
                    ProfileMenuActivity.this,
                    ViewProfileActivity.class
            ));

        });

        // EDIT PROFILE
        editProfileCard.setOnClickListener(v -> {

            Intent intent =
                    new Intent(
                            ProfileMenuActivity.this,
                            EditProfileActivity.class
                    );

            // Only the edit card passes an extra, the boolean "edit_profile" set to true, to the
            // activity it opens.
            intent.putExtra("edit_profile", true);

            startActivity(intent);

        });
    }
}
