/*
 * Stand-in for the phone's service manager: Robolectric only records a binding, so this creates
 * the app's service on the main thread when it is first bound, as Android does, and hands its
 * binder to the caller.
 */
package com.jaltatia.vantage.avenger.standin;

import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class PhoneServices extends ShadowContextImpl {

    /** Services are created on the main thread, whichever thread binds them, before they are bound. */
    @Implementation
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> bindService(intent, connection, flags));
        } else {
            Phone.whenBindable(intent, () -> super.bindService(intent, connection, flags));
        }
        return true;
    }
}
