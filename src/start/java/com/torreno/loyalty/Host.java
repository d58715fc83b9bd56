package com.torreno.loyalty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.torreno.loyalty.https.newhttp.RequestInterceptor;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import backend.Backend;
import de.blinkt.openvpn.core.OpenVPNService;

/**
 * Hosts the app in Robolectric as Android would: the backend replacement on 127.0.0.1 behind the
 * "woof.backend" setting, the OpenVPN service bound for its intent, and the launcher activity.
 */
public final class Host {
    private static Backend backend;

    private Host() {
    }

    /** Starts the backend replacement once and points the app at it; call before the app starts. */
    public static synchronized void startBackend() throws IOException {
        // The backend sits in a static field, so every test class in the same JVM shares one
        // server and one URL. Later calls change nothing.
        if (backend == null) {
            backend = Backend.start();
            System.setProperty(RequestInterceptor.BACKEND_PROPERTY, backend.url());
        }
    }

    /**
     * Registers the OpenVPN service's binder for its intent, takes the VPN permission as granted
     * (as after the user allowed it once) and starts the manifest's launcher activity.
     */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Every launch resets this to granted. A test that wants the permission screen must set
        // its prepare intent after launch.
        ShadowVpnService.setPrepareResult(null);
        Intent bind = new Intent(app, OpenVPNService.class).setAction("de.blinkt.openvpn.START_SERVICE");
        // The app's own bind intent must carry this component and action to receive this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVPNService.class),
                Robolectric.setupService(OpenVPNService.class).onBind(bind));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // A manifest with no launcher activity makes the launch intent null, and this line then
        // throws NullPointerException.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, launch).setup();
    }

    /** Runs the main looper, its clock 2.5 times faster than real time, until done or 20 s have passed. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // Each pass moves the looper clock 50 ms and sleeps 20 ms. The 20 s real deadline
        // therefore allows at most about 1000 passes, or 50 s of looper time.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // This checks once more after the loop, so a condition met on the last pass still counts.
        // A timeout only shows as false, so callers must assert it.
        return done.getAsBoolean();
    }
}
