/*
 * Runs as a JUnit test under Robolectric. The backend is started once for the class, before the
 * single test launches the app through Host. Each step then waits with Host.waitFor, which drives
 * the main looper. The run asserts nothing and only prints what the screens show.
 */
package com.torreno.loyalty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.torreno.loyalty.uis.activitys.FailedActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The app's start: launches it in Robolectric against the backend replacement, taps the connect
 * card, waits for the connection and its timer, taps again to disconnect, taps connect once more
 * and declines the VPN permission, and prints the screen after each step and the failure screen
 * that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @BeforeClass
    public static void backend() throws Exception {
        // Must run before Host.launch so the app starts with the backend property already set;
        // Host ignores repeated calls once its backend exists.
        Host.startBackend();
    }

    @Test
    public void run() throws Exception {
        Activity app = Host.launch().get();
        TextView state = app.findViewById(R.id.state);
        print("launched", app);
        app.findViewById(R.id.ly_con).performClick();
        // waitFor's result is ignored, so after 20 s without a match the run goes on and prints
        // whatever the screen shows.
        Host.waitFor(() -> state.getText().toString().startsWith("Woof! Connected"));
        print("connected", app);
        // Waits for the timer to tick past zero, so the second "connected" line shows a running
        // time.
        Host.waitFor(() -> !state.getText().toString().equals("Woof! Connected 00:00:00"));
        print("connected", app);
        app.findViewById(R.id.ly_con).performClick();
        Host.waitFor(() -> state.getText().toString().equals("Woof...Not Connected!"));
        print("disconnected", app);
        // A non-null prepare result makes VpnService.prepare report that permission is still
        // needed, so this click starts the permission screen for a result.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        app.findViewById(R.id.ly_con).performClick();
        // Answers that permission request with RESULT_CANCELED, as if the user declined, which
        // reaches the activity's onActivityResult.
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        print("declined", app);
        // Takes the next activity started for a result after the decline; it is only built and
        // printed when it is FailedActivity.
        Intent opened = shadowOf(app).getNextStartedActivityForResult().intent;
        if (new ComponentName(app, FailedActivity.class).equals(opened.getComponent())) {
            Activity failed = Robolectric.buildActivity(FailedActivity.class, opened).setup().get();
            // %-12s pads the step name to twelve columns so the printed lines line up.
            System.out.println(String.format("[woof] %-12s | %s", "failed", text(failed, R.id.text)));
        }
    }

    /**
     * Prints one line per step with the state, button, server name and address texts.
     */
    private static void print(String step, Activity app) {
        System.out.println(String.format("[woof] %-12s | %s | %s | %s | %s", step, text(app, R.id.state),
                text(app, R.id.btn), text(app, R.id.name), text(app, R.id.ip)));
    }

    /**
     * Casts the found view to TextView, so each id passed here must belong to one.
     */
    private static String text(Activity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }
}
