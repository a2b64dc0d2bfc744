/*
 * Static helpers for a voice-assistant service app on desk phones. They cover six jobs: preparing
 * config and certificate files in private storage, applying the theme, and showing blocking alerts
 * that stop the background service and close the app. They also refresh launcher shortcuts, turn
 * contact names, meeting entries and links into calls, and send call-control broadcasts.
 * getCalendarItems fills the shared calendarCache and dialConference reads it, so event ids only
 * resolve after a calendar fetch. Several methods read and write the "COMMON_PREF" store through
 * MultiPreferences, notably SERVICE_ENABLED, which updateUiOnConstraints and
 * shutDownApplicationAndService both set.
 */
package com.jaltatia.vantage.avenger.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.jaltatia.vantage.avenger.AlexaCard;
import com.jaltatia.vantage.avenger.AvengerApplication;
import com.jaltatia.vantage.avenger.AvengerServiceSingleton;
import com.jaltatia.vantage.avenger.MainActivity;
import com.jaltatia.vantage.avenger.R;
import com.jaltatia.vantage.avenger.TransparentShortcutsActivity;
import com.jaltatia.vantage.avenger.app_updater.DownloadAndInstallIntentService;
import com.jaltatia.vantage.avenger.dbhelpers.VantageDBHelper;
import com.jaltatia.vantage.avenger.lwa.LoginUtils;
import com.jaltatia.vantage.avenger.service.JniService;
import com.jaltatia.vantage.avenger.service.VantageCallStateReceiver;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * Only static members, so all state here is process-wide: the HTTP client, the calendar cache, the
 * resolved calendar id and the permission-dialog flag.
 */
public class Utils {
    /**
     * Name of the device calendar whose events getCalendarItems reads; CALENDAR_SELECTION matches
     * Calendars.NAME against it.
     */
    private static final String DEVICE_CALENDAR_EWS = "com.jaltatia.android.vantage.basic.ews";

    public static final String CA_CERTS = "trustcerts.pem";
    public static final String CLIENT_CONFIG = "client_config.json";
    public static final String CLIENT_CONFIG_TEMPLATE = "client_config_template.json";
    private static final String TAG = "Utils";

    /**
     * Created lazily by getOkhttp and then reused by every caller of that method.
     */
    public static OkHttpClient client;

    private static final String SPACE_AVAYACLOUD = "spaces.avayacloud.com";
    private static final String SPACE_PRODUCTION = "spaces.zang.io";
    private static final String SPACE_PRODUCTION_CANDIDATE = "spaces-candidate.zang.io";
    private static final String SPACE_STAGING = "staging.spaces.example";
    private static final String SPACE_STAGING_CANDIDATE = "staging-candidate.spaces.example";
    private static final String SPACE_TESTING = "testing.spaces.example";
    private static final String SPACE_TESTING_CANDIDATE = "testing-candidate.spaces.example";
    /**
     * Hosts that dialNumber treats as meeting-space links rather than phone numbers; the lookup
     * compares Uri.getHost() exactly, so a host that differs only in letter case or has an extra
     * subdomain is dialed as a telephony URI instead.
     */
    private static final List<String> SPACES_ENVIRONMENTS = Collections.unmodifiableList(Arrays.asList(SPACE_AVAYACLOUD, SPACE_PRODUCTION, SPACE_PRODUCTION_CANDIDATE, SPACE_STAGING, SPACE_STAGING_CANDIDATE, SPACE_TESTING, SPACE_TESTING_CANDIDATE));

    /**
     * Package that launchSpacesApp targets explicitly when it is installed, enabled and a viewer
     * for the link resolves.
     */
    private static final String SPACES_MOBILE_PACKAGE = "com.jaltatia.spaces";

    /**
     * Events accepted by the last getCalendarItems call; dialConference searches it by event id,
     * and it is cleared at the start of every fetch, even one that then returns early.
     */
    private static List<CalendarEvent> calendarCache = new ArrayList<>();

    /**
     * True while the permission dialog is on screen; only its two button handlers set it back to
     * false.
     */
    private static boolean isPermissionDialogShown = false;

    /**
     * -1 means the device calendar's row id has not been looked up yet; once set it is reused for
     * the life of the process.
     */
    private static int calendarId = -1;

    /**
     * Sent by name (toString gives the constant name, e.g. "ANSWER") in the "action" extra of the
     * call-control broadcast; only ANSWER and END are used here.
     */
    enum Action { ANSWER, END, MUTE, UNMUTE, HOLD, UNHOLD, INVALID }

    /**
     * Builds the client on first call and returns the same instance afterwards; the check and
     * assignment are not guarded by a lock.
     */
    public static OkHttpClient getOkhttp(){
        if(client == null){
            client = new OkHttpClient();
        }
        return client;
    }

    /**
     * Applies every placeholder replacement to the line in turn, feeding each result into the next
     * replace; with "#PATH#" mapped to a directory, a line "\"dir\": \"#PATH#/db\"" becomes the
     * real absolute path followed by "/db".
     */
    private static String formatConfigLine(Map<String, String> replacements, String line) {
        return replacements.keySet().stream()
                .reduce(line, (previous, key) -> previous.replace(key, replacements.get(key)));
    }

