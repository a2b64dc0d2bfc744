/*
 * The first screen routes by device support, EULA acceptance and login status, checked in that
 * order, and on every resume asks its PermissionManager for missing permissions. On an unsupported
 * device it shows an alert and does not navigate. Permission results from the fragment request
 * come back to the same manager.
 */
package com.jaltatia.vantage.avenger.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.jaltatia.vantage.avenger.MainActivity;
import com.jaltatia.vantage.avenger.R;
import com.jaltatia.vantage.avenger.utils.Utils;

public class SplashScreenFragment extends Fragment {

    public static final String TAG = "SplashScreenFragment";
    private PermissionManager permissionManager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_splash_screen, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Log.d("JaltatiaAlexa", "Created SplashScreenFragment");

        // Support is checked first and EULA next, so the EULA screen comes before login or home
        // whenever it has not been accepted.
        if (Utils.isDeviceSupported()) {
            // Casts the host to MainActivity, so this fragment works only inside that activity.
            if (((MainActivity) getActivity()).isEulaAccepted()) {
                if (((MainActivity) getActivity()).isLoggedIn()) {
                    Navigation.findNavController(view).navigate(SplashScreenFragmentDirections.actionSplashScreenFragmentToHomeNavGraph());
                } else {
                    Navigation.findNavController(view).navigate(SplashScreenFragmentDirections.actionSplashScreenFragmentToLoginNavGraph());
                }
            } else {
                Navigation.findNavController(view).navigate(SplashScreenFragmentDirections.actionSplashScreenFragmentToEulaFragment());

            }
        } else {
            Utils.showDeviceNotSupportedAlert(getActivity());
        }

        // The superclass call comes after the navigation has been issued.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        checkPermissions(getActivity());
    }

    private void checkPermissions(final Context context) {
        if (permissionManager == null) {
            // The context comes from getActivity() in onResume, so the cast to Activity holds
            // there.
            permissionManager = new PermissionManager((Activity) context, this);
        }

        permissionManager.request();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is ignored. A recreated fragment can get the result before its first
        // onResume.
        if (permissionManager == null) {
            permissionManager = new PermissionManager(getActivity(), this);
        }
        permissionManager.handleResults(permissions, grantResults);
    }
}
