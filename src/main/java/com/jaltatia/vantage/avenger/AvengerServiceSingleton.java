/*
 * Keeps one process-wide client for the service that JniService runs, and hides the time between
 * starting a bind and the first connection. setContext must be called first, and getInstance
 * returns null until then; the private constructor starts the service and then binds to it. Until
 * the service is connected, getService hands out a TempAvengerManager that records each call as a
 * Runnable in a FIFO queue. AvengerServiceConnection.onServiceConnected initializes the native
 * layer and replays that queue in order. onServiceDisconnected starts and binds the service again
 * for as long as a singleton instance exists.
 */
package com.jaltatia.vantage.avenger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.jaltatia.vantage.avenger.service.DEBUG_LEVEL;
import com.jaltatia.vantage.avenger.service.FocusState;
import com.jaltatia.vantage.avenger.service.IAlarmCallback;
import com.jaltatia.vantage.avenger.service.IAvengerManager;
import com.jaltatia.vantage.avenger.service.ICardCallback;
import com.jaltatia.vantage.avenger.service.IDialogStateCallback;
import com.jaltatia.vantage.avenger.service.JniService;
import com.jaltatia.vantage.avenger.utils.Utils;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;

import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.Queue;
import java.util.SimpleTimeZone;

/**
 * Singleton class to make Manager service handling easier.
 */
public class AvengerServiceSingleton {
    public static final String TAG = "AvengerServiceSingleton";
    /**
     * Created lazily by getInstance() and cleared by destroyInstance(); onServiceDisconnected
     * checks it to decide whether to bind again.
     */
    private static AvengerServiceSingleton ourInstance;
    private static boolean isContextConfigured;     //  value will be false until we call setContext(context) method
    /*package*/ static WeakReference<Context> applicationContextRef; //  @Nullable

    /*package*/ boolean isBinding = false;
    private IAvengerManager avengerManager;
    /**
     * Made by the field initializer, so the constructor's bindService gets a connection object;
     * disconnectService sets it to null after unbinding.
     */
    private AvengerServiceConnection serviceConnection = new AvengerServiceConnection();
    /**
     * Each instance owns its own queue, so calls queued on an instance that destroyInstance()
     * later drops are never replayed by the next instance.
     */
    private TempAvengerManager tempAvengerManager = new TempAvengerManager();
    /**
     * Set from Utils.prepareConfigurationFile on each connection and passed to initializeJNI.
     */
    private String configFilePath;
    /**
     * Created in the constructor only when a context is available; onServiceConnected reads the
     * stored access token from it.
     */
    private MultiPreferences multiPreferences;

    /**
     * Set application context to the singleton class.
     */
    public static void setContext(Context context) {
        //  dont let the context be reconfigured
        if (applicationContextRef == null || applicationContextRef.get() == null) {
            // Holds the context weakly. Once it is collected, the guard above allows a new one,
            // but isContextConfigured stays true from the first call.
            applicationContextRef = new WeakReference<>(context);
            isContextConfigured = true;
        }
    }

    /**
     * Accepts a Runnable for actions after the Singleton is initialized; it is currently not used.
     */
    public static AvengerServiceSingleton getInstance(Runnable runnable) {
        // The runnable argument is never stored or run; this overload only adds the context check
        // before delegating.
        if (!isContextConfigured) {
            Log.e(TAG, "setContext must be called first");
            return null;
        } else {
            return getInstance();
        }
    }

    /**
     * Lazy creation: the first call after setContext builds the instance, and that construction
     * starts and binds the service. Later calls return the same object until destroyInstance()
     * runs.
     */
    public static AvengerServiceSingleton getInstance() {
        if (!isContextConfigured) {
            Log.e(TAG, "setContext must be called first");
            return null;
        } else {
            // The check has no synchronization, so the instance is created on whichever thread
            // calls first.
            if (ourInstance == null) {
                ourInstance = new AvengerServiceSingleton();
            }

            return ourInstance;
        }
    }

    /**
     * Destroy Singleton instance. The next getInstance call creates a new one and binds the service again.
     */
    public static void destroyInstance() {
        // Only drops the static reference and does not unbind. A later onServiceDisconnected sees
        // ourInstance == null and does not bind again.
        ourInstance = null;
    }

