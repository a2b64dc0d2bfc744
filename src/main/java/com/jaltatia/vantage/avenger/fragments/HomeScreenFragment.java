/*
 * The home screen shows the current date under a clock, a tap-to-talk image that calls the bound
 * service, and an options menu for things to try, settings and sign-out. On the first view
 * creation after login, it clears a stored flag and jumps once to the things-to-try screen. Each
 * resume shows the action bar, restarts the self-rescheduling date updates on the fragment's
 * Handler, and asks a lazily created PermissionManager for missing permissions. Pause removes
 * every pending callback from that Handler, and permission results are passed back to the same
 * manager.
 */
package com.jaltatia.vantage.avenger.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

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

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HomeScreenFragment extends Fragment {

    private static final String TAG = HomeScreenFragment.class.getName();
    /**
     * Delay between date refreshes in milliseconds: 60000 ms is one minute.
     */
    private static final int PERIOD = 60000;

    private TextView dateUndwerClock;
    /**
     * Created with no Looper argument, so it uses the constructing thread's looper and runs posted
     * work there, where views may be updated. It is the only queue the date updates use, so
     * onPause can cancel them all with one call.
     */
    private final Handler handler = new Handler();
    private ImageView tapToTalk;
    private PermissionManager permissionManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home_screen, container, false);
        dateUndwerClock = view.findViewById(R.id.date);

        tapToTalk = view.findViewById(R.id.alexa_tap);
        tapToTalk.setContentDescription(getString(R.string.shortcut_tap_to_talk));
        tapToTalk.setOnClickListener(v -> {
            try {
                // A RemoteException from the service call is caught and logged, so a failed tap
                // does not crash the click handler.
                AvengerServiceSingleton.getInstance().getService().tap();
            } catch (RemoteException e) {
                Log.e(TAG, "tap remote exception", e);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The flag defaults to true, so the first view after login, with no key stored, goes to
        // things to try. It is written false before navigating, so later views stay on home.
        if (isFirstTimeAfterLogin()) {
            SharedPreferences preferences = getActivity().getSharedPreferences("login_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("first_time_login", false);
            editor.apply();

            // getView() is the view just created here, so the NavController is found from this
            // fragment's own hierarchy.
            Navigation.findNavController(getView()).navigate(HomeScreenFragmentDirections.actionHomeScreenFragmentToThingsToTryFragment());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity) getActivity()).getSupportActionBar().show();
        // Enabling the menu here makes the host build it through onCreateOptionsMenu below.
        setHasOptionsMenu(true);

        // A new update chain starts on each resume. Because each run posts its successor, only the
        // removal in onPause keeps successive resumes from stacking chains that refresh more than
        // once a minute.
        DateUpdateRunnable updateDateTime = new DateUpdateRunnable(dateUndwerClock, handler);
        handler.post(updateDateTime);

        // Created once and reused, so request() and handleResults() work through the same manager
        // instance.
        if (permissionManager == null) {
            permissionManager = new PermissionManager(getActivity(), this);
        }
        permissionManager.request();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the date updates; onResume starts them again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is not checked, so every permission result goes to the manager. A
        // recreated fragment can get the result before its first onResume.
        if (permissionManager == null) {
            permissionManager = new PermissionManager(getActivity(), this);
        }
        permissionManager.handleResults(permissions, grantResults);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.home_screen_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        // Starts from the superclass's answer and becomes true for the three handled ids. Any
        // other id returns whatever super reported.
        boolean result = super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.things_to_try:
                Navigation.findNavController(getView()).navigate(HomeScreenFragmentDirections.actionHomeScreenFragmentToThingsToTryFragment());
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

            default:
                break;

        }

        return result;
    }

    /**
     * Sign-out is asynchronous through AuthorizationManager. Only on success are local login data
     * cleared, the app sent to the login graph and the service told to log out. On error the
     * failure is only logged, and the user stays on this screen.
     */
    private void signOut() {
        Log.d(TAG, "sign out");
        AuthorizationManager.signOut(getContext().getApplicationContext(), new Listener<Void, AuthError>() {
            @Override
            public void onSuccess(final Void response) {
                /* clear data and redirect to login screen */
                Log.d(TAG, "log out successfully.");
                LoginUtils.logout(getContext());

                Navigation.findNavController(getView()).navigate(HomeScreenFragmentDirections.actionGlobalLoginNavGraph());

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

    /**
     * Returns true when no activity is attached, the same answer as a missing key. The navigation
     * to things to try is therefore taken in that case too.
     */
    public boolean isFirstTimeAfterLogin() {
        if (getActivity() != null) {
            SharedPreferences preferences = getActivity().getSharedPreferences("login_preferences", Context.MODE_PRIVATE);
            return preferences.getBoolean("first_time_login", true);
        } else {
            return true;
        }
    }

    /**
     * Holds the date view and Handler through weak references, so a queued runnable does not keep
     * them alive. Once either is collected, run() does nothing and the chain stops.
     */
    private static class DateUpdateRunnable implements Runnable {
        final WeakReference<TextView> dateUndwerClockRef;
        final WeakReference<Handler> handlerRef;

        private DateUpdateRunnable(final TextView dateUnderClock, final Handler handler) {
            this.dateUndwerClockRef = new WeakReference<>(dateUnderClock);
            this.handlerRef = new WeakReference<>(handler);
        }

        @Override
        public void run() {
            if (dateUndwerClockRef.get() != null && handlerRef.get() != null) {
                // Only the first comma gets a line break after it. In a locale whose full format
                // opens with the weekday and a comma, the weekday sits on its own line, and a
                // format with no comma is left on one line.
                String date = SimpleDateFormat.getDateInstance(DateFormat.FULL).format(new Date()).replaceFirst(",", ",\n");
                dateUndwerClockRef.get().setText(date);
                // Posts a fresh instance built from the same two references after PERIOD, so the
                // refresh repeats every minute until the callbacks are removed.
                handlerRef.get().postDelayed(new DateUpdateRunnable(dateUndwerClockRef.get(), handlerRef.get()), PERIOD);
            }
        }
    }

}
