package com.jaltatia.vantage.avenger;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.jaltatia.vantage.avenger.lwa.LoginUtils;
import com.jaltatia.vantage.avenger.service.IAvengerManager;
import com.jaltatia.vantage.avenger.service.ServiceNotificationFactory;
import com.jaltatia.vantage.avenger.service.VantageCallStateReceiver;
import com.jaltatia.vantage.avenger.standin.Phone;
import com.jaltatia.vantage.avenger.standin.StandInServers;
import com.jaltatia.vantage.avenger.standin.VoiceCloud;
import com.jaltatia.vantage.avenger.utils.CalendarEvent;
import com.jaltatia.vantage.avenger.utils.Utils;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

/**
 * Runs a test on a K175 under Robolectric, with the app's process-wide state as a new process
 * would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OnPhone {
    private static final ExecutorService WORK_MANAGER = Executors.newSingleThreadExecutor(OnPhone::daemon);
    private static final ExecutorService WORKERS = Executors.newSingleThreadExecutor(OnPhone::daemon);
    protected Application app;
    protected MultiPreferences commonPrefs;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        commonPrefs = new MultiPreferences("COMMON_PREF", app);
        AvengerServiceSingleton.destroyInstance();
        AvengerServiceSingleton.applicationContextRef = null;
        VoiceCloud.reset();
        LoginUtils.isFirstTime = true;
        ReflectionHelpers.setStaticField(ServiceNotificationFactory.class, "serviceNotification", null);
        ServiceNotificationFactory.channel = null;
        ServiceNotificationFactory.channelHigh = null;
        ReflectionHelpers.setStaticField(VantageCallStateReceiver.class, "hasActiveCall", false);
        ReflectionHelpers.setStaticField(VantageCallStateReceiver.class, "sipActiveCallId", -1);
        ReflectionHelpers.setStaticField(Utils.class, "calendarCache", new ArrayList<CalendarEvent>());
        ReflectionHelpers.setStaticField(Utils.class, "isPermissionDialogShown", false);
        ReflectionHelpers.setStaticField(Utils.class, "calendarId", -1);
        StandInServers.reset();
        // The phone's WorkManagerInitializer, which Robolectric does not run; delayed work runs
        // when the main looper's clock reaches its delay.
        Configuration configuration = new Configuration.Builder().setExecutor(WORKERS).setTaskExecutor(WORK_MANAGER)
                .setDefaultProcessName(app.getPackageName()).build();
        Trackers.setInstance(null);
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        Phone.setUp();
        // Off the network unless a test needs it, so that background work runs only where a test
        // asks for it.
        Phone.setNetwork(false);
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    }

    @After
    public void tearDownPhone() throws InterruptedException {
        Phone.tearDown();
        // The app's work on other threads ends with its process, so that none of it reaches the
        // next test's phone.
        for (int i = 0; i < 500 && appBusyElsewhere(); i++) {
            Thread.sleep(10);
        }
    }

    /** Whether another thread runs the app's code or an HTTP call of it. */
    private static boolean appBusyElsewhere() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() != Thread.currentThread() && (thread.getKey().getName().startsWith("OkHttp http")
                    || Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.jaltatia.vantage.avenger.")
                    && !frame.getClassName().startsWith("com.jaltatia.vantage.avenger.standin.")))) {
                return true;
            }
        }
        return false;
    }

    /** Waits up to five seconds for work on other threads, while the main looper's time passes alike. */
    protected static void await(Condition condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        fail("still waiting after five seconds");
    }

    /** The initial delay of the work among these that is waiting, in milliseconds; -1 when none waits. */
    protected long waitingDelay(List<WorkInfo> works) {
        for (WorkInfo work : works) {
            if (work.getState() == WorkInfo.State.ENQUEUED) {
                return WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao().getWorkSpec(work.getId().toString()).initialDelay;
            }
        }
        return -1;
    }

    protected interface Condition {
        boolean holds() throws Exception;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user granted every permission the app asks for. */
    protected void grantAll() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALENDAR);
        ShadowSettings.setCanDrawOverlays(true);
    }

    protected static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** The screen the navigation shows. */
    protected static Fragment shown(MainActivity activity) {
        NavHostFragment host = (NavHostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /** The EULA was accepted before. */
    protected void acceptEula() {
        app.getSharedPreferences("eula_preferences", 0).edit().putBoolean("eula_accepted", true).commit();
    }

    /** Binds the engine service, as the app's first call to it does. */
    protected void connect() {
        AvengerServiceSingleton.setContext(app);
        AvengerServiceSingleton.getInstance();
        idle();
    }

    /** Signed in before with an access token good for half an hour, and Things to try was shown once. */
    protected void signIn() {
        commonPrefs.setString("REFRESH_TOKEN", "refresh-1");
        commonPrefs.setString("ACCESS_TOKEN", "access-1");
        commonPrefs.setLong("ACCESS_TOKEN_EXPIRATION_TIME_KEY", System.currentTimeMillis() + 1_800_000);
        app.getSharedPreferences("login_preferences", 0).edit().putBoolean("first_time_login", false).commit();
    }

    /** The next activity started that matches, passing over the others. */
    protected Intent nextStarted(Predicate<Intent> wanted) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null && !wanted.test(started)) {
        }
        return started;
    }

    /** Whether the app was opened since the last look, passing over other activities started. */
    protected boolean mainActivityOpened() {
        return nextStarted(intent -> MainActivity.class.getName().equals(intent.getComponent().getClassName())) != null;
    }

    protected static IAvengerManager service() {
        return AvengerServiceSingleton.getInstance().getService();
    }

    /** The attention overlay while it is shown, else null. */
    protected View overlay() {
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (view.findViewById(R.id.state) != null) {
                return view;
            }
        }
        return null;
    }
}