    /**
     * private constructor
     */
    private AvengerServiceSingleton() {
        if (applicationContextRef != null && applicationContextRef.get() != null) {

            Context context = applicationContextRef.get();
            multiPreferences = new MultiPreferences("COMMON_PREF", context);
            //  Start & Bind Avenger Manager Service
            Intent intent = new Intent(context, JniService.class);
            Log.d(TAG, "starting Avenger Manager Service");
            // Starting the service as well as binding to it keeps the service running on its own,
            // independent of this binding, so unbinding alone does not stop it.
            context.startService(intent);
            Log.d(TAG, "binding to Avenger Manager Service");
            if (serviceConnection == null) {
                serviceConnection = new AvengerServiceConnection();
            }
            // BIND_AUTO_CREATE creates the service if needed; the result arrives asynchronously in
            // AvengerServiceConnection.onServiceConnected.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            // Stays true from here until a connection callback clears it.
            isBinding = true;

        } else {
            Log.e(TAG, "context has not been set or was lost");
        }
    }

    /**
     * @return the connected service, or a queueing stand-in while not connected
     */
    public IAvengerManager getService() {
        return avengerManager == null ? tempAvengerManager : avengerManager;
    }

    /**
     * Unbinds and drops the connection object but leaves avengerManager as it is, so getService
     * keeps returning the last proxy after this call.
     */
    public void disconnectService() {
        // Calling it a second time does nothing, because serviceConnection is null after the first
        // call.
        if (serviceConnection != null && applicationContextRef.get() != null) {
            applicationContextRef.get().unbindService(serviceConnection);
            serviceConnection = null;
            isBinding = false;
        }
    }

    /**
     * Runs the setup that follows a bind: it wraps the binder, initializes the native layer,
     * replays queued calls and then applies the stored token and the time zone.
     */
    private class AvengerServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
            //  get reference
            avengerManager = IAvengerManager.Stub.asInterface(service);
            // avengerManager is set before any setup step runs. Even if setup below fails with an
            // exception, getService already returns the real proxy from this point on.
            isBinding = false;
            Log.i(TAG, "connected to Avenger Manager Service");

            //  context check
            if (applicationContextRef == null || applicationContextRef.get() == null) {
                Log.e(TAG, "context has not been set or was lost");
                return;
            } else {
                // Certificates and the config file are prepared on every connection, including
                // reconnects, before initializeJNI uses the path.
                Context context = applicationContextRef.get();
                try {
                    //  copy config file and certificate
                    Log.d(TAG, "certificates copied to " + Utils.prepareCertificateFile(context));
                    // A FileNotFoundException from either prepare call skips initializeJNI and the
                    // queue replay; it is only logged in the catch below.
                    configFilePath = Utils.prepareConfigurationFile(context);

                    //  initialize JNI
                    if (avengerManager.initializeJNI(configFilePath, DEBUG_LEVEL.INFO) != 0) {
                        // A nonzero result from initializeJNI counts as failure. The connection is
                        // then released and the singleton dropped, and the queued calls are never
                        // replayed.
                        Log.e(TAG, "Fail to create application via JNI");
                        context.unbindService(serviceConnection);
                        // Dropping the instance here also means the rebind in
                        // onServiceDisconnected is skipped for this connection.
                        destroyInstance();
                    } else {
                        // set pref options
                        avengerManager.setWakewordConfirmation(true);
                        // These defaults are sent before the queue is drained. If a caller queued
                        // setSpeechConfirmation(false) earlier, the replay runs afterwards and the
                        // queued value is the one that stays.
                        avengerManager.setSpeechConfirmation(true);
                        // run postponed operations
                        if (!tempAvengerManager.runnableQueue.isEmpty()) {
                            // The queue is drained in FIFO order. Each queued lambda reads
                            // avengerManager only when it runs, so it reaches the proxy that was
                            // just connected. A RemoteException in one call is logged inside that
                            // lambda and the loop goes on to the next.
                            Log.d(TAG, "Running postponed methods on service connection");
                            Runnable runnable;
                            // poll() removes each item, so a reconnect later does not replay the
                            // same calls again.
                            while ((runnable = tempAvengerManager.runnableQueue.poll()) != null) {
                                runnable.run();
                            }
                        }

                        // set token
                        String token = multiPreferences.getString("ACCESS_TOKEN", "");
                        // The stored token is sent after the replay. When the stored token is
                        // non-empty, it replaces any token a queued setAccessToken sent; when it
                        // is empty, the queued token stays.
                        if (!TextUtils.isEmpty(token)) {
                            avengerManager.setAccessToken(token);
                        }

                        // set time zone
                        String timeZone = SimpleTimeZone.getDefault().getID();
                        // Also sent after the replay, so the device's default zone ID replaces any
                        // zone a queued setTimeZone sent.
                        avengerManager.setTimeZone(timeZone);
                        Log.d(TAG, "set time zone to " + timeZone);
                    }

                } catch (FileNotFoundException e) {
                    // The JNI setup and the replay are both skipped here, and the queued runnables
                    // stay in the queue.
                    Log.e(TAG, "config file not found!!", e);
                } catch (RemoteException e) {
                    Log.e(TAG, "avenger service remote exception", e);
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            avengerManager = null;
            isBinding = false;
            // The context is read before the ourInstance check, so this handler reads the weak
            // reference each time it runs, even when no rebind follows.
            Context context = applicationContextRef.get();
            Log.i(TAG, "disconnected from Avenger Manager Service");

            //  Restart the service
            if (ourInstance != null) {
                // The service is started again and then rebound with this same connection object.
                // The next onServiceConnected repeats the full setup: files, initializeJNI, queue
                // replay, token and time zone.
                Intent intent = new Intent(context, JniService.class);
                context.startService(intent);
                context.bindService(intent, this, Context.BIND_AUTO_CREATE);
                isBinding = true;
            }
        }
    }

