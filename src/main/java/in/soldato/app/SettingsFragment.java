/*
 * Inflates the settings layout and fills its versionText with "Version " followed by
 * BuildConfig.VERSION_NAME, the version name the Android build generates, so the label follows
 * each build without code edits.
 */
package in.soldato.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class SettingsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        TextView versionText = view.findViewById(R.id.versionText);

        versionText.setText("Version " + BuildConfig.VERSION_NAME);

        return view;
    }
}
