/*
 * The things-to-try screen, reached from home, sets its own action bar title and up button while
 * resumed and puts back the app name without an up arrow on pause. Its menu offers up navigation,
 * settings, sign-out, and turning the wake word off through the bound service. Like the other
 * screens, it asks its PermissionManager for missing permissions on every resume and passes
 * results back to that same manager.
 */
package com.jaltatia.vantage.avenger.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.Listener;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.jaltatia.vantage.avenger.AvengerServiceSingleton;
import com.jaltatia.vantage.avenger.MainActivity;
import com.jaltatia.vantage.avenger.R;
import com.jaltatia.vantage.avenger.lwa.LoginUtils;
import com.jaltatia.vantage.avenger.settings.SettingsActivity;

public class ThingsToTryFragment extends Fragment {

    private static final String TAG = ThingsToTryFragment.class.getName();
    private PermissionManager permissionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((MainActivity) getActivity()).getSupportActionBar().show();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_things_to_try, container, false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.things_to_try_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Starts from the superclass's answer and becomes true for the four handled ids.
        boolean result = super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            // The up arrow, enabled in onResume. Popping the back stack returns to the screen this
            // one was opened from.
            case android.R.id.home:
                Navigation.findNavController(getView()).popBackStack();
                result = true;
                break;

            case R.id.settings:
                Intent settings = new Intent(getContext(), SettingsActivity.class);
                startActivity(settings);
                result = true;
                break;

            case R.id.sign_out:
                signOut();
                result = true;
                break;

            case R.id.turn_off_wake_word:
                turnOffWakeWord();
                result = true;
                break;

            default:
                break;

        }

        return result;
    }

    private void turnOffWakeWord() {
        try {
            // A failed call is logged without the exception, and the menu item still counts as
            // handled.
            AvengerServiceSingleton.getInstance().getService().wakeWordOff();
        } catch (RemoteException e) {
            Log.e(TAG, "wakeWordOff Remote Exception");
        }
    }

    /**
     * Follows the same steps as the home screen's sign-out: local data is cleared, the app goes to
     * the login graph and the service is told to log out, but only on success. This version
     * navigates through this fragment's directions.
     */
    private void signOut() {
        Log.d(TAG, "sign out");
        AuthorizationManager.signOut(getContext().getApplicationContext(), new Listener<Void, AuthError>() {
            @Override
            public void onSuccess(final Void response) {
                /* clear data and redirect to login screen */
                Log.d(TAG, "log out succesfully.");
                LoginUtils.logout(getContext());

                Navigation.findNavController(getView()).navigate(ThingsToTryFragmentDirections.actionGlobalLoginNavGraph());

                Log.d(TAG, "AvengerServiceSingleton.getInstance().getService().logout();");
                try {
                    AvengerServiceSingleton.getInstance().getService().logout();
                } catch (RemoteException e) {
                    Log.e(TAG, "Error calling service logout");
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(final AuthError ae) {
                Log.e(TAG, "Error clearing authorization state.", ae);
            }
        });
    }


    @Override
    public void onPause() {
        // HomeScreenFragment's onResume only shows the action bar, so this reset is what leaves
        // home with the app name and no up arrow.
        super.onPause();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.thing_to_try_title);
        ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Created once and reused, so request() and handleResults() share one manager.
        if (permissionManager == null) {
            permissionManager = new PermissionManager(getActivity(), this);
        }
        permissionManager.request();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is ignored, so every result goes to the manager. A recreated fragment
        // can get the result before its first onResume.
        if (permissionManager == null) {
            permissionManager = new PermissionManager(getActivity(), this);
        }
        permissionManager.handleResults(permissions, grantResults);
    }
}