    /**
     * Avenger service wrapper class for holding all the functions invocation in case one or more of them
     * were called prior to service connection established.
     */
    private class TempAvengerManager implements IAvengerManager {
        //  holds the runnable commands
        Queue<Runnable> runnableQueue = new LinkedList<>();

        public IBinder asBinder() {
            return null;
        }

        /**
         * Each void method follows this pattern: it captures its arguments in a lambda and appends
         * it to runnableQueue, and nothing is sent until onServiceConnected drains the queue.
         */
        public void setAccessToken(String accessToken) throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.setAccessToken(accessToken);
                    Log.d(TAG, "(TempAvengerManager) Success to set token");
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager setAccessToken", e);
                }
            });
        }

        /**
         * Returns 0 at once, the code onServiceConnected treats as success, even though the queued
         * call runs later. Its real result is discarded when the call is replayed.
         */
        public int initializeJNI(String configFilePath, DEBUG_LEVEL logLevel) throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.initializeJNI(configFilePath, logLevel);
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager initializeJNI", e);
                }
            });
            //  success code
            return 0;
        }

        /**
         * Like initializeJNI, this reports 0 straight away, and the replayed call's return value
         * is ignored.
         */
        public int tap() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.tap();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager tap", e);
                }
            });
            //  success code
            return 0;
        }

        public void microphoneToggle() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.microphoneToggle();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager microphoneToggle", e);
                }
            });
        }

        public void microphoneOn() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.microphoneOn();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager microphoneOn", e);
                }
            });
        }

        public void microphoneOff() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.microphoneOff();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager microphoneOff", e);
                }
            });
        }

        public void holdToggled() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.holdToggled();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager holdToggled", e);
                }
            });
        }

        public void playbackPlay() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.playbackPlay();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager playbackPlay", e);
                }
            });
        }

        public void playbackPause() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.playbackPause();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager playbackPause", e);
                }
            });
        }

        public void playbackNext() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.playbackNext();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager playbackNext", e);
                }
            });
        }

        public void playbackPrevious() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.playbackPrevious();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager playbackPrevious", e);
                }
            });
        }

        public void playbackSkipForward() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.playbackSkipForward();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager playbackSkipForward", e);
                }
            });
        }

        public void playbackSkipBackward() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.playbackSkipBackward();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager holdToggled", e);
                }
            });
        }

        public void playbackShuffle() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.playbackShuffle();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager playbackShuffle", e);
                }
            });
        }

        public void playbackLoop() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.playbackLoop();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager playbackLoop", e);
                }
            });
        }

        public void playbackRepeat() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.playbackRepeat();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager playbackRepeat", e);
                }
            });
        }

        public void playbackThumbsUp() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.playbackThumbsUp();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager playbackThumbsUp", e);
                }
            });
        }

        public void playbackThumbsDown() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.playbackThumbsDown();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager playbackThumbsDown", e);
                }
            });
        }

        /**
         * Not queued: while disconnected, this always reports the microphone as off.
         */
        @Override
        public boolean isMicrophoneOn() throws RemoteException {
            return false;
        }

        /**
         * level and total are captured as they are now and replayed unchanged, even if the volume
         * changes before the connection arrives.
         */
        public void setVolume(int level, int total) throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.setVolume(level, total);
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager setVolume", e);
                }
            });
        }

        public void acceptCall() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.acceptCall();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager acceptCall", e);
                }
            });
        }

        public void stopCall() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.stopCall();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager stopCall", e);
                }
            });
        }

        public void setSpeechConfirmation(boolean enabled) throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.setSpeechConfirmation(enabled);
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager setSpeechConfirmation", e);
                }
            });
        }

        public void setWakewordConfirmation(boolean enabled) throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.setWakewordConfirmation(enabled);
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager setWakewordConfirmation", e);
                }
            });
        }

        public void setTimeZone(String timezone) throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.setTimeZone(timezone);
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager setTimeZone", e);
                }
            });
        }

        public void setDoNotDisturbMode(boolean enabled) throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.setDoNotDisturbMode(enabled);
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager setDoNotDisturbMode", e);
                }
            });
        }

        public void stopForegroundActivity() throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.stopForegroundActivity();
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager stopForegroundActivity", e);
                }
            });
        }

        /**
         * The callback object is held by the queued lambda until the replay, so it is registered
         * with the service only once connected. A remove queued after it is also replayed after
         * it, in the same order.
         */
        public void addDialogStateCallback(IDialogStateCallback callback) throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.addDialogStateCallback(callback);
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager addDialogStateCallback", e);
                }
            });
        }

        public void removeDialogStateCallback(IDialogStateCallback callback) throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.removeDialogStateCallback(callback);
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager removeDialogStateCallback", e);
                }
            });
        }

        @Override
        public void addCardCallback(ICardCallback callback, FocusState state) throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.addCardCallback(callback, state);
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager addCardCallback", e);
                }
            });
        }

        @Override
        public void removeCardCallback(ICardCallback callback) throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.removeCardCallback(callback);
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager removeCardCallback", e);
                }
            });
        }

        @Override
        public void addAlarmCallback(IAlarmCallback callback) throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.addAlarmCallback(callback);
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager addAlarmCallback", e);
                }
            });
        }

        @Override
        public void removeAlarmCallback(IAlarmCallback callback) throws RemoteException {
            runnableQueue.add(() -> {
                try {
                    avengerManager.removeAlarmCallback(callback);
                } catch (RemoteException e) {
                    Log.e(TAG, "TempAvengerManager removeAlarmCallback", e);
                }
            });
        }

        /**
         * Logs the request immediately, but the call reaches the service only during the replay.
         */
        @Override
        public void wakeWordOn() throws RemoteException {
            Log.d(TAG, "wakeWordOn()");
            runnableQueue.add(() -> {
                try {
                    avengerManager.wakeWordOn();
                } catch (RemoteException e) {
                    Log.e(TAG, "wakeWordOn", e);
                }
            });
        }

        @Override
        public void wakeWordOff() throws RemoteException {
            Log.d(TAG, "wakeWordOff()");
            runnableQueue.add(() -> {
                try {
                    avengerManager.wakeWordOff();
                } catch (RemoteException e) {
                    Log.e(TAG, "wakeWordOff", e);
                }
            });
        }

        /**
         * Unlike its neighbours, this method declares no RemoteException. Any remote failure
         * happens only inside the queued lambda and is logged there.
         */
        @Override
        public void wakeWordDeactivated() {
            Log.d(TAG, "wakeWordDeactivated()");
            runnableQueue.add(() -> {
                try {
                    avengerManager.wakeWordDeactivated();
                } catch (RemoteException e) {
                    Log.e(TAG, "wakeWordDeactivated", e);
                }
            });
        }

        @Override
        public boolean stopAlexa() throws RemoteException {
            Log.d(TAG, "stopAlexa()");
            // A one-element array lets the lambda write a result. This method returns before the
            // queue is drained, though, so a caller gets false while disconnected, whatever the
            // later call returns.
            final boolean[] result = {false};
            runnableQueue.add(() -> {
                try {
                    result[0] = avengerManager.stopAlexa();
                } catch (RemoteException e) {
                    Log.e(TAG, "stopAlexa", e);
                }
            });

            return result[0];
        }

        @Override
        public void setFirmwareVersion(int version) throws RemoteException {
            // The version number is captured now and sent once the replay reaches this entry.
            Log.d(TAG, "setFirmwareVersion()");
            runnableQueue.add(() -> {
                try {
                    avengerManager.setFirmwareVersion(version);
                } catch (RemoteException e) {
                    Log.e(TAG, "setFirmwareVersion", e);
                }
            });
        }

        /**
         * Queued like the others, so a logout made before connection runs during the replay. That
         * is before the stored ACCESS_TOKEN, if any, is sent to the service.
         */
        @Override
        public void logout() {
            Log.d(TAG, "logout()");
            runnableQueue.add(() -> {
                try {
                    avengerManager.logout();
                } catch (RemoteException e) {
                    Log.e(TAG, "logout", e);
                }
            });
        }
    }
}
