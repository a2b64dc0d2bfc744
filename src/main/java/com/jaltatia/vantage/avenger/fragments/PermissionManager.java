/*
 * Runs the permission checks for the fragments that each own one instance. request() works through
 * three stages in order and stops at the first one still missing: runtime permissions declared in
 * the manifest, drawing over other apps, then installing packages. Each special permission gets a
 * dialog whose OK opens the matching system settings page or, if the permission was granted
 * meanwhile, calls request() again. The owning fragment passes runtime results to handleResults(),
 * which ends the app, waits, explains a permanent denial, or syncs the service microphone with the
 * stored wake-word setting. The owning fragments call request() on every resume, so each return to
 * them checks again.
 */
package com.jaltatia.vantage.avenger.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.jaltatia.vantage.avenger.AvengerServiceSingleton;
import com.jaltatia.vantage.avenger.Constants;
import com.jaltatia.vantage.avenger.R;
import com.jaltatia.vantage.avenger.utils.Utils;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

class PermissionManager {

    private static final String TAG = PermissionManager.class.getSimpleName();
    /**
     * Used for every permission check, dialog and settings intent, so it must be non-null whenever
     * request() or handleResults() runs.
     */
    private Activity activity;
    /**
     * When null, runtime permissions are requested through the activity instead.
     */
    private Fragment callingFragment;

    public PermissionManager(Activity activity, Fragment callingFragment) {
        this.activity = activity;
        this.callingFragment = callingFragment;
    }

