/*
 * Shows the license text from an app asset and records the user's choice. onCreateView wires the
 * buttons, reads the whole asset through getEulaText, and hands the text to appendToEULATextView,
 * which renders it piece by piece on the main thread. Accepting stores true under "eula_accepted"
 * in the private "eula_preferences" file and navigates to the splash screen. Declining asks for
 * confirmation and finishes the activity on OK.
 */
package com.jaltatia.vantage.avenger.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.jaltatia.vantage.avenger.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A simple {@link Fragment} subclass.
 */
public class EulaFragment extends Fragment {

    private Button mAcceptLegalButton;
    private Button mDeclineLegalButton;
    private TextView eulaTv;
    private static final String TAG = "EulaFragment";


    public EulaFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eula, container, false);

        eulaTv = view.findViewById(R.id.eulaTv);
        // LinkMovementMethod makes the links in the rendered HTML clickable.
        eulaTv.setMovementMethod(LinkMovementMethod.getInstance());

        mAcceptLegalButton = view.findViewById(R.id.accept_eula_btn);
        // Listeners are attached only when the layout contains the button.
        if (mAcceptLegalButton != null) {
            mAcceptLegalButton.setOnClickListener(v -> {
                SharedPreferences settings = getActivity().getSharedPreferences("eula_preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("eula_accepted", true);
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background, so a read right after navigating already sees true.
                        editor.apply();
                        // The controller is found from the container passed to onCreateView.
                        Navigation.findNavController(container).navigate(EulaFragmentDirections.actionEulaFragmentToSplashScreenFragment());
            });
        }

        mDeclineLegalButton = view.findViewById(R.id.decline_eula_btn);
        if (mDeclineLegalButton != null) {
            mDeclineLegalButton.setOnClickListener(v -> showDeclineDialog());
        }
        appendToEULATextView(getEulaText().toString());
        return view;
    }

    /**
     * Splits at each "<p><strong>" after the first character and appends each piece in its own
     * message posted to the current thread's looper. For example, "A<p><strong>B<p><strong>C"
     * appends "A", then "<p><strong>B", then "<p><strong>C". Searching from index 1 skips the
     * marker that a remaining piece starts with; otherwise the search would return 0 and recurse
     * forever on the same text.
     */
    private void appendToEULATextView(String eula) {
        new Handler().post(() -> {
            int index = eula.indexOf("<p><strong>", 1);
            if(index != -1) {
                String tmp = eula.substring(0, index);
                eulaTv.append(Html.fromHtml(tmp, Html.FROM_HTML_MODE_COMPACT));
                appendToEULATextView(eula.substring(index));
            } else {
                eulaTv.append(Html.fromHtml(eula, Html.FROM_HTML_MODE_COMPACT));
            }
        });
    }

    private void showDeclineDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.logout));
        builder.setMessage(getActivity().getString(R.string.logout_msg));
        // A null listener on Cancel just closes the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> getActivity().finish());
        builder.show();
    }

    /**
     * Joins lines with '\n'. On an IOException, the text read so far (possibly empty) is returned
     * and shown.
     */
    private StringBuilder getEulaText() {
        StringBuilder s = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getActivity().getAssets().open("EULA_JUNE_2020.htm")));
            String line;
            while ((line = reader.readLine()) != null) {
                s.append(line);
                s.append( '\n');
            }
        } catch (IOException e) {
            Log.d("JaltatiaAlexa", e.toString());
            e.printStackTrace();
        } finally {
            // reader stays null if opening the asset failed, so only an opened reader is closed.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.d(TAG, e.toString());
                }
            }
        }
        return s;
    }
}
