/*
 * Runs as a foreground service that loads a native library and links it to the rest of the app. A
 * binder stub forwards client calls to native methods, and Java callbacks given to the native side
 * show a listening overlay, open card screens and update the alarm notification. onCreate posts
 * the notification and registers receivers for time zone, call state and mic state, builds the
 * overlay and watches volume settings. Native setup happens through the binder's initializeJNI, or
 * in onStartCommand when the intent carries auto_config. WAKEWORD_ENABLED_KEY in the shared
 * COMMON_PREF store (ON, OFF or DEACTIVATED) decides whether the microphone opens after a restore,
 * an idle state, a mic release or an unlock.
 */
package com.jaltatia.vantage.avenger.service;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.quicksettings.TileService;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatia.vantage.avenger.AlexaCard;
import com.jaltatia.vantage.avenger.AuthenticationService;
import com.jaltatia.vantage.avenger.AvengerApplication;
import com.jaltatia.vantage.avenger.MainActivity;
import com.jaltatia.vantage.avenger.R;
import com.jaltatia.vantage.avenger.tiles.AlexaTapToTalkTileService;
import com.jaltatia.vantage.avenger.tiles.MicrophoneTileService;
import com.jaltatia.vantage.avenger.tiles.WakeWordTileService;
import com.jaltatia.vantage.avenger.utils.Utils;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Random;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JniService extends Service implements IAvengerManager, MicStateUpdateReceiver.Callback {

    public static final String TAG = "JniService";
    /**
     * Filled only by getInstance below; onCreate does not store the running service here.
     */
    private static JniService jniService;
    private ServiceCardCallback cardCallback;
    private IDialogStateCallback dialogStateCallback;
    private PowerManager.WakeLock wakelock;
    private LockDetectionThread lockDetectionThread;
    /**
     * Written by the lock detection task; tap and wakeWordOn refuse to act while it is true. It
     * starts false, so calls made before the first lock report are allowed.
     */
    private boolean isLocked = false;
    /**
     * COMMON_PREF store created in onCreate. It holds WAKEWORD_ENABLED_KEY and
     * WAKEWORD_ENABLED_RESTORE_KEY, the value saved when the device locks. It must exist before
     * the lock task, the dialog callback or any wake word method reads it.
     */
    private MultiPreferences commonPreferences;
    private VantageCallStateReceiver vantageCallStateReceiver;
    private MicStateUpdateReceiver micStateUpdateReceiver;
    private IAlarmCallback alarmCallback;
    private IVolumeChangeCallback volumeChangeCallback;
    private INotificationIndicatorCallback notificationIndicatorCallback;
    /**
     * Kept so onDestroy can unregister the same observer that onCreate registered.
     */
    private ContentObserver volumeObserver;
    // Used to load the 'native-lib' library on application startup.
    static {
        // Runs when the class is initialized, so every native method below is bound before any
        // instance exists; if the library cannot be loaded, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }
    public static final String TIME_ZONE_EXTRA = "time-zone";
    /**
     * Registered in onCreate for ACTION_TIMEZONE_CHANGED and unregistered in onDestroy; it
     * forwards the new zone ID to the native setTimeZone.
     */
    private BroadcastReceiver timezoneChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra(TIME_ZONE_EXTRA)) {
                String timezoneId = intent.getStringExtra(TIME_ZONE_EXTRA);
                // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown
                // zone reaches native code as "GMT" rather than failing.
                TimeZone timeZone = TimeZone.getTimeZone(timezoneId);
                setTimeZone(timeZone.getID());
                Log.d(TAG, "timezone change:" + timezoneId + " " + TimeZone.getTimeZone(timezoneId).getID());
            }
        }
    };

    // Polls the audio mode and stops Alexa once a communication (call) mode is detected
    Thread inCommunicationModeDetectionThread = new Thread() {
        AudioManager am;
        Handler handler;
        boolean stop = false;
        boolean inCommunication = false;

        // Sets the flag under the thread's own monitor; run only looks at it at the top of its
        // next pass.
        void stopThread() {
            synchronized (this) {
                stop = true;
            }
        }

        // Must be called before the thread starts; with either field still null, the first pass
        // sets stop and the loop ends.
        void init(AudioManager am, Handler handler) {
            this.am = am;
            this.handler = handler;
        }

        public boolean isInCommunication() {
            return inCommunication;
        }

        @Override
        public void run() {
            while (!stop) {
                AudioManager audioManager = this.am;
                if (audioManager == null || handler == null) {
                    stop = true;
                    break;
                }
                // Acts on the change into MODE_IN_COMMUNICATION. The stop and the mic-off run on
                // the handler's thread, not on this polling thread. Any other mode resets
                // inCommunication to false.
                if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION && !inCommunication) {
                    handler.post(() -> {
                        JniService.this.stopAlexa();
                        JniService.this.microphoneOff();
                    });
                    inCommunication = true;
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    inCommunication = false;
                }
                // Polls every 500 ms, which is two mode reads per second.
                SystemClock.sleep(500L);
            }
        }
    };


    /**
     * Returns the cached static instance, building one with the plain constructor on the first
     * call.
     */
    public static JniService getInstance() {
        if (jniService == null) {
            jniService = new JniService();
        }
        return jniService;
    }

    /**
     * Runs on every start request. Native setup happens here only when the intent carries
     * auto_config. The lock detection thread is started only by a call that finds it not yet
     * started, so later starts do not add a second lock task.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.hasExtra("auto_config")) {
            Log.d(TAG, "started from boot completed");

            // Certificates are copied before the configuration file is prepared, and the
            // configuration path is what initializeJNI receives. If either step throws
            // FileNotFoundException, native init and the token are skipped, but the foreground
            // notification and the tile refresh below still run.
            try {
                String filePath = Utils.prepareCertificateFile(this);
                Log.d(TAG, "certificates copied to " + filePath);
                filePath = Utils.prepareConfigurationFile(this);
                initializeJNI(filePath, DEBUG_LEVEL.INFO);
                MultiPreferences sp = new MultiPreferences("COMMON_PREF", this);
                setAccessToken(sp.getString("ACCESS_TOKEN", ""));
            } catch (FileNotFoundException e) {
                Log.e(TAG, "file not found", e);
            }


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q onward the foreground service type is passed explicitly. The id matches
                // onCreate, so the same notification is replaced rather than duplicated.
                startForeground(ServiceNotificationFactory.SERVICE_NOTIFICATION_ID, ServiceNotificationFactory.createServiceNotification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);

            } else {
                startForeground(ServiceNotificationFactory.SERVICE_NOTIFICATION_ID, ServiceNotificationFactory.createServiceNotification(this));
            }

            // Asks the system to start each of the three quick settings tiles listening so they
            // refresh their state; the package is given as a literal string.
            TileService.requestListeningState(this, new ComponentName("com.jaltatia.vantage.avenger", WakeWordTileService.class.getName()));
            TileService.requestListeningState(this, new ComponentName("com.jaltatia.vantage.avenger", MicrophoneTileService.class.getName()));
            TileService.requestListeningState(this, new ComponentName("com.jaltatia.vantage.avenger", AlexaTapToTalkTileService.class.getName()));

        }

        //start lock detection thread
        if (lockDetectionThread != null && !lockDetectionThread.isStarted()) {
            Log.d(TAG, "Start Lock detection Thread");

            // The task gets true on lock and false on unlock. On lock, the current wake word value
            // (default OFF) is copied to the restore key. The wake word is then set to
            // DEACTIVATED, which also mutes the microphone.
            lockDetectionThread.addTask((locked) -> {
                Log.i(TAG, "Device status " + locked);
                // isLocked is updated before any wake word call, so on unlock wakeWordOn sees
                // false and does not throw.
                isLocked = locked;
                if (isLocked) {
                    String lastStoredWakewordState = commonPreferences.getString("WAKEWORD_ENABLED_KEY", "OFF");
                    commonPreferences.setString("WAKEWORD_ENABLED_RESTORE_KEY", lastStoredWakewordState);
                    Log.i(TAG, "Lock Detected, set wake word deactivated, saving wake word value to restore to " + lastStoredWakewordState);
                    wakeWordDeactivated();
                } else {
                    //restore the wake word
                    String wakeWordEnabledPref = commonPreferences.getString("WAKEWORD_ENABLED_RESTORE_KEY", "OFF");
                    Log.i(TAG, "Device got un-lock, restoring wake word status to " + wakeWordEnabledPref);
                    try {
                        // ON turns the wake word on and OFF turns it off; DEACTIVATED or any other
                        // value turns it on. Example: a second lock report with no unlock in
                        // between copies DEACTIVATED into the restore key, so the next unlock
                        // turns the wake word on.
                        switch (wakeWordEnabledPref) {
                            //enabled
                            case "ON":
                                wakeWordOn();
                                break;

                            //not enabled
                            case "OFF":
                                wakeWordOff();
                                break;

                            // deactivated should not be backup/restored
                            case "DEACTIVATED": {
                                Log.e(TAG, "Invalid state - WAKEWORD_DEACTIVATED, activating wake word");
                                wakeWordOn();
                            }
                            break;
                            default: {
                                Log.e(TAG, "Unknown state - activating wake word");
                                wakeWordOn();
                            }
                            break;
                        }
                    } catch (RemoteException e) {
                        Log.e(TAG, "Error managing wake word state, ", e);
                    }
                }
            });
            lockDetectionThread.start();
        }
        // Returns the start mode chosen by the base Service class; this class does not pick one.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every bind gets the same stub instance held in the binder field.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind - returning binder intent=" + intent);
        return binder;
    }

    /**
     * Android calls this once every client has unbound; at that point the native side is asked to
     * remove all registered callbacks.
     */
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind removing all callbacks");
        removeAllCallbacks();
        return super.onUnbind(intent);
    }

    /**
     * Overlay inflated in onCreate. It is attached while listening and detached on idle, finish,
     * touch, stopAlexa or onDestroy. isAttachedToWindow is the only record of whether it is
     * showing.
     */
    View attentionSystemView;
    private WindowManager windowManager;
    /**
     * Calls from other processes arrive on binder threads, so each forwarded native call runs
     * there and not on the main thread. initializeJNI, tap and the callback add and remove methods
     * wrap the forwarded call with extra steps.
     */
    private final IAvengerManager.Stub binder = new IAvengerManager.Stub() {
        @Override
        public void setAccessToken(String accessToken) throws RemoteException {
            JniService.this.setAccessToken(accessToken);
        }

        @Override
        public int initializeJNI(String configuration, DEBUG_LEVEL debugLevel) throws RemoteException {
            Log.d(TAG, "initializeJNI");
            // Only a return code of 0 counts as success. With any other code, none of the
            // callbacks, token, indicator, volume callback or firmware version below are set, and
            // rc is returned unchanged.
            int rc = JniService.this.initializeJNI(configuration, debugLevel);
            if (rc == 0) {
                // Registers the service's own callbacks from onCreate, so the overlay, card screen
                // and alarm notification work even when no client adds its own.
                JniService.this.addDialogStateCallback(dialogStateCallback);
                JniService.this.addCardCallback(cardCallback, FocusState.BACKGROUND);
                JniService.this.addAlarmCallback(alarmCallback);
                // Wake word and microphone state are restored before the access token and the
                // remaining callbacks are set.
                restoreWakeWordStatus();
                MultiPreferences sp = new MultiPreferences("COMMON_PREF", JniService.this);
                JniService.this.setAccessToken(sp.getString("ACCESS_TOKEN", ""));
                JniService.this.setNotificationIndicatorCallback(notificationIndicatorCallback);
                JniService.this.setVolumeChangeCallBack(volumeChangeCallback);
                JniService.this.setFirmwareVersion(Utils.getFirmwareVersion());
            }
            return rc;
        }

        // Reads WAKEWORD_ENABLED_KEY, treats null or empty as OFF and writes the result back, so
        // the key exists afterwards. Only ON opens the microphone; OFF and DEACTIVATED both mute
        // it, and a stored DEACTIVATED is kept as it is.
        private void restoreWakeWordStatus() {
            Log.d(TAG, "Restoring wake word status");
            //restore the wake word status based on last state of it
            String wakeWordEnabledPref = commonPreferences.getString("WAKEWORD_ENABLED_KEY", "");
            if (wakeWordEnabledPref == null || wakeWordEnabledPref.equals("")) {
                Log.i(TAG, "Hotword status is not backup, using devalue value = OFF");
                wakeWordEnabledPref = "OFF";
            } else {
                Log.i(TAG, "Hotword status restored from disc, value is = " + wakeWordEnabledPref);
            }

            //init the pref
            commonPreferences.setString("WAKEWORD_ENABLED_KEY", wakeWordEnabledPref);

            if (wakeWordEnabledPref.equals("ON")) {
                JniService.this.microphoneOn();
            } else {
                JniService.this.microphoneOff();
            }
        }

        // Rejects the tap with RemoteException while the device is locked.
        @Override
        public int tap() throws RemoteException {
            Log.d(TAG, "tap(), check wake word status and enable mic if needed");

            //if device is locked do not perform the tap
            if (isLocked) {
                throw new RemoteException("device is locked, abort tap");
            }
            //check if wake word is on
            String wakeWordEnabledPref = commonPreferences.getString("WAKEWORD_ENABLED_KEY", "ON");
            // The missing-key default here is ON, so only a stored OFF opens the microphone before
            // the native tap. For ON or DEACTIVATED the microphone is left as it is.
            if (wakeWordEnabledPref.equals("OFF")) {
                Log.d(TAG, "Mic was off, unmute mic on");
                JniService.this.microphoneOn();
            }
            return JniService.this.tap();
        }

        // From here on each method forwards straight to the service. Those that are Java methods
        // there (microphoneOn, stopAlexa and the wake word methods) add their own checks; the rest
        // go straight to native code.
        @Override
        public void microphoneToggle() throws RemoteException {
            JniService.this.microphoneToggle();
        }

        @Override
        public boolean isMicrophoneOn() throws RemoteException {
            return JniService.this.isMicrophoneOn();
        }

        @Override
        public void microphoneOn() throws RemoteException {
            JniService.this.microphoneOn();
        }

        @Override
        public void microphoneOff() throws RemoteException {
            JniService.this.microphoneOff();
        }

        @Override
        public void holdToggled() throws RemoteException {
            JniService.this.holdToggled();
        }

        @Override
        public void playbackPlay() throws RemoteException {
            JniService.this.playbackPlay();
        }

        @Override
        public void playbackPause() throws RemoteException {
            JniService.this.playbackPause();
        }

        @Override
        public void playbackNext() throws RemoteException {
            JniService.this.playbackNext();
        }

        @Override
        public void playbackPrevious() throws RemoteException {
            JniService.this.playbackPrevious();
        }

        @Override
        public void playbackSkipForward() throws RemoteException {
            JniService.this.playbackSkipForward();
        }

        @Override
        public void playbackSkipBackward() throws RemoteException {
            JniService.this.playbackSkipBackward();
        }

        @Override
        public void playbackShuffle() throws RemoteException {
            JniService.this.playbackShuffle();
        }

        @Override
        public void playbackLoop() throws RemoteException {
            JniService.this.playbackLoop();
        }

        @Override
        public void playbackRepeat() throws RemoteException {
            JniService.this.playbackRepeat();
        }

        @Override
        public void playbackThumbsUp() throws RemoteException {
            JniService.this.playbackThumbsUp();
        }

        @Override
        public void playbackThumbsDown() throws RemoteException {
            JniService.this.playbackThumbsDown();
        }

        @Override
        public void acceptCall() throws RemoteException {
            JniService.this.acceptCall();
        }

        @Override
        public void stopCall() throws RemoteException {
            JniService.this.stopCall();
        }

        @Override
        public void setSpeechConfirmation(boolean isEnabled) throws RemoteException {
            JniService.this.setSpeechConfirmation(isEnabled);
        }

        @Override
        public void setWakewordConfirmation(boolean isEnabled) throws RemoteException {
            JniService.this.setWakewordConfirmation(isEnabled);
        }

        @Override
        public void setTimeZone(String timeZoneId) throws RemoteException {
            JniService.this.setTimeZone(timeZoneId);
        }

        @Override
        public void setDoNotDisturbMode(boolean isActive) throws RemoteException {
            JniService.this.setDoNotDisturbMode(isActive);
        }

        @Override
        public void stopForegroundActivity() throws RemoteException {
            JniService.this.stopForegroundActivity();
        }

        @Override
        public void addDialogStateCallback(IDialogStateCallback callback) throws RemoteException {
            // A null callback is logged and ignored here, so it never reaches native registration;
            // every add and remove method below has the same guard.
            if (callback == null) {
                Log.e(TAG, "addDialogStateCallback: callback is null");
                return;
            }
            JniService.this.addDialogStateCallback(callback);
        }

        @Override
        public void removeDialogStateCallback(IDialogStateCallback callback) throws RemoteException {
            if (callback == null) {
                Log.e(TAG, "addDialogStateCallback: callback is null");
                return;
            }
            JniService.this.removeDialogStateCallback(callback);
        }

        @Override
        public void addCardCallback(ICardCallback callback, FocusState state) throws RemoteException {
            if (callback == null) {
                Log.e(TAG, "addCardCallback: callback is null");
                return;
            }
            JniService.this.addCardCallback(callback, state);
        }

        @Override
        public void removeCardCallback(ICardCallback callback) throws RemoteException {
            if (callback == null) {
                Log.e(TAG, "removeCardCallback: callback is null");
                return;
            }
            JniService.this.removeCardCallback(callback);
        }

        @Override
        public void addAlarmCallback(IAlarmCallback callback) throws RemoteException {
            if (callback == null) {
                Log.e(TAG, "addAlarmCallback: callback is null");
                return;
            }
            JniService.this.addAlarmCallback(callback);
        }

        @Override
        public void removeAlarmCallback(IAlarmCallback callback) throws RemoteException {
            if (callback == null) {
                Log.e(TAG, "removeAlarmCallback: callback is null");
                return;
            }
            JniService.this.removeAlarmCallback(callback);
        }

        @Override
        public void wakeWordOn() throws RemoteException {
            JniService.this.wakeWordOn();
        }

        @Override
        public void wakeWordOff() throws RemoteException {
            JniService.this.wakeWordOff();
        }

        @Override
        public void wakeWordDeactivated() throws RemoteException {
            JniService.this.wakeWordDeactivated();
        }

        @Override
        public boolean stopAlexa() throws RemoteException {
            return JniService.this.stopAlexa();
        }

        @Override
        public void setVolume(int streamType, int volumeLevel) throws RemoteException {
            JniService.this.setVolume(streamType, volumeLevel);
        }

        @Override
        public void setFirmwareVersion(int firmwareVersion) throws RemoteException {
            JniService.this.setFirmwareVersion(firmwareVersion);
        }

        @Override
        public void logout() throws RemoteException {
            JniService.this.logout();
        }
    };
    /**
     * Created in onCreate on the main thread, so work posted to it, such as opening card screens,
     * runs on the main looper.
     */
    private Handler handler;


    /**
     * The window manager and handler are set up before any callback that uses them, and the
     * foreground notification is posted early. commonPreferences is created before the receivers,
     * the lock task and the dialog callback can read it. The native library is not initialized
     * here.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        windowManager = getSystemService(WindowManager.class);
        handler = new Handler();

        Utils.registerWithPlatformWatchdog(this);
        // Built here but only started in onStartCommand, after its lock task has been added.
        lockDetectionThread = new LockDetectionThread(getSystemService(KeyguardManager.class));

        // FULL_WAKE_LOCK keeps the screen on at full brightness, and ACQUIRE_CAUSES_WAKEUP turns
        // it on when acquired. The lock is only acquired in onListening, with a timeout, and is
        // released in onIdle or onDestroy.
        wakelock = getSystemService(PowerManager.class).newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "avenger:service-wakelock");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(ServiceNotificationFactory.SERVICE_NOTIFICATION_ID, ServiceNotificationFactory.createServiceNotification(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(ServiceNotificationFactory.SERVICE_NOTIFICATION_ID, ServiceNotificationFactory.createServiceNotification(this));
        }

        Log.d(TAG, "Start listening to phone state");
        commonPreferences = new MultiPreferences("COMMON_PREF", this);
        //Start listening for time zone changes
        registerReceiver(timezoneChangeListener, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));

        // The null checks keep each receiver registered at most once per instance; onDestroy
        // unregisters them and resets the fields to null.
        if (vantageCallStateReceiver == null) {
            vantageCallStateReceiver = new VantageCallStateReceiver();
            registerReceiver(vantageCallStateReceiver, new IntentFilter("com.jaltatia.android.deskphoneservices.action.CALL_STATE"));
        }

        if (micStateUpdateReceiver == null) {
            micStateUpdateReceiver = new MicStateUpdateReceiver();
            registerReceiver(micStateUpdateReceiver, new IntentFilter("android.media.MIC_STATE_UPDATE"));
            // Once the callback is set, MIC_STATE_UPDATE broadcasts lead to this class's
            // run(boolean).
            micStateUpdateReceiver.setCallback(this);
        }

        // The service's own card and alarm callbacks, handed to native code only when
        // initializeJNI returns 0.
        cardCallback = new ServiceCardCallback();
        alarmCallback = new ServiceAlarmCallback();

        // Inflated without a parent, so its size and position come from the WindowManager params
        // below when it is added.
        attentionSystemView = getSystemService(LayoutInflater.class).inflate(R.layout.service_attention_system, null);

        // A touch anywhere on the overlay removes it and stops the native foreground activity;
        // returning true consumes the event.
        attentionSystemView.setOnTouchListener((view, motionEvent) -> {
            windowManager.removeView(view);
            stopForegroundActivity();
            return true;
        });
        TextView stateText = attentionSystemView.findViewById(R.id.state);

        // Full width, content height, drawn as an application overlay, which needs the
        // draw-over-apps permission that canDrawOverlays checks. FLAG_NOT_FOCUSABLE sends key
        // input to the window underneath.
        WindowManager.LayoutParams attentionOverlayParams =
                new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
        // Anchors the overlay to the bottom edge of the screen.
        attentionOverlayParams.gravity = Gravity.BOTTOM;

        // Native code reports dialog states through this callback, and UI work is posted to the
        // callback's own handler. onListening shows the overlay, takes audio focus and the wake
        // lock, and starts the bar animation. onExpecting, onThinking and onSpeaking only change
        // the label and stop the animation. onIdle undoes all of this and may mute the microphone.
        dialogStateCallback = new IDialogStateCallback() {

            ProgressBar mProgressBar1 = attentionSystemView.findViewById(R.id.progressBar1);
            ProgressBar mProgressBar2 = attentionSystemView.findViewById(R.id.progressBar2);
            private ProgressRunnable progressRunnable;
            // Shadows the service's handler; it is created while onCreate runs, so it is also
            // bound to the main looper.
            private Handler handler = new Handler();
            // GAIN_TRANSIENT_MAY_DUCK lets other audio keep playing at a lower volume while focus
            // is held. The request itself is built once, on the first onListening.
            private AudioFocusRequest.Builder audioFocusBuilder = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
            private AudioAttributes.Builder audioAttributesBuilder = new AudioAttributes.Builder();
            private AudioFocusRequest audioFocusRequest;
            private AudioManager audioManager = getSystemService(AudioManager.class);

            @Override
            public void onIdle() throws RemoteException {
                Log.d(TAG, "onIdle()");
                // The teardown is posted, while the microphone check below runs directly on the
                // calling thread. Only this state gives up audio focus and releases the wake lock.
                handler.post(() -> {
                    if (audioFocusRequest != null) {
                        Log.d(TAG, "abandon focus result=" + audioManager.abandonAudioFocusRequest(audioFocusRequest));
                    }
                    stateText.setText("");
                    if (attentionSystemView.isAttachedToWindow()) {
                        windowManager.removeView(attentionSystemView);
                    }
                    if (wakelock.isHeld()) {
                        wakelock.release();
                        Log.i(TAG, "wakelock released");
                    }
                    stopListening();
                });

                //check if wake word is on
                String wakeWordEnabledPref = commonPreferences.getString("WAKEWORD_ENABLED_KEY", "");
                // A missing or empty key counts as OFF. Only OFF mutes; ON and DEACTIVATED leave
                // the microphone as it is.
                if (wakeWordEnabledPref == null || wakeWordEnabledPref.equals("")) {
                    wakeWordEnabledPref = "OFF";

                }
                //if user did not enabled wake word, then mute mic (assuming that due to response, it was un-mute)
                if (wakeWordEnabledPref.equals("OFF")) {
                    Log.d(TAG, "Wake word is disabled and Alexa in idle state, therefor mute mic");
                    JniService.this.microphoneOff();
                } else {
                    Log.d(TAG, "Wake word is enabled and Alexa in idle state, doing nothing (no need to un-mute)");
                }
                // A dial action stored by the card callback is run and then cleared. A card's tel
                // link is therefore dialled at most once, on whichever of onIdle or onListening
                // comes first.
                if (cardCallback != null && cardCallback.getPhoneRunnable() != null) {
                    cardCallback.getPhoneRunnable().run();
                    cardCallback.setPhoneRunnable(null);
                }
            }

            @Override
            public void onListening() throws RemoteException {
                Log.d(TAG, "onListening()");
                // Opens the microphone if native code reports it closed; microphoneOn can still
                // refuse when the mic is not released or permission is missing.
                if (!isMicrophoneOn()) {
                    Log.d(TAG, "onListening turning mic on as it was off");
                    microphoneOn();
                }
                handler.post(() -> {
                    if (audioFocusRequest == null) {
                        audioAttributesBuilder.setUsage(AudioAttributes.USAGE_ASSISTANT);
                        audioFocusBuilder.setAudioAttributes(audioAttributesBuilder.build());
                        audioFocusRequest = audioFocusBuilder.build();
                    }
                    Log.d(TAG, "audio focus request result=" + audioManager.requestAudioFocus(audioFocusRequest));
                    // Without overlay permission, the native activity is stopped and MainActivity
                    // is opened instead. The early return skips the animation and the pending dial
                    // action.
                    if (!Settings.canDrawOverlays(JniService.this)) {
                        stopForegroundActivity();
                        startActivity(new Intent(JniService.this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        return;
                    } else {
                        if (!attentionSystemView.isAttachedToWindow()) {
                            windowManager.addView(attentionSystemView, attentionOverlayParams);
                            if (!wakelock.isHeld()) {
                                // 300000 ms is five minutes, so the lock drops by itself if onIdle
                                // never arrives. It is only taken when the overlay is newly
                                // attached.
                                wakelock.acquire(300000L);
                                Log.i(TAG, "wakelock acquired");
                            }
                        }

                        stateText.setText(R.string.listening);

                        if (cardCallback != null && cardCallback.getPhoneRunnable() != null) {
                            cardCallback.getPhoneRunnable().run();
                            cardCallback.setPhoneRunnable(null);
                        }
                    }

                    startListening();
                });
                // Sent directly rather than through the handler, so it can go out before the
                // posted overlay work runs; it closes open system dialogs such as the notification
                // shade.
                Intent closeSystemDialogs = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                sendBroadcast(closeSystemDialogs);
            }

            @Override
            public void onExpecting() throws RemoteException {
                // Same pattern for expecting, thinking and speaking. Without overlay permission
                // the native activity is stopped; otherwise only the label changes. The animation
                // stops in both cases, and an attached overlay stays attached.
                handler.post(() -> {
                    if (!Settings.canDrawOverlays(JniService.this)) {
                        stopForegroundActivity();
                    } else {
                        stateText.setText(R.string.expecting);
                    }
                    stopListening();
                });

            }

            @Override
            public void onThinking() throws RemoteException {
                handler.post(() -> {
                    if (!Settings.canDrawOverlays(JniService.this)) {
                        stopForegroundActivity();
                    } else {
                        stateText.setText(R.string.thinking);
                    }
                    stopListening();
                });
            }

            @Override
            public void onSpeaking() throws RemoteException {
                handler.post(() -> {
                    if (!Settings.canDrawOverlays(JniService.this)) {
                        stopForegroundActivity();
                    } else {
                        stateText.setText(R.string.speaking);
                    }
                    stopListening();
                });
            }

            // Stops the animation and detaches the overlay, but audio focus and the wake lock are
            // left for onIdle.
            @Override
            public void onFinished() throws RemoteException {
                handler.post(() -> {
                    stopListening();
                    if (attentionSystemView.isAttachedToWindow()) {
                        windowManager.removeView(attentionSystemView);
                    }
                });
            }

            @Override
            public int getId() throws RemoteException {
                return 0;
            }

            // Sets both bars and reposts itself every 100 ms until stopListening removes it.
            class ProgressRunnable implements Runnable {

                @Override
                public void run() {
                    // nextInt(60) gives 0 to 59 against a max of 100, so the bars move between
                    // empty and 59 percent, and both bars get the same value.
                    int randomNum = new Random().nextInt(60);
                    mProgressBar1.setProgress(randomNum);
                    mProgressBar2.setProgress(randomNum);
                    handler.postDelayed(this, 100);
                }
            }

            private void stopListening() {
                handler.removeCallbacks(progressRunnable);
            }

            private void startListening() {
                mProgressBar1.setMax(100);
                mProgressBar2.setMax(100);
                // Rotating the second bar by 180 degrees makes it fill from the opposite side,
                // mirroring the first.
                mProgressBar2.setRotation(180);
                if (progressRunnable == null) {
                    progressRunnable = new ProgressRunnable();
                }
                // One runnable instance is reused, so removeCallbacks in stopListening drops every
                // pending post of it.
                handler.post(progressRunnable);
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };

        notificationIndicatorCallback = new NotificationIndicatorCallback(this);
        volumeChangeCallback = new VolumeChangeCallback(this);

        // Watches all of Settings.System, including descendant URIs, and forwards music and alarm
        // stream volumes to the native setVolume; it runs on a main-thread handler.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI,
                true,
                volumeObserver = new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        super.onChange(selfChange, uri);

                        String uriString = uri.toString();
                        Log.d(TAG, "onChange: uri=" + uri);
                        // Only URIs under the volume_ prefix count. A key such as
                        // volume_music_speaker sends the current STREAM_MUSIC level. Alarm is
                        // checked only when music is absent, and other volume keys are ignored.
                        if (uriString != null && uriString.startsWith("content://settings/system/volume_")) {
                            AudioManager audioManager = getSystemService(AudioManager.class);
                            if (uriString.contains("music")) {
                                int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                Log.d(TAG, "onChange musicVolume=" + musicVolume);
                                setVolume(AudioManager.STREAM_MUSIC, musicVolume);
                            } else if (uriString.contains("alarm")) {
                                int alarmVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                                Log.d(TAG, "onChange alarmVolume=" + alarmVolume);
                                setVolume(AudioManager.STREAM_ALARM, alarmVolume);
                            }
                        }
                    }
                });

        // Starts the separate authentication service through the application object as the last
        // step of creation.
        Intent serviceIntent = new Intent(this, AuthenticationService.class);
        getApplication().startService(serviceIntent);
    }

    /**
     * True only for a non-null card whose text field begins with "<html", compared
     * case-sensitively.
     */
    private boolean isJaltatiaSpacesPayload(AlexaCard card) {
        return card != null && card.getTextField() != null && card.getTextField().startsWith("<html");
    }

    private void handleJaltatiaSpacesPayload(AlexaCard card) {
        if (isJaltatiaSpacesPayload(card)) {
            String html = card.getTextField();
            //"<html><head></head><body><h4><a href=\"tel:1233211\">TestUser</a></h4><p>Click to call via Spaces</p></body></html>"
            Pattern pattern = Pattern.compile("href=\"((tel:[0-9]+)(|;((type=(contact(,name1=.*,name2=.*)|meeting)|media=(audio|video)))))\"");
            //group 1 will give tel URI with number
            String uri = null;
            String typePairText = null;
            // The pattern finds an href with a tel: URI made of digits. It may be followed by
            // ;type=contact,name1=...,name2=..., by ;type=meeting, or by ;media=audio or video.
            // Group 2 is the bare tel URI and group 4 the text after the semicolon. Only the first
            // match is used, and no match means nothing is dialled.
            Matcher matcher = pattern.matcher(html);
            if (matcher.find()) {
                //group 0 is the full mach
                //group 1 is the main group
                typePairText = matcher.group(4);
                Log.d(TAG, "handleJaltatiaSpacesPayload typePairText=" + typePairText);
                // Example: href="tel:1233211" matches the empty alternative, so group 4 is null
                // and tel:1233211 is dialled directly. With ;type=meeting, group 4 is
                // type=meeting, and resolveAndDialNumber gets only the map {type=meeting}.
                if (!TextUtils.isEmpty(typePairText)) {
                    Utils.resolveAndDialNumber(this, getHashMapFromPayload(typePairText));
                } else {
                    //group 2 is the pure tel URI
                    uri = matcher.group(2);
                    Log.d(TAG, "handleJaltatiaSpacesPayload uri=" + uri);
                    Utils.dialNumber(this, uri);
                }
            }
        }
    }

    /**
     * Splits comma-separated key=value pairs into a map. A piece without exactly one '=' maps its
     * first part to an empty string, and a repeated key keeps its last value. Example:
     * type=contact,name1=A,name2=B gives {type=contact, name1=A, name2=B}.
     */
    private HashMap<String, String> getHashMapFromPayload(String typePairText) {
        String[] pairs = typePairText.split(",");
        HashMap<String, String> ret = new HashMap<>();
        for (String str : pairs) {
            String[] keyValue = str.split("=");
            ret.put(keyValue[0], keyValue.length == 2 ? keyValue[1] : "");
        }
        return ret;
    }

    /**
     * Always stops the native foreground activity. Returns true only when the overlay was showing
     * and has been removed, so false means nothing was on screen.
     */
    public boolean stopAlexa() {
        stopForegroundActivity();
        if (attentionSystemView != null && attentionSystemView.isAttachedToWindow()) {
            windowManager.removeView(attentionSystemView);
            return true;
        }
        return false;
    }

    /**
     * Only template cards are handled; the player info and clear calls do nothing. phoneRunnable
     * holds at most one pending dial action, and each template card replaces or clears it.
     */
    private class ServiceCardCallback implements ICardCallback {
        Runnable phoneRunnable;

        public Runnable getPhoneRunnable() {
            return phoneRunnable;
        }

        public void setPhoneRunnable(Runnable phoneRunnable) {
            this.phoneRunnable = phoneRunnable;
        }

        @Override
        public void renderTemplateCard(String jsonPayload, FocusState focusState) throws RemoteException {
            // parseString throws on malformed JSON, and the cast throws when the top level is not
            // an object, so such payloads never open a screen.
            AlexaCard alexaCard = new AlexaCard(JniService.this, (JsonObject) JsonParser.parseString(jsonPayload));
            if (isJaltatiaSpacesPayload(alexaCard)) {
                // The dial waits until the dialog callback runs it and clears it on the next
                // onListening or onIdle.
                phoneRunnable = () -> handleJaltatiaSpacesPayload(alexaCard);
            } else {
                phoneRunnable = null;
            }
            // Posted to the main thread. SINGLE_TOP reuses MainActivity when it is already on top,
            // and NEW_TASK is needed to start an activity from a service; the card goes in the
            // JASON_RENDER_CARD extra.
            handler.post(() -> {
                Intent intent = new Intent(JniService.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("JASON_RENDER_CARD", alexaCard);
                startActivity(intent);
            });
        }

        @Override
        public void renderPlayerInfoCard(String jsonPayload, AudioPlayerInfo audioPlayerInfo, FocusState focusState) throws RemoteException {
        }

        @Override
        public void clearPlayerInfoCard() throws RemoteException {
        }

        @Override
        public void clearTemplateCard() throws RemoteException {
        }

        @Override
        public int getId() throws RemoteException {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Receivers, the volume observer, the overlay, the wake lock and the lock thread are torn down
     * before the native side, and super.onDestroy runs last.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "Stop listening to phone state");
        unregisterReceiver(timezoneChangeListener);
        getContentResolver().unregisterContentObserver(volumeObserver);
        // The overlay can still be attached if the service ends during a dialog, and removeView on
        // a view that is not attached throws, hence the check.
        if (attentionSystemView.isAttachedToWindow()) {
            windowManager.removeView(attentionSystemView);
        }
        if (wakelock.isHeld()) {
            wakelock.release();
        }
        if (vantageCallStateReceiver != null) {
            unregisterReceiver(vantageCallStateReceiver);
            vantageCallStateReceiver = null;
        }

        if (micStateUpdateReceiver != null) {
            unregisterReceiver(micStateUpdateReceiver);
            micStateUpdateReceiver = null;
        }

        // The lock thread is asked to finish and its tasks are cleared before the reference is
        // dropped; a later onCreate builds a new one.
        lockDetectionThread.finish();
        lockDetectionThread.clearTasks();
        lockDetectionThread = null;
        destroyNative();
        super.onDestroy();
    }

    /**
     * Opens the microphone only when both checks pass: isMicrophoneReleased, set from mic-state
     * broadcasts, and RECORD_AUDIO, checked on the application context. Failing either check only
     * logs, so callers get no sign that the mic stayed closed.
     */
    public void microphoneOn() {
        if (isMicrophoneReleased) {
            int permissionCheck = AvengerApplication.getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                nativeMicrophoneOn();
            } else {
                Log.e(TAG, "no permission to record audio so not trying to call nativeMicrophoneOn");
            }
        } else {
            Log.w(TAG, "Aborting mic on as active call has been detected");
        }
    }

    /**
     * While locked it throws RemoteException and leaves the preference untouched. Otherwise ON is
     * stored before the mic is tried, so the preference reads ON even if microphoneOn declines.
     */
    @Override
    public void wakeWordOn() throws RemoteException {
        Log.d(TAG, "wakeWordOn, set preference to true");

        //if device is locked do not perform the tap
        if (isLocked) {
            throw new RemoteException("device is locked, abort wakeWordOn");
        }

        commonPreferences.setString("WAKEWORD_ENABLED_KEY", "ON");
        //switch on the mic
        Log.d(TAG, "Turn on the mic");
        microphoneOn();
    }

    /**
     * Has no lock check, so it also works while locked; it stores OFF and mutes.
     */
    @Override
    public void wakeWordOff() throws RemoteException {
        Log.d(TAG, "wakeWordOff, set preference to false");
        commonPreferences.setString("WAKEWORD_ENABLED_KEY", "OFF");
        //switch off the mic
        Log.d(TAG, "Turn off the mic");
        microphoneOff();
    }

    /**
     * Called by the lock task and also exposed through the binder. restoreWakeWordStatus mutes for
     * DEACTIVATED as it does for OFF, while onIdle and tap act only on an exact OFF.
     */
    @Override
    public void wakeWordDeactivated() {
        Log.d(TAG, "wakeWordOff, set preference to false");
        commonPreferences.setString("WAKEWORD_ENABLED_KEY", "DEACTIVATED");
        //switch off the mic
        Log.d(TAG, "Turn off the mic");
        microphoneOff();
    }

    /**
     * Starts true, so the microphone may open before any mic-state broadcast; only run(boolean)
     * changes it.
     */
    private boolean isMicrophoneReleased = true;

    /**
     * Returns the same stub that onBind hands out.
     */
    @Override
    public IBinder asBinder() {
        return binder;
    }

    /**
     * Stores the flag first so the gate in microphoneOn sees the new value. On release, the mic
     * reopens only if the wake word is ON, with a missing key read as OFF. When the mic is taken
     * away, it is muted whatever the preference says.
     */
    @Override
    public void run(boolean isReleased) {
        Log.d(TAG, "callback of MicStateUpdateReceiver isMicrophoneReleased=" + isReleased);
        isMicrophoneReleased = isReleased;
        if (isMicrophoneReleased) {
            String wakeWordEnabled = commonPreferences.getString("WAKEWORD_ENABLED_KEY", "OFF");
            if ("ON".equals(wakeWordEnabled)) {
                microphoneOn();
            }
        } else {
            microphoneOff();
        }
    }

    /**
     * Passes native alarm on and off events to the service notification.
     */
    private class ServiceAlarmCallback implements IAlarmCallback {

        @Override
        public void turnOnAlarm() throws RemoteException {
            Log.d(TAG, "ServiceAlarmCallback, turnOnAlarm");
            Log.d(TAG, "notification state is ON");
            ServiceNotificationFactory.updateAlarmStatusNotification(JniService.this, true);
        }

        @Override
        public void turnOffAlarm() throws RemoteException {
            Log.d(TAG, "ServiceAlarmCallback, turnOffAlarm");
            ServiceNotificationFactory.updateAlarmStatusNotification(JniService.this, false);
        }

        @Override
        public int getId() throws RemoteException {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }


    /**
     * Takes the configuration file path and the log level; the binder treats a return of 0 as
     * success.
     */
    public native int initializeJNI(String configFilePath, DEBUG_LEVEL loggingLevel);

    private native void destroyNative();

    public native void addCardCallback(ICardCallback callback, FocusState focusState);

    public native void removeCardCallback(ICardCallback callback);

    public native void addAlarmCallback(IAlarmCallback callback);

    public native void removeAlarmCallback(IAlarmCallback callback);

    public native void addDialogStateCallback(IDialogStateCallback callback);

    public native void removeDialogStateCallback(IDialogStateCallback callback);

    /**
     * Called from onUnbind once every client is gone.
     */
    private native void removeAllCallbacks();

    public native void microphoneToggle();

    public native boolean isMicrophoneOn();

    public native int tap();

    public native void holdToggled();

    public native void playbackPlay();

    public native void playbackPause();

    public native void playbackNext();

    public native void playbackPrevious();

    public native void playbackSkipForward();

    public native void playbackSkipBackward();

    public native void playbackShuffle();

    public native void playbackLoop();

    public native void playbackRepeat();

    public native void playbackThumbsUp();

    public native void playbackThumbsDown();

    /**
     * Native mic-on with no gate. Every Java path in this class goes through microphoneOn, which
     * adds the release and permission checks.
     */
    public native void nativeMicrophoneOn();

    /**
     * Mute has no gate, so it runs whatever the release flag or permission state.
     */
    public native void microphoneOff();

    public native void acceptCall();

    public native void stopCall();

    public native void setAccessToken(String accessToken);

    public native void setSpeechConfirmation(boolean isEnabled);

    public native void setWakewordConfirmation(boolean isEnabled);

    public native void setTimeZone(String timeZoneId);

    public native void setDoNotDisturbMode(boolean isActive);

    /**
     * Called on overlay touch, from stopAlexa, and from dialog states when overlay permission is
     * missing.
     */
    public native void stopForegroundActivity();

    public native void logout();

    public native void setVolume(int streamType, int volumeLevel);

    public native void onVantageCallStateChanged(int state, int callType);

    public native void setFirmwareVersion(int firmwareVersion);

    /**
     * Both private setters are called only by the binder's initializeJNI, after it returns 0.
     */
    private native void setNotificationIndicatorCallback(INotificationIndicatorCallback callback);

    private native void setVolumeChangeCallBack(IVolumeChangeCallback callback);

}
