package com.torreno.loyalty;

import android.app.Activity;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: launches it in Robolectric against the backend replacement, taps the connect
 * card, waits for the connection and its timer, taps again to disconnect, and prints the screen
 * after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @BeforeClass
    public static void backend() throws Exception {
        Host.startBackend();
    }

    @Test
    public void run() throws Exception {
        Activity app = Host.launch().get();
        TextView state = app.findViewById(R.id.state);
        print("launched", app);
        app.findViewById(R.id.ly_con).performClick();
        Host.waitFor(() -> state.getText().toString().startsWith("Woof! Connected"));
        print("connected", app);
        Host.waitFor(() -> !state.getText().toString().equals("Woof! Connected 00:00:00"));
        print("connected", app);
        app.findViewById(R.id.ly_con).performClick();
        Host.waitFor(() -> state.getText().toString().equals("Woof...Not Connected!"));
        print("disconnected", app);
    }

    private static void print(String step, Activity app) {
        System.out.println(String.format("[woof] %-12s | %s | %s | %s | %s", step, text(app, R.id.state),
                text(app, R.id.btn), text(app, R.id.name), text(app, R.id.ip)));
    }

    private static String text(Activity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }
}
