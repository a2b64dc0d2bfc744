/*
 * Shows the get-started screen, whose button starts login unless a stored reboot flag is set, in
 * which case a long toast asks for a reboot instead. The fragment watches the authentication state
 * of the activity-scoped AuthenticationViewModel and moves to the splash screen once that state
 * becomes AUTHENTICATED. The reboot flag is also read once when the view is created, so the toast
 * can appear as soon as the screen is shown, before any tap.
 */
package com.jaltatia.vantage.avenger.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.Navigation;

import com.jaltatia.vantage.avenger.AuthenticationViewModel;
import com.jaltatia.vantage.avenger.R;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;

public class GetStartedFragment extends Fragment {

	private AuthenticationViewModel authenticationViewModel;

	Button mGetStartedButton;

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_get_started, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {

		// Scoped to the activity rather than the fragment, so this fragment and others in the same
		// activity share one view model instance. The login() call below changes the state that is
		// observed next.
		authenticationViewModel = ViewModelProviders.of(requireActivity()).get(AuthenticationViewModel.class);

		// The view's lifecycle owner is passed, so observation follows this view rather than the
		// fragment, and each new view registers its own observer.
		authenticationViewModel.getAuthenticationState().observe(getViewLifecycleOwner(), authenticationState -> {
			switch (authenticationState) {
				case AUTHENTICATED:
					Log.d("JaltatiaAlexa", "AuthenticationState changed to AUTHENTICATED");
					// The view captured from onViewCreated is used to find the NavController. The
					// splash screen then routes onward by EULA and login status.
					Navigation.findNavController(view).navigate(GetStartedFragmentDirections.actionGlobalSplashScreenFragment());
					break;
				case UNAUTHENTICATED:
					Log.d("JaltatiaAlexa", "AuthenticationState changed to UNAUTHENTICATED");
					break;
				default:
					break;
			}
		});

		mGetStartedButton = view.findViewById(R.id.get_started_button);
		mGetStartedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d("JaltatiaAlexa", "onClick");

				MultiPreferences preferences = new MultiPreferences("COMMON_PREF", view.getContext());
				// A missing key reads as false, so login goes ahead unless the flag was stored as
				// true.
				boolean rebootRequire = preferences.getBoolean("REBOOT_REQUIRE_KEY", false);
				Log.d("JaltatiaAlexa", "rebootRequire=" + rebootRequire);
				if(rebootRequire){
					Log.i("JaltatiaAlexa", "Reboot is require to login to app, show toast to user");
					CharSequence text = getString(R.string.toast_reboot_require_to_login);
					int duration = Toast.LENGTH_LONG;

					Toast toast = Toast.makeText(view.getContext(), text, duration);
					toast.show();
				}else {
					authenticationViewModel.login();
				}
			}
		});

		// Repeats the click handler's check once at view creation. super.onViewCreated is reached
		// only on the branch where no reboot is required.
		MultiPreferences preferences = new MultiPreferences("COMMON_PREF", view.getContext());

		boolean rebootRequire = preferences.getBoolean("REBOOT_REQUIRE_KEY", false);
		Log.d("JaltatiaAlexa", "rebootRequire=" + rebootRequire);
		if(rebootRequire){
			Log.i("JaltatiaAlexa", "Reboot is require to login to app, show toast to user");
			CharSequence text = getString(R.string.toast_reboot_require_to_login);
			int duration = Toast.LENGTH_LONG;

			Toast toast = Toast.makeText(view.getContext(), text, duration);
			toast.show();
		}else {
			super.onViewCreated(view, savedInstanceState);
		}
	}

	@Override
	public void onDestroy() {
		Log.d("JaltatiaAlexa", "onDestroy() - GetStartedFragment");
		super.onDestroy();
	}
}