    /**
     * Writes client_config.json into the app files directory from the asset template with the
     * placeholders filled in, then returns its absolute path. An IOException during copying is
     * only printed, so the method still returns the path whenever a file of that name exists,
     * including one left by an earlier run; it throws FileNotFoundException only when none exists.
     */
    public static String prepareConfigurationFile(final Context context) throws FileNotFoundException {
        File filesDir = context.getFilesDir();
        MultiPreferences multiPreferences = new MultiPreferences("COMMON_PREF", context);

        // The serial is stored once; later runs keep the stored value. The current epoch
        // milliseconds are passed as the default, so a device without that system property gets a
        // time-based value that stays fixed from then on.
        if(TextUtils.isEmpty(multiPreferences.getString("ro.jaltatia.phonesn", ""))){
            multiPreferences.setString("ro.jaltatia.phonesn", SystemPropertiesProxy.get("ro.jaltatia.phonesn",String.valueOf(new Date().getTime())));
        }

        try {
            InputStream ins = context.getAssets().open(CLIENT_CONFIG_TEMPLATE); //assuming configuration template in assets
            FileOutputStream outs = context.openFileOutput(CLIENT_CONFIG, Context.MODE_PRIVATE);
            BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outs));
            String line;
            Map<String,String> replacements = new HashMap<>();
            // Keys are plain substrings; every occurrence on a line is replaced, and lines without
            // a placeholder are copied unchanged.
            replacements.put("#PATH#", filesDir.getAbsolutePath());
            replacements.put("#SERIAL#", multiPreferences.getString("ro.jaltatia.phonesn", "NOSERIAL"));
            replacements.put("#PRODUCT_ID#", LoginUtils.getProductId());
            // The key includes the surrounding double quotes, so a quoted "#FIRMWARE_VERSION#" in
            // the JSON template becomes a bare number literal rather than a string.
            replacements.put("\"#FIRMWARE_VERSION#\"", String.valueOf(getFirmwareVersion()));
            while ((line = reader.readLine()) != null) {
                writer.println(formatConfigLine(replacements, line));
            }
            writer.close();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Looks the file up by exact name in the files directory to confirm the copy exists before
        // handing back its path.
        File[] files = filesDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if(CLIENT_CONFIG.equals(name)){
                    return true;
                }
                return  false;
            }
        });
        if(files == null || files.length == 0){
            Log.e(TAG, "config file not found");
            throw new FileNotFoundException("config file not found");
        }
        return  files[0].getAbsolutePath();
    }

    /**
     * Strips every non-digit, then keeps at most the first eight digits and never the last one:
     * "10.2.3" gives "1023", and Math.min(3, 8) keeps "102". A string with no digits gives "0".
     * The cap keeps the value within int range for getFirmwareVersion, since eight digits are at
     * most 99,999,999.
     */
    private static String encodeVersion(String version) {
        String digit = version.replaceAll("[^\\d]", "");
        Log.d(TAG, "firmware version in 32bit: " + digit);
        String result = "0";
        if(digit.length() > 0){
            result = digit.substring(0, Math.min(digit.length() - 1, 8));
        }
        return result;
    }

    /**
     * Copies the CA bundle from assets into private storage line by line and returns its path,
     * with the same error handling as prepareConfigurationFile: copy failures are only printed and
     * the exception comes only when no file of that name exists.
     */
    public static String prepareCertificateFile(final Context context) throws FileNotFoundException {
        File filesDir = context.getFilesDir();
        try {
            // copy the certificates from assets into the private files directory
            InputStream ins = context.getAssets().open(CA_CERTS);
            FileOutputStream outs = context.openFileOutput(CA_CERTS, Context.MODE_PRIVATE);
            BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outs));
            String line;
            while ((line = reader.readLine()) != null) {
                writer.println(line);
            }
            writer.close();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Confirms the copied file exists by exact name; an older copy from a previous run also
        // satisfies this.
        File[] files = filesDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if(Utils.CA_CERTS.equals(name)){
                    return true;
                }
                return  false;
            }
        });
        if(files == null || files.length == 0){
            Log.e(TAG, "certificate file not found");
            throw new FileNotFoundException("certificate file not found");
        }
        return  files[0].getAbsolutePath();
    }

    /**
     * Activity.setTheme affects only views inflated after it, so this must run before the activity
     * sets its content view; it also switches the app-wide AppCompat night mode to match.
     */
    public static void setTheme(Activity activity){
        if(Utils.isDarkThemeEnabled(activity)) {
            activity.setTheme(R.style.DarkTheme);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            activity.setTheme(R.style.LightTheme);
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
    }

    /**
     * Reads the "dark_theme_enabled" switch from the default shared preferences; false when it has
     * never been set.
     */
    public static boolean isDarkThemeEnabled(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("dark_theme_enabled", false);
    }

    /**
     * Picks the URL for the requested size; in dark theme the dark-background variant wins when
     * non-empty, otherwise the regular URL is used. An unrecognised size, including different
     * letter case such as "large", returns "".
     */
    public static String getImageUrl(AlexaCard.AlexaCardImage alexaCardImage, String imageSize, boolean isDarkTheme) {
        String imageUrl;
        switch(imageSize) {
            case "X-LARGE":
                if(isDarkTheme){
                    imageUrl = !TextUtils.isEmpty(alexaCardImage.getxLargeImageDarkBackgroundUrl())? alexaCardImage.getxLargeImageDarkBackgroundUrl(): alexaCardImage.getxLargeImageUrl();
                } else {
                    imageUrl = alexaCardImage.getxLargeImageUrl();
                }
                break;
            case "LARGE":
                if(isDarkTheme){
                    imageUrl = !TextUtils.isEmpty(alexaCardImage.getLargeImageDarkBackgroundUrl())? alexaCardImage.getLargeImageDarkBackgroundUrl(): alexaCardImage.getLargeImageUrl();
                } else {
                    imageUrl = alexaCardImage.getLargeImageUrl();
                }
                break;
            case "MEDIUM":
                if(isDarkTheme){
                    imageUrl = !TextUtils.isEmpty(alexaCardImage.getMediumImageDarkBackgroundUrl())? alexaCardImage.getMediumImageDarkBackgroundUrl(): alexaCardImage.getMediumImageUrl();
                } else {
                    imageUrl = alexaCardImage.getMediumImageUrl();
                }
                break;
            case "SMALL":
                if(isDarkTheme) {
                    imageUrl = !TextUtils.isEmpty(alexaCardImage.getSmallImageDarkBackgroundUrl())? alexaCardImage.getSmallImageDarkBackgroundUrl(): alexaCardImage.getSmallImageUrl();
                } else {
                    imageUrl = alexaCardImage.getSmallImageUrl();
                }
                break;
            default:
                imageUrl = "";
        }
        return imageUrl;
    }

    /**
     * Only the exact stored value "ON" counts as enabled; a missing or empty value is treated as
     * "OFF", and any other text is also false.
     */
    public static boolean isWakeWordEnabled(Context context) {
        MultiPreferences multiPreferences = new MultiPreferences("COMMON_PREF", context);
        String wakeWord = multiPreferences.getString("WAKEWORD_ENABLED_KEY", "");
        if(wakeWord == null || wakeWord.equals("")){
            wakeWord = "OFF";
        }
        if(wakeWord.equals("ON")) {
            return  true;
        }
        return false;
    }

    /**
     * Re-publishes the dynamic shortcut with the fixed id "toggle_wakeword"; addDynamicShortcuts
     * updates an existing shortcut with the same id, so calling this after each change keeps a
     * single entry current.
     */
    public static void updateWakewordShortcut(Context context){
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        // Label and icon describe the action a tap will perform, the opposite of the current
        // state: with the wake word on, the shortcut offers to disable it.
        ShortcutInfo wakeWordShortcutInfo = new ShortcutInfo.Builder(context, "toggle_wakeword")
                .setShortLabel(context.getString(isWakeWordEnabled(context)? R.string.shortcut_disable_wakeword : R.string.shortcut_enable_wakeword))
                .setLongLabel(context.getString(isWakeWordEnabled(context)? R.string.shortcut_disable_wakeword : R.string.shortcut_enable_wakeword))
                .setIcon(Icon.createWithResource(context, isWakeWordEnabled(context)? R.drawable.ic_alexa_wake_word_off_dark24 : R.drawable.ic_alexa_wake_word_on_dark24))
                .setIntent(new Intent(context, TransparentShortcutsActivity.class).setAction("AVENGER_ACTION_TOGGLE_WAKEWORD"))
                .build();
        shortcutManager.addDynamicShortcuts(Arrays.asList(wakeWordShortcutInfo));
    }

    /**
     * Same pattern as the wake-word shortcut, keyed by "toggle_microphone" and driven by
     * isMicMuted; when muted the label offers to turn the mic on.
     */
    public static void updateMicrophoneShortcut(Context context){
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        ShortcutInfo micShortcutInfo = new ShortcutInfo.Builder(context, "toggle_microphone")
                .setShortLabel(context.getString(isMicMuted(context)? R.string.shortcut_turn_on_mic : R.string.shortcut_turn_off_mic))
                .setLongLabel(context.getString(isMicMuted(context)? R.string.shortcut_turn_on_mic : R.string.shortcut_turn_off_mic))
                .setIcon(Icon.createWithResource(context, isMicMuted(context)? R.drawable.ic_mic_dark24 : R.drawable.ic_alexa_mic_off_dark24))
                .setIntent(new Intent(context, TransparentShortcutsActivity.class).setAction("AVENGER_ACTION_TOGGLE_MICROPHONE"))
                .build();

        Log.d(TAG, "isMute=" + isMicMuted(context));
        shortcutManager.addDynamicShortcuts(Arrays.asList(micShortcutInfo));
    }

    /**
     * Queries the "avenger_mute" audio parameter and counts the mic as muted when the returned
     * text contains a '1' anywhere, for example "avenger_mute=1"; an empty reply means not muted.
     */
    public static boolean isMicMuted(Context context){
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        String mute = audioManager.getParameters("avenger_mute");
        Log.d(TAG, "avenger_mute = " + mute);
        if (mute.contains("1")) {
            return  true;
        }
        return  false;
    }

    public static boolean isDeviceSupported() {
        Log.d(TAG, "Build.MODEL = " + Build.MODEL);
        // Exact model names, plus any model whose name starts with "Jaltatia Vantage".
        boolean result = Build.MODEL.equals("K165")
                || Build.MODEL.equals("K175")
                || Build.MODEL.equals("Vantage")
                || Build.MODEL.startsWith("Jaltatia Vantage");
        return result;
    }

    public static void showDeviceNotSupportedAlert(final Activity activity) {
        showDialogAlert(activity, R.string.device_not_supported);
    }

    /**
     * Reads the "TlsVersion" parameter through VantageDBHelper: only "0" yields false; "1", any
     * other non-empty value, a null context or an empty result all yield true.
     */
    public static boolean isTLSVersionAboveOne(final Context context) {
        if (context != null) {
            String tls = VantageDBHelper.getParameter(context.getContentResolver(), "TlsVersion");
            if (!TextUtils.isEmpty(tls)) {
                switch (tls) {
                    case "0":
                        return false;
                    case "1":
                    default:
                        return true;
                }
            }
        }
        /* db query fails */
        return true;
    }

    public static void showTLSVersionNotSupportedAlert(final Activity activity) {
        showDialogAlert(activity, R.string.tls_version_not_supported);
    }

    /**
     * Inserts the minimum firmware name into the message string and shows the same blocking exit
     * dialog as the other alerts.
     */
    public static void showFirmwareVersionNotSupportedAlert(final Activity activity, final String minSupportedFirmwareName) {
        showDialogAlert(activity, activity.getString(R.string.firmware_version_not_supported, minSupportedFirmwareName));
    }

    public static void showAppVersionNotSupportedAlert(final Activity activity) {
        showUpdateAlert(activity, R.string.app_version_not_supported);
    }

    public static void showAppFailConnectToJaltatiaValidationCloudService(final Activity activity) {
        showDialogAlert(activity, R.string.app_failure_connect_jaltatia_validation_cloud_service);
    }

    public static void showAppFailConnectToDetermineCountryService(final Activity activity) {
        showDialogAlert(activity, R.string.failure_connecting_location_service);
    }

    public static void showCountryNotSupportedAlert(final Activity activity, final String locationRegion) {
        showDialogAlert(activity, activity.getString(R.string.country_not_supported, locationRegion));
    }

    /**
     * Resolves the string resource and delegates to the String overload, which does nothing for a
     * null activity.
     */
    private static void showDialogAlert(final Activity activity, final int errorMessageRes) {
        showDialogAlert(activity, activity.getString(errorMessageRes));
    }

    /**
     * Non-cancelable dialog whose OK button first stops the service and then starts
     * DownloadAndInstallIntentService with "ACTION_DOWNLOAD_N_INSTALL". The DOWNLOAD_IN_PROGRESS
     * flag keeps a second download from starting. Finally the whole task is finished.
     */
    private static void showUpdateAlert(final Activity activity, final int errorMessageRes) {
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.app_name);
            builder.setMessage(errorMessageRes)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        Log.d(TAG, "Shutting down the service...");
                        shutDownApplicationAndService(activity);

                        MultiPreferences multiPreferences = new MultiPreferences("COMMON_PREF", activity);
                        boolean isDownloadInProgress = multiPreferences.getBoolean("DOWNLOAD_IN_PROGRESS", false);
                        if (!isDownloadInProgress) {
                            Intent intent = new Intent(activity, DownloadAndInstallIntentService.class);
                            intent.setAction("ACTION_DOWNLOAD_N_INSTALL");
                            activity.startService(intent);
                        } else {
                            Log.i(TAG, "Download already start, verify timestamp is valid");
                            // A missing timestamp reads as 0, so the age is the full epoch time
                            // and the stale-flag recovery below always runs.
                            long saveTimestamp = multiPreferences.getLong("DOWNLOAD_IN_PROGRESS_TIMESTAMP_KEY", 0);
                            long currentTimestamp = new Date().getTime();
                            long diff = currentTimestamp - saveTimestamp;
                            Log.i(TAG, "diff=" + diff + ", save timestamp=" + saveTimestamp + ",Current time = " + currentTimestamp);
                            // Age check against 30 minutes, i.e. 1,800,000 ms: a flag saved 40
                            // minutes ago gives diff 2,400,000 and is cleared and the download
                            // restarted, while one saved 10 minutes ago is left alone.
                            if (diff > TimeUnit.MINUTES.toMillis(30)) {
                                Log.w(TAG, "Recovery - download in progress timestamp is older than max allowed , force set DOWNLOAD_IN_PROGRESS_KEY to false...");
                                multiPreferences.setBoolean("DOWNLOAD_IN_PROGRESS", false);
                                Intent intent = new Intent(activity, DownloadAndInstallIntentService.class);
                                intent.setAction("ACTION_DOWNLOAD_N_INSTALL");
                                activity.startService(intent);
                            } else {
                                Log.i(TAG, "Download already start, do not interrupt with current download");
                            }
                        }
                        Log.d(TAG, "Exiting from current activity");

                        // finishAffinity closes every activity of this task, not only the one that
                        // showed the dialog.
                        activity.finishAffinity();
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * setCancelable(false) leaves OK as the only way out, and OK always shuts the service down and
     * closes the app; a null activity shows nothing.
     */
    private static void showDialogAlert(final Activity activity, final String errorMessage) {
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.app_name);
            builder.setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                    Log.d(TAG, "Shutting down the service...");
                    shutDownApplicationAndService(activity);
                    Log.i(TAG, "Exiting from the activity...");
                    activity.finishAffinity();
                });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Tears down the background side in a fixed order: watchdog unregistration, microphone off,
     * service binding dropped, JniService stopped, SERVICE_ENABLED cleared, then the activity is
     * finished.
     */
    public static void shutDownApplicationAndService(final Activity activity) {
        Log.d(TAG, "shutDownApplicationAndService()");
        // Sent before the service is stopped, so the watchdog registration with its restart action
        // is withdrawn before the service goes away.
        unregisterWithPlatformWatchdog(activity);
        try {
            // A RemoteException is only logged, so teardown continues even if the remote service
            // cannot be reached.
            AvengerServiceSingleton.getInstance().getService().microphoneOff();
        } catch (RemoteException e) {
            Log.e(TAG, "could not stop microphone", e);
        }
        // The instance is captured before destroyInstance so that disconnectService can still run
        // on it after the singleton reference is cleared.
        AvengerServiceSingleton avengerServiceSingleton = AvengerServiceSingleton.getInstance();
        AvengerServiceSingleton.destroyInstance();
        avengerServiceSingleton.disconnectService();
        activity.stopService(new Intent(activity, JniService.class));
        MultiPreferences multiPreferences = new MultiPreferences("COMMON_PREF", activity);
        // Persisting false tells other readers of SERVICE_ENABLED that the service is meant to
        // stay off after this shutdown.
        multiPreferences.setBoolean("SERVICE_ENABLED", false);
        if (activity != null) {
            activity.finish();
        }
    }

    public static boolean isPermissionDialogShown() {
        return isPermissionDialogShown;
    }

    /**
     * Shows at most one permission dialog at a time: a call made while one is showing is ignored.
     * Exit shuts the app down; Settings opens this app's details page. Either button clears the
     * flag so a later denial can prompt again.
     */
    public static void showPermissionRequiredDialog(final Activity activity, final String permission) {
        if (activity != null && !isPermissionDialogShown) {
            String permissionLabel = null;
            try {
                PackageManager packageManager = activity.getPackageManager();
                // The hotword permission returns before any dialog is built, and the flag stays
                // false for it.
                if(!"android.permission.CAPTURE_AUDIO_HOTWORD".equals(permission)) {
                    // labelRes is the permission's label resource; an unknown permission name
                    // throws and falls through to the generic text below.
                    PermissionInfo permissionInfo = packageManager.getPermissionInfo(permission, 0);
                    permissionLabel = activity.getString(permissionInfo.labelRes);
                } else {
                    // no dialog for the hotword permission
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                permissionLabel = "Unknown Permission";
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.app_name);
            builder.setMessage(activity.getString(R.string.permission_required, permissionLabel))
                    .setCancelable(false)
                    .setNegativeButton(R.string.exit, (dialog, which) -> {
                        shutDownApplicationAndService(activity);
                        isPermissionDialogShown = false;
                    })
                    .setPositiveButton(R.string.settings, (dialog, which) -> {
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.jaltatia.vantage.avenger")));
                        isPermissionDialogShown = false;
                    });
            AlertDialog alert = builder.create();
            alert.show();

            // Set after show() so further calls are suppressed until a button clears it.
            isPermissionDialogShown = true;
        }
    }

    /**
     * Broadcasts a registration carrying the restart action and JniService's Java package name;
     * unregisterWithPlatformWatchdog sends the matching action with the same extras.
     */
    public static void registerWithPlatformWatchdog(final Context context) {
        Intent intent = new Intent("jaltatia.intent.action.WATCHDOG_REGISTER");
        Log.d("JniService", "Register with platform watchdog service");
        intent.putExtra("watchdog_restart_action", "com.jaltatia.endpoint.action.RESTART");
        intent.putExtra("watchdog_package_name", JniService.class.getPackage().getName());
        context.sendBroadcast(intent);
    }

    public static void unregisterWithPlatformWatchdog(final Context context) {
        Intent intent = new Intent("jaltatia.intent.action.WATCHDOG_UNREGISTER");
        intent.putExtra("watchdog_restart_action", "com.jaltatia.endpoint.action.RESTART");
        intent.putExtra("watchdog_package_name", JniService.class.getPackage().getName());
        Log.d("JniService", "UnRegister with platform watchdog service");
        context.sendBroadcast(intent);
    }

    /**
     * Reads the release property, using a fixed default string when it is absent, and encodes it
     * with encodeVersion. The result has at most eight digits, so parseUnsignedInt always fits in
     * an int. It still throws NumberFormatException if the encoded string is empty.
     */
    public static int getFirmwareVersion() {
        final String firmwareRelease = SystemPropertiesProxy.get("ro.jaltatia.release.version", "121105047");
        final String firmwareVersion = encodeVersion(firmwareRelease);
        return Integer.parseUnsignedInt(firmwareVersion);
    }

    /**
     * Opens the link in the spaces package when a viewer resolves for the URI and that package is
     * installed and enabled; otherwise it sends an unrestricted ACTION_VIEW, and a missing handler
     * is only logged.
     */
    private static void launchSpacesApp(Context context, Uri uri) {
        PackageManager packageManager = context.getPackageManager();
        Intent browseIntent = new Intent(Intent.ACTION_VIEW).setData(uri);

        // Flags 0 means the default handler match is looked up across all apps, not only in the
        // target package.
        ResolveInfo resolveInfo = packageManager.resolveActivity(browseIntent, 0);

        boolean isSpacesAppEnabled = false;
        try {
            isSpacesAppEnabled = packageManager.getApplicationInfo(SPACES_MOBILE_PACKAGE, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "spaces package not installed!");
        }

        if (resolveInfo != null && isSpacesAppEnabled){
            Log.d(TAG, "Launch Space to Spaces Mobile App with "+uri);
            browseIntent.setPackage(SPACES_MOBILE_PACKAGE);
            // NEW_TASK is needed because the context may be a service; CLEAR_TASK also discards
            // whatever was already in the target app's task.
            browseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(browseIntent);
        } else {// spaces app not installed or link not resolvable, open it in the browser instead
            Log.d(TAG, "Launch Space to Browser with "+uri);
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Routes a dial string. A URI whose host is in SPACES_ENVIRONMENTS opens as a meeting space
     * with video parameters added. Anything else, such as "tel:123", becomes an ACTION_CALL
     * started on the main thread, provided CALL_PHONE is granted.
     */
    public static void dialNumber(Context context, String phoneNumberDialString) {
        Uri                     uri    = Uri.parse(phoneNumberDialString);

        // A tel: URI has no host, so getHost() is null and contains returns false, sending it down
        // the telephony path.
        if (SPACES_ENVIRONMENTS.contains(uri.getHost())) {

            Uri.Builder builder  = uri.buildUpon();
            // Parameters already in the link are kept as given; for a link with neither, the
            // result ends in "?VideoMode=multi&videoStart=true", appended to any existing query.
            if(uri.getQueryParameter("VideoMode") == null){
                builder.appendQueryParameter("VideoMode", "multi");
            }

            if(uri.getQueryParameter("videoStart") == null){
                builder.appendQueryParameter("videoStart", "true");
            }

            uri  = builder.build();

            launchSpacesApp(context, uri);
            Log.d(TAG, "dialing to spaces uri:"+phoneNumberDialString);
            return;
        }

        Log.d(TAG, "dialing to telephony uri:"+phoneNumberDialString);
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);
        if (context.checkSelfPermission(Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            // Posting to the main looper lets this be called from a background thread; the
            // activity start and its failure handling run later on the main thread.
            new Handler(context.getMainLooper()).post(() -> {
                try {
                    context.startActivity(intent);
                    Log.i(TAG, "dialNumber: starting calling activity " + intent);
                } catch(ActivityNotFoundException ex) {
                    Log.e(TAG, "dialNumber: activity not found:" + intent, ex);
                    // A missing call handler is reported back to JniService as a FAILED call state
                    // with the placeholder call id -1000.
                    JniService.getInstance().onVantageCallStateChanged(-1000 , VantageCallStateReceiver.ExportedCallState.FAILED.ordinal());
                }
            });
        } else {
            Log.e(TAG, "no permission to call!! should not happen!!!");
        }
    }

    /**
     * Finds the event by id in calendarCache, so getCalendarItems must have run with a window that
     * includes it. It then dials from the description first; failing that, from a web link in the
     * title; failing that, from a '+' phone number in the title.
     */
    public static void dialConference(Context context,int conferenceID){
        Log.i(TAG, "dialConference: conferenceID=" + conferenceID);

        CalendarEvent found = null;
        for (CalendarEvent e : calendarCache) {
            if(e.getId() == conferenceID) {
                found = e;
                break;
            }
        }
        // An id not in the cache, including after a fetch that returned early, ends here with only
        // a log entry.
        if(found == null) {
            Log.e(TAG, "Error finding meeting in calendar cache");
            return;
        }

        Log.d(TAG, "dialConference: found event is " + found);

        // An event without a title is searched as an empty one.
        String title = found.getTitle() == null ? "" : found.getTitle();
        String description = found.getDescription();

        // A non-empty description always decides the target, even when it holds neither a number
        // nor a link, and the title is never examined.
        if(!TextUtils.isEmpty(description)) {
            // a description starting with a digit or '+' is a phone number, anything else is dialed as a uri
            Log.d(TAG, "dialConference: dialing from DESCRIPTION column:" + description);
            char firstChar = description.charAt(0);
            if(Character.isDigit(firstChar) || '+' == firstChar) {
                dialNumber(context, "tel:" + description);
            } else {
                dialNumber(context, description);
            }
            return;
        }

        // A title holding both a link and a phone number dials the link, because the URL match is
        // tried first.
        Matcher matcher = Patterns.WEB_URL.matcher(title);
        if(matcher.find())
        {
            dialNumber(context, matcher.group(0));
        }
        else
        {
            // Matches '+' followed by 7 to 15 digits, with single optional spaces between digits:
            // in "Call +12 345 678 901" it finds "+12 345 678 901", which is dialed as "tel:" plus
            // that text with spaces intact.
            Pattern pattern = Pattern.compile("\\+([0-9] ?){6,14}[0-9]");
            matcher = pattern.matcher(title);
            if (matcher.find()) {
                dialNumber(context, "tel:" + matcher.group(0));
            } else {
                Log.w(TAG, "dialConference: could not extract dial uri from " + title);
            }
        }
    }

    /**
     * The "type" key chooses the path: "meeting" dials the next meeting via CalendarFetcher; any
     * other value, including a missing key, looks up a contact by "name1" and "name2".
     */
    public static void resolveAndDialNumber(Context context, HashMap<String,String>data) {

        if("meeting".equals(data.get("type"))) {
            dialNextMeetingUri(context);
        } else {
            dialContactPhone(context, data.get("name1"), data.get("name2"));
        }
    }

    /**
     * Builds the SQL selection for the contact lookup with one '?' per non-empty name in
     * first-then-last order, matching the argument array that dialContactPhone builds. SQLite LIKE
     * with no wildcards in the argument is an exact match that ignores ASCII case.
     */
    private static String getFilter(String firstName, String lastName, String fullName) {

        StringBuilder sb = new StringBuilder();
        // Display-name matching applies only when both name parts are null and a full name is
        // given.
        if (firstName == null && lastName == null && fullName != null) {
            sb.append(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME + " LIKE ?");
            return sb.toString();
        }

        // RTRIM removes trailing spaces from the stored name before comparing, so a stored given
        // name "Ann " still matches "Ann".
        String trimmedFirstName = TextUtils.isEmpty(firstName)? null : "RTRIM(" + ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + ") LIKE ?";
        String trimmedLastName = TextUtils.isEmpty(lastName)? null : "RTRIM(" + ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME + ") LIKE ?";

        if (!TextUtils.isEmpty(trimmedFirstName) && !TextUtils.isEmpty(trimmedLastName))
            sb.append(trimmedFirstName).append(" AND ").append(trimmedLastName);
        else if (!TextUtils.isEmpty(trimmedFirstName))
            sb.append(trimmedFirstName);
        else if (!TextUtils.isEmpty(trimmedLastName))
            sb.append(trimmedLastName);
        else
            sb.append(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME + " LIKE ?");

        return sb.toString();
    }

    /**
     * Queries contact data rows matching the names, sorted by display name without regard to case.
     * For each row with a phone, it takes that contact's primary number first and stops at the
     * first non-empty one. It then dials the digits, or asks MainActivity to show a not-found
     * dialog.
     */
    private static void dialContactPhone(Context context, String firstName, String lastName) {
        Log.d(TAG, "Going to dial [first:" + firstName + "] [last:" + lastName + "]");

        String contactPhone = "";

        // NOCASE gives a case-insensitive order, so which of several same-named contacts is tried
        // first is fixed by display name.
        String SORT_ORDER = String.format("%1$s COLLATE NOCASE", ContactsContract.Contacts.DISPLAY_NAME);

        final String[] PROJECTION =
                {
                        ContactsContract.Data.CONTACT_ID,
                        ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER
                };

        Cursor cursor = null;
        ContentResolver cr = context.getContentResolver();
        List<String> filterData = new ArrayList<>();

        // Arguments are added in the same first-then-last order as the placeholders getFilter
        // writes.
        if (!TextUtils.isEmpty(firstName.trim()))
            filterData.add(firstName);

        if (!TextUtils.isEmpty(lastName.trim()))
            filterData.add(lastName);

        String[] filterArgs = filterData.toArray(new String[filterData.size()]);
        String FILTER = getFilter(firstName, lastName, firstName + " " + lastName);

        cursor = cr.query(ContactsContract.Data.CONTENT_URI,
                PROJECTION,
                FILTER,
                filterArgs,
                SORT_ORDER);

        if (cursor != null && cursor.moveToFirst()) {
            do {
                String name = "", id = "";
                Integer hasPhone = 0;

                int idx = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
                id = cursor.getString(idx);

                idx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
                name = cursor.getString(idx);

                idx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
                hasPhone = cursor.getInt(idx);

                Log.d(TAG, "Found display name =" + name);

                // Only contacts that report a phone number trigger the second query on the phone
                // table.
                if (hasPhone > 0) {
                    Cursor pCur = cr.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{id}, ContactsContract.CommonDataKinds.Phone.IS_PRIMARY + " DESC");

                    // IS_PRIMARY DESC puts the contact's primary number first; only the first row
                    // is read, and the phone cursor is closed on both branches.
                    if (pCur != null && pCur.moveToFirst()) {
                        idx = pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        contactPhone = pCur.getString(idx);
                        pCur.close();
                    } else if (pCur != null) {
                        pCur.close();
                    }
                }

            } while (TextUtils.isEmpty(contactPhone) && cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed())
            cursor.close();

        // Every non-digit is removed, including a leading '+': "+1 (555) 010-0000" becomes
        // "15550100000" and is dialed as "tel:15550100000".
        contactPhone = contactPhone.replaceAll("\\D", "");
        if (!TextUtils.isEmpty(contactPhone)) {
            Log.d(TAG, "going to dial " + contactPhone);
            dialNumber(context, "tel:" + contactPhone);
        } else {
            // This path can run without an activity, so the dialog is shown by starting
            // MainActivity with resource ids in extras.
            showDialogFromMainActivity(context, R.string.dialing_error, R.string.contact_not_found_or_does_not_have_phone);
        }
    }

    private static void dialNextMeetingUri(Context context) {

        // The StringBuilder passed in is a fresh one and is not read afterwards; an empty or null
        // result shows the "no meeting found" dialog.
        String numberForNextMeeting = new CalendarFetcher().getNumberForNextMeeting(context, new StringBuilder());

        if (!TextUtils.isEmpty(numberForNextMeeting))
            dialNumber(context, numberForNextMeeting);
        else {
            showDialogFromMainActivity(context, R.string.dialing_error, R.string.no_meeting_found);
        }
    }

    /**
     * Asks MainActivity to show a dialog by passing the title and message resource ids as intent
     * extras.
     */
    private static void showDialogFromMainActivity(Context context, int titleResId, int messageResId){
        Intent intent = new Intent(context, MainActivity.class);
        // SINGLE_TOP hands the intent to an existing MainActivity on top of its task instead of
        // creating another; NEW_TASK lets a service start it. Title and message travel as
        // resource ids.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.jaltatia.vantage.avenger.extra.DIALOG_PROXY_TITLE", titleResId);
        intent.putExtra("com.jaltatia.vantage.avenger.extra.DIALOG_PROXY_MESSAGE", messageResId);
        context.startActivity(intent);
    }

    /**
     * Shows a simple OK dialog from any context, themed to match the dark-theme preference.
     */
    public static void showDialog(final Context context, final int errorTitle,
                                  final int errorMessage) {
        AlertDialog alert = new AlertDialog.Builder(context, isDarkThemeEnabled(context)? R.style.Theme_AppCompat_Dialog_Alert : R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setPositiveButton(R.string.ok, (dialog, which) -> dialog.dismiss())
                .setTitle(errorTitle)
                .setMessage(errorMessage).create();
        // TYPE_APPLICATION_OVERLAY lets the dialog appear without an activity window, which on
        // Android requires the app to hold the draw-over-other-apps permission.
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);

        alert.show();
    }

    /**
     * Asks the phone app to answer the given call by broadcasting EXTERNAL_CALL_CONTROL with the
     * call id and the action name "ANSWER"; hangup sends the same broadcast with "END".
     */
    public static void answer(Context context, int callId) {
        Intent intent = new Intent("com.jaltatia.android.vantage.basic.action.EXTERNAL_CALL_CONTROL");
        intent.putExtra("CallId", callId);
        intent.putExtra("action", Utils.Action.ANSWER.toString());
        context.sendBroadcast(intent);
        Log.d(TAG, "answer: sent intent:" + intent);
    }

    /**
     * Matches the calendar whose NAME equals DEVICE_CALENDAR_EWS; the name is embedded in the SQL
     * text itself rather than passed as an argument.
     */
    private final static String CALENDAR_SELECTION = CalendarContract.Calendars.NAME + "=\"" + DEVICE_CALENDAR_EWS +"\"";

    /**
     * Single placeholder bound to calendarId in getCalendarItems; the events query filters on
     * nothing else, and time filtering happens in Java.
     */
    private final static String EVENTS_SELECTION = "("+CalendarContract.Events.CALENDAR_ID+"=?)";

    private final static String EVENTS_SPECIFIC_SELECTION = "AND "
            + "("
            + CalendarContract.Events._ID
            + "=?"
            + ")";

    private final static String [] CALENDAR_PROJECTION = new String[] {
            CalendarContract.Calendars._ID,
            CalendarContract.Calendars.NAME };

    /**
     * getCalendarItems looks columns up by position in this array (0 id, 1 start, 2 end, 3 title,
     * 4 description, 5 location, 6 timezone, 7 organizer), so reordering it changes which value
     * each field receives.
     */
    private static final String [] EVENTS_PROJECTION = new String[] {
            CalendarContract.Events._ID,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.TITLE,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.EVENT_TIMEZONE,
            CalendarContract.Events.ORGANIZER };

    /**
     * Returns JSON shaped as {"events":[{calendarEventId, organizerName, subject, startTime,
     * endTime}]} for events of the device calendar that overlap the window, and refills
     * calendarCache with the same events. It returns "{}" when calendar permission is missing, the
     * calendar is not found, the events query fails, no event overlaps or JSON building throws.
     */
    public static String getCalendarItems(Context context, String dtstart, String dtend) {
        Log.d(TAG, "getCalendarItems: dtstart="+dtstart+", dtend="+dtend);
        Log.d(TAG, "getCalendarItems: clearing calendarCache");

        // Cleared before any check, so an early return still leaves the cache empty and
        // dialConference will find nothing.
        calendarCache.clear();

        String result = "{}";

        // Both bounds must be ISO-8601 instants ending in 'Z'; any other form makes Instant.parse
        // throw DateTimeParseException to the caller.
        final long dtStart = Instant.parse(dtstart).toEpochMilli();
        final long dtEnd = Instant.parse(dtend).toEpochMilli();

        final ContentResolver cr = context.getContentResolver();
        final Cursor cursor;
        if (context.checkSelfPermission(Manifest.permission.READ_CALENDAR)
            != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "getCalendarItems: read calendar permission is missing");
            return "{}";
        }
        cursor = cr.query(CalendarContract.Calendars.CONTENT_URI,
                CALENDAR_PROJECTION,
                CALENDAR_SELECTION,
                null,
                null);
        // moveToNext on a fresh cursor reads the first row; only that first matching calendar is
        // used.
        if(cursor != null && cursor.moveToNext()){
                // The id is looked up once per process and kept even if later queries would return
                // a different row.
                if(calendarId == -1){
                    calendarId = cursor.getInt(cursor.getColumnIndex(CalendarContract.Calendars._ID));
                    final String displayName = cursor.getString(cursor.getColumnIndex(CalendarContract.Calendars.NAME));
                    Log.i(TAG, "getCalendarItems: calendar id of " + displayName + " is " + calendarId);
                }
                cursor.close();
                final Cursor cEvents = cr.query(CalendarContract.Events.CONTENT_URI,
                        EVENTS_PROJECTION,
                        EVENTS_SELECTION,
                        new String[] { String.valueOf(calendarId) },
                        null);
                if(cEvents != null){
                    JSONStringer builder = new JSONStringer();
                    try {
                        builder.object();
                        builder.key("events");
                        builder.array();
                        // Every event of the calendar is scanned; events outside the window are
                        // skipped here rather than in the query.
                        while(cEvents.moveToNext()) {
                            final int colIndexID = cEvents.getColumnIndex(EVENTS_PROJECTION[0]);
                            final int colIndexOrganizer = cEvents.getColumnIndex(EVENTS_PROJECTION[7]);
                            final int colIndexTitle = cEvents.getColumnIndex(EVENTS_PROJECTION[3]);
                            final int colIndexDTStart = cEvents.getColumnIndex(EVENTS_PROJECTION[1]);
                            final int colIndexDTEnd = cEvents.getColumnIndex(EVENTS_PROJECTION[2]);
                            final int colIndexLocation = cEvents.getColumnIndex(EVENTS_PROJECTION[5]);
                            final int colIndexDescription = cEvents.getColumnIndex(EVENTS_PROJECTION[4]);
                            final int colIndexTimezone = cEvents.getColumnIndex(EVENTS_PROJECTION[6]);

                            final int eventID = cEvents.getInt(colIndexID);
                            final String organizer = cEvents.getString(colIndexOrganizer);
                            final String title = cEvents.getString(colIndexTitle);
                            final long startMillis = cEvents.getLong(colIndexDTStart);
                            final long endMillis = cEvents.getLong(colIndexDTEnd);
                            final String location = cEvents.getString(colIndexLocation);
                            final String description = cEvents.getString(colIndexDescription);
                            final String eventTimezone = cEvents.getString(colIndexTimezone);

                            // Only events passing the overlap test enter both the cache and the
                            // JSON, so the two stay in step.
                            if (isMeetingInAllowTimeWindows(startMillis, endMillis, dtStart, dtEnd)) {
                                CalendarEvent calendarEvent = new CalendarEvent();
                                calendarEvent.setId(eventID);
                                calendarEvent.setOrganizer(organizer);
                                calendarEvent.setTitle(title);
                                calendarEvent.setDtstart(startMillis);
                                calendarEvent.setDtend(endMillis);
                                calendarEvent.setEventLocation(location);
                                calendarEvent.setDescription(description);
                                calendarEvent.setEventTimezone(eventTimezone);

                                Log.d(TAG, "getCalendarItems: Adding calendarEvent to calendarCache " + calendarEvent);

                                calendarCache.add(calendarEvent);

                                builder.object();
                                builder.key("calendarEventId").value(eventID);
                                builder.key("organizerName").value(organizer);
                                builder.key("subject").value(title);
                                builder.key("startTime").value(startMillis);
                                builder.key("endTime").value(endMillis);
                                builder.endObject();
                            } else {
                                Log.d(TAG, "current Meeting is not within time window, not adding it...");
                            }
                        }
                        cEvents.close();

                        // No overlapping events returns "{}" rather than an object with an empty
                        // "events" array.
                        if(calendarCache.isEmpty()) {
                            return "{}";
                        }

                        builder.endArray();
                        builder.endObject();
                        return builder.toString();
                    } catch (JSONException e) {
                        Log.e(TAG, "getCalendarItems: json exception", e);
                    }
                } else {
                    return  "{}";
                }
        } else {
            Log.w(TAG, "getCalendarItems: calendar not found");
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when the calendar was not found or JSON building threw; result still holds
        // "{}".
        return result;
    }

    /**
     * Inclusive overlap test. With a window of 1000 to 2000: event 1500–2500 passes by its start;
     * 500–1500 passes by its end; 500–2500 spans the whole window and passes the third check;
     * 2500–3000 fails all three. Touching an edge, e.g. ending exactly at 1000, counts as inside.
     */
    private static boolean isMeetingInAllowTimeWindows(final Long eventStart,
                                                       final  Long eventEnd,
                                                       final Long allowedTimeWindowStart,
                                                       final Long allowedTimeWindowEnd){
        if((eventStart >= allowedTimeWindowStart) && (eventStart <= allowedTimeWindowEnd)){
            return true;
        }
        if((eventEnd >= allowedTimeWindowStart) && (eventEnd <= allowedTimeWindowEnd)){
            return true;
        }
        if((eventStart <= allowedTimeWindowStart) && (eventEnd >= allowedTimeWindowEnd)) {
            return  true;
        }
        return false;
    }

    public static void hangup(Context context, int callId) {
        Intent intent = new Intent("com.jaltatia.android.vantage.basic.action.EXTERNAL_CALL_CONTROL");
        intent.putExtra("CallId", callId);
        intent.putExtra("action", Utils.Action.END.toString());
        context.sendBroadcast(intent);
        Log.d(TAG, "hangup: sent intent:" + intent);
    }

    /**
     * Recomputes SERVICE_ENABLED from four stored constraint flags: any one set to true disables
     * the service, and only when all are false is it enabled.
     */
    public static void updateUiOnConstraints(final Context context) {
        MultiPreferences multiPreferences = new MultiPreferences("COMMON_PREF", context);
        boolean jaltatiaCloudServiceNotAvailable = multiPreferences.getBoolean("KEY_CONSTRAINTS_JALTATIA_CLOUD_SERVICE_NOT_AVAILABLE", false);
        boolean firmwareVersionOutOfDate      = multiPreferences.getBoolean("KEY_CONSTRAINTS_FIRMWARE_OUT_OF_DATE", false);
        boolean appVersionIsOutOfDate         = multiPreferences.getBoolean("KEY_CONSTRAINTS_APP_OUT_OF_DATE", false);
        boolean locationServiceIsNotAvailable = multiPreferences.getBoolean("KEY_CONSTRAINTS_LOCATION_SERVICE_NOT_AVAILABLE", false);
        Log.d(TAG, "jaltatiaCloudServiceNotAvailable=" + jaltatiaCloudServiceNotAvailable + ", firmwareOutOfDate=" + firmwareVersionOutOfDate + ", appVersionOutOfDate=" + appVersionIsOutOfDate);
        if(jaltatiaCloudServiceNotAvailable
                || firmwareVersionOutOfDate
                || appVersionIsOutOfDate
                || locationServiceIsNotAvailable){
            Log.d(TAG, "About to set Constants.KEY_SERVICE_ENABLED, false");
            multiPreferences.setBoolean("SERVICE_ENABLED", false);
        } else {
            Log.i(TAG, "About to set Constants.KEY_SERVICE_ENABLED, true");
            multiPreferences.setBoolean("SERVICE_ENABLED", true);
        }
    }

    /**
     * Uses the application context and posts to its main looper, so a toast can be requested from
     * any thread; nothing is shown when that context is null.
     */
    public static void showToast(String text){
        Context context = AvengerApplication.getContext();
        if(context != null) {
            new Handler(context.getMainLooper()).post(() ->
                        Toast.makeText(context, text, Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Starts ACTION_CALL with a fixed URI carrying a "pname=redial" parameter instead of a real
     * number, under the same permission check, main-thread posting and failure reporting as
     * dialNumber.
     */
    public static void redial(Context context) {
        Log.d(TAG, "got redial directive");
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse("tel:00000000;pname=redial"));
        if (context.checkSelfPermission(Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            new Handler(context.getMainLooper()).post(() -> {
                try {
                    context.startActivity(intent);
                    Log.i(TAG, "redial: starting calling activity " + intent);
                } catch(ActivityNotFoundException ex) {
                    Log.e(TAG, "dialNumber: activity not found:" + intent, ex);
                    JniService.getInstance().onVantageCallStateChanged(-1000 , VantageCallStateReceiver.ExportedCallState.FAILED.ordinal());
                }
            });
        } else {
            Log.e(TAG, "no permission to call!! should not happen!!!");
        }
    }

}