    public void request() {

        // When Utils reports that a permission dialog is shown, the whole check is skipped, the
        // special-permission stages included.
        if (Utils.isPermissionDialogShown()) {
            Log.d(TAG, "request isPermissionDialogShown=true");
            return;
        }

        try {
            // Takes every permission the manifest requests, keeps those not yet granted, and drops
            // three that are not granted through the runtime dialog. The overlay and install
            // permissions among them are covered by the later stages.
            List<String> requiredPermissions = Arrays.asList(activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions).stream().filter(
                    permission ->
                            activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                                    && !Manifest.permission.SYSTEM_ALERT_WINDOW.equals(permission)
                                    && !Manifest.permission.FOREGROUND_SERVICE.equals(permission)
                                    && !Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(permission)
            ).collect(Collectors.toList());

            // Example: if only RECORD_AUDIO is ungranted, a one-element array is requested with
            // REQUEST_CODE_RUNTIME, and the overlay and install stages wait for a later request().
            if (requiredPermissions.size() > 0) {
                // Requesting through the fragment delivers the result to that fragment's
                // onRequestPermissionsResult as well as the activity's.
                if (callingFragment != null) {
                    callingFragment.requestPermissions(requiredPermissions.toArray(new String[requiredPermissions.size()]), Constants.REQUEST_CODE_RUNTIME);
                } else {
                    activity.requestPermissions(requiredPermissions.toArray(new String[requiredPermissions.size()]), Constants.REQUEST_CODE_RUNTIME);
                }
            } else if (!Settings.canDrawOverlays(activity)) {
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.overdraw_permission_needed_title))
                        .setIcon(R.drawable.ic_alexa_blue64)
                        .setMessage(activity.getString(R.string.overdraw_permission_needed_message, activity.getString(R.string.app_name)))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            // Checked again on OK, because the permission may have been granted
                            // while the dialog was up. In that case request() moves on to the
                            // install stage.
                            if (!Settings.canDrawOverlays(activity)) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                        Uri.parse("package:" + activity.getPackageName()));
                                // The result comes back to the activity under
                                // REQUEST_CODE_OVERLAY. Nothing in this class receives it.
                                activity.startActivityForResult(intent, Constants.REQUEST_CODE_OVERLAY);
                            } else {
                                request();
                            }
                        })
                        .show();
            } else if (!activity.getPackageManager().canRequestPackageInstalls()) {
                // Reached only when all runtime permissions and the overlay permission are already
                // granted.
                new AlertDialog.Builder(activity)
                        .setTitle(activity.getString(R.string.install_permission_needed_title))
                        .setIcon(R.drawable.ic_alexa_blue64)
                        .setMessage(activity.getString(R.string.install_permission_needed_message, activity.getString(R.string.app_name)))
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivityForResult(intent, Constants.REQUEST_CODE_INSTALLATION_PERMISSION);
                            } else {
                                request();
                            }
                        })
                        .show();
            } else {
                Log.d(TAG, "Permission to install packages already granted");
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Handles runtime permission results. An empty result ends the app. A denial that can still be
     * asked again is ignored until the next request(). A permanent denial is explained and OK opens
     * the app's settings page. If nothing was denied, the microphone is synced.
     */
    public void handleResults(String[] permissions, int[] grantResults) {
        // Messages keyed by permission name, plus a plain "FOREVER_DENIED" key for the
        // empty-result case. A permanently denied permission other than these two gets a null
        // message.
        Map<String, String> permissionMissingMessage = new HashMap<>();
        permissionMissingMessage.put(Manifest.permission.READ_PHONE_STATE, "Phone permission is needed in order not to interfere in phone calls.");
        permissionMissingMessage.put(Manifest.permission.RECORD_AUDIO, "Microphone permission is needed in order to stream your queries to alexa service.");
        permissionMissingMessage.put("FOREVER_DENIED", "Some permissions were denied forever, application cannot continue and will exit");

        // An empty array is what the platform delivers when the request is cancelled.
        if (grantResults.length == 0) {
            Log.d("JaltatiaAlexa", "permission missing!!");
            new AlertDialog.Builder(activity)
                    .setTitle("Permission Really Needed")
                    .setIcon(R.drawable.ic_alexa_blue64)
                    .setMessage(permissionMissingMessage.get("FOREVER_DENIED"))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            // Runs right after show() rather than from the OK button, so shutdown does not wait
            // for the user.
            Utils.shutDownApplicationAndService(activity);
        } else {
            boolean somePermissionDenied = false;
            boolean somePermissionForeverDenied = false;
            int index = 0;
            // Scans in request order and stops at the first permanent denial, leaving index on it.
            // Example: for results [DENIED, DENIED], where the first can still be asked and the
            // second cannot, index becomes 1 and the second permission's message is shown.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    somePermissionDenied = true;
                    // No rationale to show means the user chose "don't ask again"
                    if (!activity.shouldShowRequestPermissionRationale(permissions[i])) {
                        somePermissionForeverDenied = true;
                        index = i;
                        break;
                    }
                }
            }
            // Every denial can still be asked again, so nothing happens now, and the next
            // request() asks again.
            if (somePermissionDenied && !somePermissionForeverDenied && grantResults.length > 0) {
                return;
            } else {
                if (somePermissionForeverDenied) {
                    new AlertDialog.Builder(activity)
                            .setTitle("Permission Really Needed")
                            .setIcon(R.drawable.ic_alexa_blue64)
                            .setMessage(permissionMissingMessage.get(permissions[index]))
                            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                // Asking again would be refused at once, so the app's settings
                                // page is opened where the permission can still be granted.
                                activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + activity.getPackageName())));
                            })
                            .show();
                } else {
                    // Reached only when no result was PERMISSION_DENIED.
                    syncMicrophone();
                }
            }
        }
    }

    /**
     * The microphone is switched on only when the stored value is exactly "ON". A missing key
     * reads as the empty string, so it turns the microphone off. A RemoteException is logged and
     * the state is left as it was.
     */
    private void syncMicrophone() {
        MultiPreferences preferences = new MultiPreferences("COMMON_PREF", activity);
        boolean isWakewordOn = "ON".equals(preferences.getString(
                "WAKEWORD_ENABLED_KEY", ""));
        Log.d(TAG, "syncMicrophone isWakewordOn=" + isWakewordOn);
        try {
            if (isWakewordOn) {
                AvengerServiceSingleton.getInstance().getService().microphoneOn();
            } else {
                AvengerServiceSingleton.getInstance().getService().microphoneOff();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "syncMicrophone remote exception", e);
        }
    }
}
