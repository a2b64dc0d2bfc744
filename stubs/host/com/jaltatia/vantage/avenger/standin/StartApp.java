/*
 * The host's part of the README's start: launches MainActivity under Robolectric on a K175 (see
 * Phone), runs the main looper so the service binds and the splash screen routes, prints the
 * texts shown and saves target/start.png. Options, as -D system properties:
 *   start.eula=true      the EULA was accepted before
 *   start.signedIn=true  signed in before: a refresh token the stand-in token endpoint issued
 *   start.tap=true       tap to talk after the start, which shows the listening overlay
 */
package com.jaltatia.vantage.avenger.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.jaltatia.vantage.avenger.AvengerServiceSingleton;
import com.jaltatia.vantage.avenger.MainActivity;
import com.jaltatia.vantage.avenger.R;
import com.jaltatia.vantage.avenger.utils.multi_preferences.MultiPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.READ_PHONE_STATE",
                "android.permission.CALL_PHONE", "android.permission.READ_CONTACTS", "android.permission.READ_CALENDAR");
        ShadowSettings.setCanDrawOverlays(true);
        WorkManager.initialize(app, new Configuration.Builder().setDefaultProcessName(app.getPackageName()).build());
        Phone.setUp();
        // The vendor's servers answer the start-up checks: a supported country, current versions.
        StandInServers.start();
        StandInServers.country = "US";
        StandInServers.serveConstraints(Phone.FIRMWARE, "5");
        if (Boolean.getBoolean("start.eula")) {
            app.getSharedPreferences("eula_preferences", 0).edit().putBoolean("eula_accepted", true).commit();
        }
        if (Boolean.getBoolean("start.signedIn")) {
            new MultiPreferences("COMMON_PREF", app).setString("REFRESH_TOKEN", StandInServers.issueRefreshToken());
        }

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Phone.runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        if (Boolean.getBoolean("start.tap")) {
            try {
                AvengerServiceSingleton.getInstance().getService().tap();
            } catch (android.os.RemoteException e) {
                System.out.println("tap refused: " + e.getMessage());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("== Shown by " + activity.getClass().getSimpleName());
        printTexts(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
        for (View overlay : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (overlay.findViewById(R.id.state) == null) {
                continue;
            }
            System.out.println("== Overlay");
            printTexts(overlay);
            save(overlay, "target/start-overlay.png");
        }
        save(activity.getWindow().getDecorView(), "target/start.png");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View view, String path) throws IOException {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Saved " + path);
    }
}
