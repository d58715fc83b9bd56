/*
 * Builds single screens directly with Robolectric from explicit intents and checks the text they
 * show. Where a screen reads AppStateCache, the test fills it before building. LocalActivity's
 * text needs Host.waitFor, because its address info arrives from the backend later.
 */
package com.torreno.loyalty.uis.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.torreno.loyalty.Host;
import com.torreno.loyalty.WoofTestCase;
import com.torreno.loyalty.tools.memory.AppStateCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends WoofTestCase {
    private static Intent intent(Class<? extends Activity> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    @Test
    public void reportTellsADisconnectFromTheServer() {
        // The report screen names the cached current server: "United States" shows as "United
        // States - Free".
        AppStateCache.instance().setCurrentVpn(server(1001, "US", "United States"));
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class,
                intent(ReportActivity.class).putExtra("dis", true)).setup().get();
        assertEquals("Disconnected from United States - Free", report.text.getText().toString());
    }

    @Test
    public void failedRetryReturnsOk() {
        FailedActivity failed = Robolectric.buildActivity(FailedActivity.class,
                intent(FailedActivity.class).putExtra("VPN_PERMISSION", true)).setup().get();
        assertTrue(failed.text.getText().toString().contains("VPN permission"));
        failed.findViewById(com.torreno.loyalty.R.id.retry).performClick();
        // Retry finishes the screen with RESULT_OK, which VpnActivity answers by connecting again.
        assertEquals(Activity.RESULT_OK, shadowOf(failed).getResultCode());
        assertTrue(failed.isFinishing());
    }

    @Test
    public void localShowsTheCallersIpInfo() throws Exception {
        LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> local.text.getText().toString().contains("Ashburn")));
        assertTrue(local.text.getText().toString().startsWith("IP: 127.0.0.1"));
    }

    @Test
    public void menuShowsTheVersion() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals("Woof v1.0", menu.text.getText().toString());
    }
}
