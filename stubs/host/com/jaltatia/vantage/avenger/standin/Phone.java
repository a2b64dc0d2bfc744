/*
 * Stand-in for the desk phone the app runs on: a K175's model, system properties, network and
 * audio parameters, set on Robolectric's shadows; its settings, contacts and calendar databases; and
 * the part of its system that runs the app's services, which Robolectric only records: a bound
 * service is created on its first binding (PhoneServices), and started services are run on request.
 */
package com.jaltatia.vantage.avenger.standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.provider.CalendarContract;
import android.provider.ContactsContract;

import com.jaltatia.vantage.avenger.dbhelpers.VantageDBHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Phone {
    public static final String FIRMWARE = "K175_SIP-R1_2_4_2_0411.tar";
    public static final String SERIAL = "K175NW00000001";

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static final Set<String> bound = new HashSet<>();
    private static final Map<String, List<Runnable>> creating = new HashMap<>();
    private static PhoneSettingsProvider settings;
    private static PhoneContactsProvider contacts;
    private static PhoneCalendarProvider calendar;

    private Phone() {
    }

    /** Call before the app reads its first device value. */
    public static void setUp() {
        ShadowBuild.setModel("K175");
        ShadowSystemProperties.override("ro.board.platform", "rk3399");
        ShadowSystemProperties.override("ro.jaltatia.product.model", "K175NW-I");
        ShadowSystemProperties.override("ro.jaltatia.release.version", FIRMWARE);
        ShadowSystemProperties.override("ro.jaltatia.phonesn", SERIAL);
        Application app = RuntimeEnvironment.getApplication();
        // The phone's audio driver reports its mute state, unmuted at start.
        app.getSystemService(AudioManager.class).setParameters("avenger_mute=0");
        setNetwork(true);
        // Normal permissions are granted when the app is installed.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK, Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.FOREGROUND_SERVICE);
        settings = Robolectric.setupContentProvider(PhoneSettingsProvider.class, VantageDBHelper.AUTHORITY);
        contacts = Robolectric.setupContentProvider(PhoneContactsProvider.class, ContactsContract.AUTHORITY);
        calendar = Robolectric.setupContentProvider(PhoneCalendarProvider.class, CalendarContract.AUTHORITY);

        services.clear();
        bound.clear();
        creating.clear();
    }

    /**
     * Binds once the intent's service is created and offers its binder (PhoneServices): the
     * service is created on its first binding; bindings made while it is created wait for it.
     */
    static void whenBindable(Intent intent, Runnable bind) {
        ComponentName component = intent.getComponent();
        if (component == null || bound.contains(component.getClassName())) {
            bind.run();
            return;
        }
        List<Runnable> waiting = creating.get(component.getClassName());
        if (waiting != null) {
            waiting.add(bind);
            return;
        }
        waiting = new ArrayList<>(List.of(bind));
        creating.put(component.getClassName(), waiting);
        IBinder binder = service(intent).get().onBind(intent);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component, binder);
        bound.add(component.getClassName());
        creating.remove(component.getClassName());
        waiting.forEach(Runnable::run);
    }

    /** Plugs the phone's network cable in (the office network, validated) or out. */
    public static void setNetwork(boolean connected) {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED) : null);
        NetworkCapabilities ethernet = ShadowNetworkCapabilities.newInstance();
        shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(ethernet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(ethernet).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ethernet);
    }

    public static PhoneSettingsProvider settings() {
        return settings;
    }

    public static PhoneContactsProvider contacts() {
        return contacts;
    }

    public static PhoneCalendarProvider calendar() {
        return calendar;
    }

    /** The running service of the intent's component, created on first use. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> ServiceController<T> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<T> controller = (ServiceController<T>) services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<T>) Class.forName(name), intent);
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            // Registered before onCreate, which may reach its own service again.
            services.put(name, controller);
            controller.create();
        }
        return controller;
    }

    /** Stops the app's services, as the end of its process would. */
    public static void tearDown() {
        new ArrayList<>(services.values()).forEach(ServiceController::destroy);
        PhoneClock.endSleeps();
        services.clear();
        bound.clear();
    }

    /** Delivers the intents of the services the app started since the last call. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        int startId = 1;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service(intent).withIntent(intent).startCommand(0, startId++);
        }
    }
}
