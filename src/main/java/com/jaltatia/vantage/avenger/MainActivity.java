/*
 * Runs the main screen's startup gate and then ties the screen to shared state. Before the view is
 * built, onCreate runs the country, configuration, firmware and app version checks in order, each
 * showing its own alert on failure, and checks the TLS version. It then inflates the layout,
 * registers content observers for the refresh token and the TlsVersion key, refreshes
 * notifications, tiles and shortcuts, and sends a card intent to the card fragment. Later intents
 * are routed in onNewIntent, and the restart and assist cases are acted on in onResume.
 * Microphone, tap and back handling call the service returned by AvengerServiceSingleton, and both
 * observers are unregistered in onDestroy.
 */
package com.jaltatia.vantage.avenger;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.service.quicksettings.TileService;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.NavOptions;
import androidx.navigation.Navigation;

import com.jaltatia.vantage.avenger.app_updater.AppUpdaterUtils;
import com.jaltatia.vantage.avenger.app_updater.Config;
import com.jaltatia.vantage.avenger.dbhelpers.VantageDBHelper;
import com.jaltatia.vantage.avenger.location_detector.LocationDetectorUtils;
import com.jaltatia.vantage.avenger.service.ServiceNotificationFactory;
import com.jaltatia.vantage.avenger.tiles.MicrophoneTileService;
import com.jaltatia.vantage.avenger.tiles.WakeWordTileService;
import com.jaltatia.vantage.avenger.utils.Utils;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    public static final String TAG = "JaltatiaAlexa";
    /**
     * Holds the authentication state that isLoggedIn reads and RefreshTokenObserver updates; it is
     * obtained in onCreate before the layout is inflated.
     */
    AuthenticationViewModel authenticationViewModel;
    RefreshTokenObserver refreshTokenObserver;
    /**
     * Null until the end of onCreate; onDestroy checks it before unregistering.
     */
    private VantageDBHelper.VantageDBObserver mTLSVersionObserver;
    /**
     * Opened on the COMMON_PREF store in onCreate; updateMicNotification and syncMicrophone read
     * it, so they only work once it is set.
     */
    MultiPreferences multiPrefs;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
    }

    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");

        Log.d(TAG, "OPERATIONAL_MODE=" + Constants.OPERATIONAL_MODE);
        Log.d(TAG, "NONE_CONSTRAINTS_MODE=" + Constants.NONE_CONSTRAINTS_MODE);

        //The next logic section is for validating that the application can run on the current phone country
        //In case the application can't run - do not finish activity, instead the user should NOT be able to use the application

        boolean canRun = true;
        // Factory mode or the none-constraints mode skips the country check and leaves canRun
        // true. Otherwise, if the country configuration has expired, that check shows an alert but
        // canRun also stays true; only a stored, unsupported country makes it false.
        if (Constants.OPERATIONAL_MODE_FACTORY.equals(Constants.OPERATIONAL_MODE) || Constants.NONE_CONSTRAINTS_MODE_IS_ACTIVE.equals(Constants.NONE_CONSTRAINTS_MODE)){
            Log.d(TAG, "Device is either in factory mode or none constraints mode, therefor - skipping on location validation");
        }else if(checkCountryConstrainsConfigurationIsUp2Date(this)){
            canRun = checkCountryIsValid(this);
        }
        boolean fwCheck = false, newCheck = false, appCheck = false;
        // fwCheck starts true so that a failed configuration check alone stops the chain; each
        // later check runs only if the one before passed. Example: configuration valid and
        // firmware too old gives newCheck true, fwCheck false, and appCheck never runs and stays
        // false.
        if (canRun) {
            fwCheck = true;
            newCheck = checkAppConstrainsConfigurationIsUp2Date(this);
            if (newCheck) {
                fwCheck = checkFirmwareVersion(this);
                if (fwCheck) {
                    appCheck = checkAppVersion(this);
                }
            }
        }

        // A failed step only produces this log line; each failing check has already shown its own
        // alert, and the setup below runs either way. When canRun is false none of the checks run,
        // so all three flags stay false.
        if (!newCheck || !fwCheck || !appCheck) {
            Log.i(TAG, "Shall not continue...");
        }

        /*Check TLS*/
        checkTLSVersion(this);

        // Set here, ahead of the service calls made in onResume, onBackPressed and syncMicrophone.
        AvengerServiceSingleton.setContext(getApplicationContext());

        // Applied before super.onCreate and setContentView so that the inflated views use this
        // theme.
        Utils.setTheme(this);

        super.onCreate(savedInstanceState);

        this.getSupportActionBar().hide();
        // The splash screen reads the authentication state while the layout is inflated.
        authenticationViewModel = ViewModelProviders.of(this).get(AuthenticationViewModel.class);
        setContentView(R.layout.activity_main);


        multiPrefs = new MultiPreferences("COMMON_PREF", this);

        refreshTokenObserver = new RefreshTokenObserver(null);
        // notifyForDescendants is true, so changes reported for this URI or any path below it
        // reach the observer.
        getContentResolver().registerContentObserver(Uri.parse("content://com.jaltatia.vantage.avenger.multiprocesspreferences.multi_preferences.MultiProvider/string/COMMON_PREF/REFRESH_TOKEN"), true, refreshTokenObserver);


        // A card in the launching intent is shown at once; cards in later intents delivered to
        // this instance go through onNewIntent.
        if (getIntent().hasExtra("JASON_RENDER_CARD")) {
            handleJasonCardIntent(getIntent());
        }

        // Runs after multiPrefs is created, because updateMicNotification reads the mute flag from
        // it.
        this.updateStatusNotifications();

        /* Update tiles state in case JNI activated\deactivated WW or Microphone */
        TileService.requestListeningState(this,new ComponentName("com.jaltatia.vantage.avenger", WakeWordTileService.class.getName()));
        TileService.requestListeningState(this,new ComponentName("com.jaltatia.vantage.avenger", MicrophoneTileService.class.getName()));

        createStaticShortcuts();

        /* Update quick settings shortcuts state in case JNI activated\deactivated WW or Microphone */
        Utils.updateMicrophoneShortcut(this);
        Utils.updateWakewordShortcut(this);

        /* Register DB observer for getting events when TLSVersion key is updated
         * in order to check if the new version is valid and show error if not */
        mTLSVersionObserver = new VantageDBHelper.VantageDBObserver(new Handler(), new TLSVersionUpdateRunnable(this), "TlsVersion");
        // The Handler is created in onCreate and so is bound to the main thread's looper.
        getContentResolver().registerContentObserver(mTLSVersionObserver.getUri(), true, mTLSVersionObserver);

    }


    /**
     * Returns true while the last app configuration timer is still valid. Otherwise it shows the
     * not-connected alert and returns false, which stops the firmware and app version checks in
     * onCreate.
     */
    private boolean checkAppConstrainsConfigurationIsUp2Date(Activity ta){
        if (AppUpdaterUtils.isLastAppConfigTimerValid(this)){
            Log.d(TAG, "Configuration is valid");
            return true;
        }else{
        /*Down time is expired, show dialog not connected to service*/
            Utils.showAppFailConnectToJaltatiaValidationCloudService(ta);
            return false;
        }
    }


    /**
     * A stored, supported country passes, and a stored, unsupported one shows an alert and fails.
     * With no stored country (null or empty) it schedules the location worker and passes, so a
     * first launch is not blocked before a location is known.
     */
    private boolean checkCountryIsValid(Activity act) {
        String countryName = LocationDetectorUtils.getStoredLocation(act);
        if (countryName != null && countryName.isEmpty() == false){
            //Country was provided by the location service
            if (LocationDetectorUtils.isCountrySupported(countryName)){
                return true;
            }else{
                Log.w(TAG, "Local stored country is not supported = " + countryName);
                Utils.showCountryNotSupportedAlert(act, countryName);
                return false;
            }
        }else {
            Log.i(TAG, "Country was never set on device, schedule a check for now");
            LocationDetectorUtils.initializeLocationUpdaterWorker(act);
            /*So for now - lets give the user a change*/
            return true;
        }
    }

    /**
     * When the country configuration timer has expired, it shows the alert, stores 0 under the
     * location worker run-time key and returns false. onCreate then skips checkCountryIsValid but
     * does not clear canRun.
     */
    private boolean checkCountryConstrainsConfigurationIsUp2Date(Activity ta){
        if (LocationDetectorUtils.isLastCountryLocationConfigTimeValid(this)){
            Log.d(TAG, "Configuration is valid");
            return true;
        }else{
            /*Down time is expired, show dialog not connected to service*/
            Utils.showAppFailConnectToDetermineCountryService(ta);
            new MultiPreferences("COMMON_PREF", ta).setLong("LOCATION_CONFIG_WORKER_RUN_TIME_KEY", 0L);
            return false;
        }
    }

    /**
     * Passes when no minimal firmware is stored, scheduling the updater worker with no delay, or
     * when the current firmware meets the stored minimum, scheduling the next check after
     * Config.CONFIG_RECHECK_INTERVAL. On a mismatch it still schedules that recheck, records that
     * the user was notified, shows the alert and returns false.
     */
    private boolean checkFirmwareVersion(Activity act) {
        String minimalFirmwareStoredLocally = AppUpdaterUtils.getMinimalFirmwareForCurrentPlatform(act);
        if (minimalFirmwareStoredLocally != null && minimalFirmwareStoredLocally.equals("") == false){
            Log.i(TAG, "Minimal firmware version is stored locally, version is " + minimalFirmwareStoredLocally);
            String currentFirmware = AppUpdaterUtils.getCurrentFirmware();
            boolean upToDate = AppUpdaterUtils.checkFirmwareUp2Date(currentFirmware, minimalFirmwareStoredLocally);
            if (upToDate){
                Log.d(TAG, "Firmware is up to date, continue and schedule next check in 86400 seconds");
                AppUpdaterUtils.initializeAppUpdaterWorker(act, Config.CONFIG_RECHECK_INTERVAL);
            }else{
                AppUpdaterUtils.initializeAppUpdaterWorker(act, Config.CONFIG_RECHECK_INTERVAL);
                new MultiPreferences("COMMON_PREF", act).setBoolean("KEY_USER_NOTIFIED_ON_FIRMWARE_MISMATCH", true);

                Utils.showFirmwareVersionNotSupportedAlert(act, minimalFirmwareStoredLocally);
                return false;
            }
        }else {
            Log.i(TAG, "No minimal firmware set on device, schedule a check for now");
            AppUpdaterUtils.initializeAppUpdaterWorker(act, 0L);
            /*So for now - lets give the user a change*/
        }

        return true;
    }

    /**
     * A null minimum means none is stored yet, so it schedules an immediate updater run and
     * passes. Otherwise the current version code is compared with the minimum. Both outcomes
     * schedule the periodic recheck, and only an outdated app shows the alert and returns false.
     */
    private boolean checkAppVersion(Activity act){
        Integer minimalAppVersionStoredLocally = AppUpdaterUtils.getMinimalAppVersion(act);
        boolean check = true;
        if (minimalAppVersionStoredLocally == null){
            Log.i(TAG, "No minimal app version set on device, schedule a check for now");
            AppUpdaterUtils.initializeAppUpdaterWorker(act, 0L);
        }else{
            Log.i(TAG, "Minimal app version is stored locally, version is " + minimalAppVersionStoredLocally);
            Integer currentAppVersion = AppUpdaterUtils.getCurrentAppVersionCode();
            boolean upToDate = AppUpdaterUtils.checkAppUp2Date(currentAppVersion, minimalAppVersionStoredLocally);
            if (upToDate){
                Log.d(TAG, "Application version is up to date");
                AppUpdaterUtils.initializeAppUpdaterWorker(act, Config.CONFIG_RECHECK_INTERVAL);
            }else{
                Utils.showAppVersionNotSupportedAlert(act);
                AppUpdaterUtils.initializeAppUpdaterWorker(act, Config.CONFIG_RECHECK_INTERVAL);
                check = false;
            }
        }

        return check;
    }

    /**
     * Static so TLSVersionUpdateRunnable can call it without an instance. It only shows an alert
     * and returns nothing, so the TLS result never affects the onCreate flags.
     */
    private static void checkTLSVersion(Activity activity){
        Log.d(TAG, "checkTLSVersion()");
        if(activity != null) {
            boolean isTLSValid = Utils.isTLSVersionAboveOne(activity);
            if(!isTLSValid) {
                Utils.showTLSVersionNotSupportedAlert(activity);
            }
        }
    }

    private void updateStatusNotifications() {
        this.updateMicNotification();
        this.updateWakeWordNotification();
    }

    private void updateWakeWordNotification() {
        boolean wwEnabled = Utils.isWakeWordEnabled(this);
        ServiceNotificationFactory.updateWakeWordStatusNotification(getApplicationContext(), wwEnabled);
    }

    private void updateMicNotification() {
        // A missing mute key reads as not muted, so the notification then reports the microphone
        // as on.
        boolean muted = multiPrefs.getBoolean("MICROPHONE_MUTE_KEY", false);
        ServiceNotificationFactory.updateMicStatusNotification(getApplicationContext(), !muted);
    }

    private void handleJasonCardIntent(Intent intent) {
        AlexaCard card = intent.getParcelableExtra("JASON_RENDER_CARD");
        Bundle cardBundle = new Bundle();
        cardBundle.putParcelable("alexaCard", card);

        // popUpTo the card fragment, inclusive, removes any card already on the back stack before
        // the new one is pushed, so repeated cards replace each other instead of piling up.
        // Example: with a stack of home then card A, a new card pops A and leaves home then card
        // B.
        NavOptions navOptions = new NavOptions.Builder()
                .setPopUpTo(R.id.cardFragment, true)
                .setEnterAnim(R.anim.slide_from_bottom)
                .build();
        // Needs the nav host from activity_main, so it only works after setContentView.
        NavController controller = Navigation.findNavController( this, R.id.nav_host_fragment);
        controller.navigate(R.id.cardFragment, cardBundle, navOptions );
    }

    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        // A restart intent reapplies the microphone state from the wake word setting and closes
        // the activity; the assist check below still runs in the same call.
        if (getIntent() != null && getIntent().hasExtra("com.jaltatia.endpoint.action.RESTART")) {
            syncMicrophone();
            finish();
        }
        //voice intent
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("android.intent.action.ASSIST")) {
            // Cleared so that a later resume does not tap again.
            getIntent().setAction(null);
            // A RemoteException is only logged; because the action was already cleared, the tap is
            // not retried on a later resume.
            try {
                AvengerServiceSingleton.getInstance().getService().tap();
            } catch (RemoteException e) {
                Log.e(TAG, "tap remote exception", e);
            }
        }
    }

    private void syncMicrophone() {
        // Only the exact value ON turns the microphone on; a missing key reads as empty and turns
        // it off.
        boolean isWakewordOn = "ON".equals(multiPrefs.getString("WAKEWORD_ENABLED_KEY", ""));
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes are only logged, and no other result is acted on.
        if (requestCode == Constants.REQUEST_CODE_OVERLAY) {
            Log.d(TAG, "resultcode:" + resultCode + " data:" + data);
        }
        if (requestCode == Constants.REQUEST_CODE_INSTALLATION_PERMISSION) {
            Log.d(MainActivity.TAG, "resultcode:" + resultCode + " data:" + data);
        }
    }

    public boolean isLoggedIn() {
        // Compares the current LiveData value with AUTHENTICATED, once for the log line and again
        // for the return value.
        Log.d(MainActivity.TAG, "isLoggedIn() : " + authenticationViewModel.getAuthenticationState().getValue()
                .equals(AuthenticationViewModel.AuthenticationState.AUTHENTICATED));
        return authenticationViewModel.getAuthenticationState().getValue().equals(AuthenticationViewModel.AuthenticationState.AUTHENTICATED);
    }

    public boolean isEulaAccepted() {
        // EULA acceptance is kept in its own private preferences file, separate from COMMON_PREF,
        // and reads as false until it is stored.
        SharedPreferences pref = getSharedPreferences("eula_preferences", MODE_PRIVATE);
        return pref.getBoolean("eula_accepted", false);
    }

    /**
     * Back first asks the service to stop. The default back handling runs only when the service
     * reports that nothing was stopped, or when the call throws. So while there is something to
     * stop, one press stops it and the screen stays, and the next press leaves.
     */
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        boolean alexaStopped = false;
        try {
            alexaStopped = AvengerServiceSingleton.getInstance().getService().stopAlexa();
        } catch (RemoteException e) {
            Log.e(TAG, "stopAlexa remote exception", e);
        }
        if (!alexaStopped) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Walks permissions and grantResults in parallel. The first denial shows the
        // required-permission dialog and ends the loop, so grants listed after it are not acted
        // on. Example: RECORD_AUDIO denied then READ_PHONE_STATE granted shows only the dialog,
        // while RECORD_AUDIO granted alone syncs the microphone. An empty result does nothing.
        for (int i = 0; i < permissions.length; i++) {
            int result = grantResults[i];
            if (result == PackageManager.PERMISSION_DENIED) {
                Utils.showPermissionRequiredDialog(this, permissions[i]);
                break;
            } else {
                //When user is granting permissions
                switch(permissions[i]) {
                    case Manifest.permission.READ_PHONE_STATE:
                        Log.d(TAG, "READ_PHONE_STATE granted TODO: check if receiver needs to be re-registered");
                        break;
                    case Manifest.permission.RECORD_AUDIO:
                        Log.d(TAG, "RECORD_AUDIO granted: syncing microphone");
                        syncMicrophone();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }


    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        getContentResolver().unregisterContentObserver(refreshTokenObserver);
        if (mTLSVersionObserver != null) {
            getContentResolver().unregisterContentObserver(mTLSVersionObserver);
        }
        super.onDestroy();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent()");
        // A card intent takes precedence. A restart extra or the assist action is kept via
        // setIntent only when no card is present, so onResume can act on it.
        if (intent.hasExtra("JASON_RENDER_CARD")) {
            handleJasonCardIntent(intent);
        } else if (intent.hasExtra("com.jaltatia.endpoint.action.RESTART") || "android.intent.action.ASSIST".equals(intent.getAction())) {
            setIntent(intent);
        }
        // Checked for every new intent, with or without a card. Both extras must be present, and
        // their int values are passed to the dialog, or 0 if an extra holds no int.
        if(intent.hasExtra("com.jaltatia.vantage.avenger.extra.DIALOG_PROXY_TITLE") && intent.hasExtra("com.jaltatia.vantage.avenger.extra.DIALOG_PROXY_MESSAGE")){
            Utils.showDialog(this, intent.getIntExtra("com.jaltatia.vantage.avenger.extra.DIALOG_PROXY_TITLE", 0), intent.getIntExtra("com.jaltatia.vantage.avenger.extra.DIALOG_PROXY_MESSAGE", 0));
        }
    }

    /**
     * setDynamicShortcuts replaces the whole dynamic set, so calling this on every onCreate leaves
     * exactly the one tap_to_talk shortcut instead of adding duplicates. The shortcut opens
     * TransparentShortcutsActivity with its tap-to-talk action.
     */
    private void createStaticShortcuts() {
        ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
        ShortcutInfo tapToTalkShortcut = new ShortcutInfo.Builder(this, "tap_to_talk")
                .setShortLabel(getString(R.string.shortcut_tap_to_talk))
                .setLongLabel(getString(R.string.shortcut_tap_to_talk))
                .setIcon(Icon.createWithResource(this, R.drawable.ic_alexa_dark24))
                .setIntent(new Intent(this, TransparentShortcutsActivity.class).setAction("AVENGER_ACTION_TAP_TO_TALK"))
                .build();
        List<ShortcutInfo> shortcuts = new ArrayList<>();
        shortcuts.add(tapToTalkShortcut);
        shortcutManager.setDynamicShortcuts(shortcuts);
    }


    /**
     * Inner, non-static class because it updates this activity's view model; it is registered in
     * onCreate and unregistered in onDestroy.
     */
    class RefreshTokenObserver extends ContentObserver {

        public RefreshTokenObserver(Handler handler) {
            super(handler);
        }


        @Override
        public void onChange(boolean selfChange, Uri uri) {
            Log.d(TAG, "In RefreshTokenObserver..., URI received is " + uri);
            // It was registered with a null handler, so onChange arrives off the UI thread, and
            // the view model update is posted to the UI thread.
            MainActivity.this.runOnUiThread(() -> authenticationViewModel.onRefreshTokenChanged());
        }
    }

    /**
     * Runnable to handle TLSVersion update done in Vantage DB.
     */
    private static class TLSVersionUpdateRunnable implements Runnable {
        /**
         * Set once; if it is null, run only logs.
         */
        private final Activity mActivity;

        TLSVersionUpdateRunnable(Activity activity) {
            mActivity = activity;
        }

        /**
         * Reruns the onCreate TLS check each time the TlsVersion key changes, and shows the alert
         * if Utils.isTLSVersionAboveOne now returns false.
         */
        public void run() {
            Log.d(TAG, "TLS version updated");
            if(mActivity != null) {
                checkTLSVersion(mActivity);
            }
        }
    }
}
