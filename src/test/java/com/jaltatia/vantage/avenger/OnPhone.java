package com.jaltatia.vantage.avenger;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.jaltatia.vantage.avenger.standin.Phone;
import com.jaltatia.vantage.avenger.standin.VoiceCloud;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs a test on a K175 under Robolectric, with the app's process-wide state as a new process
 * would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OnPhone {
    protected Application app;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        AvengerServiceSingleton.destroyInstance();
        AvengerServiceSingleton.applicationContextRef = null;
        VoiceCloud.reset();
        // The phone's WorkManagerInitializer, which Robolectric does not run; work runs at once
        // on the thread that enqueues it, or when the main looper's clock reaches its delay.
        Configuration configuration = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration, new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        Phone.setUp();
    }
}
