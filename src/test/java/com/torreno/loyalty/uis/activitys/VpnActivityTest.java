/*
 * Launches the real launcher VpnActivity through Host and drives it by clicks, dialogs and
 * activity results. Connecting goes through the OpenVPN service that Host binds and completes
 * later on the main looper, so tests wait on the state label with Host.waitFor. Results are read
 * from the started activities, the connection notification and AppStateCache, which WoofTestCase
 * clears before each test.
 */
package com.torreno.loyalty.uis.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.torreno.loyalty.Host;
import com.torreno.loyalty.WoofTestCase;
import com.torreno.loyalty.tools.memory.AppStateCache;
import com.torreno.loyalty.tools.memory.ConnectionNotifier;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.VpnStatus;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnActivityTest extends WoofTestCase {
    private ActivityController<? extends Activity> controller;
    private VpnActivity activity;

    /**
     * Ends the launched activity's lifecycle after each test; tests that never launch leave
     * controller null, since JUnit makes a new instance per test.
     */
    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    private void launch() throws Exception {
        controller = Host.launch();
        activity = (VpnActivity) controller.get();
    }

    /**
     * Matches by prefix, because the connected label goes on with a running timer.
     */
    private boolean shows(String label) throws InterruptedException {
        return Host.waitFor(() -> activity.state.getText().toString().startsWith(label));
    }

    /**
     * Each call takes the next started activity off Robolectric's queue, so repeated calls see
     * activities in the order they were started.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void connectsToTheFirstServerThenDisconnects() throws Exception {
        launch();
        activity.lyCon.performClick();
        assertTrue(shows("Woof! Connected "));
        assertEquals("United States - Free", activity.name.getText().toString());
        // Once connected, a DISCONNECTING message is already queued on uiHandler.
        assertTrue(activity.uiHandler.hasMessages(VpnActivity.DISCONNECTING));
        assertTrue(AppStateCache.instance().isConnected());
        // Connecting opens ReportActivity; disconnecting opens it again with "dis" set, as checked
        // below.
        assertEquals(ReportActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Connected", notificationText());

        activity.lyCon.performClick();
        assertTrue(shows("Woof...Not Connected!"));
        assertTrue(nextStarted().getBooleanExtra("dis", false));
        assertTrue(AppStateCache.instance().isDisconnected());
        assertEquals("Not connected", notificationText());
    }

    @Test
    public void connectsWithoutAnyAd() throws Exception {
        // Waiting first keeps the start-up fetch from arriving after the clear and refilling the
        // list.
        assertTrue(Host.waitFor(() -> !AppStateCache.instance().getAdvertisingList().isEmpty()));
        AppStateCache.instance().setAdvertisingList(null);
        launch();
        activity.lyCon.performClick();
        assertTrue(shows("Woof! Connected "));
        activity.lyCon.performClick();
        assertTrue(shows("Woof...Not Connected!"));
    }

    @Test
    public void unreachableServerRetriesOnceThenOpensFailedAndItsRetryStartsAgain() throws Exception {
        // A mutable holder the anonymous listener can change, since captured locals must be
        // effectively final.
        AtomicInteger failures = new AtomicInteger();
        VpnStatus.StateListener counter = new VpnStatus.StateListener() {
            @Override
            public void updateState(String state, String message, int resId, ConnectionStatus level, Intent intent) {
                // Each NOPROCESS state counts as one failed attempt, so two of them show one
                // retry.
                if (state.equals("NOPROCESS")) {
                    failures.incrementAndGet();
                }
            }

            @Override
            public void setConnectedVPN(String uuid) {
            }
        };
        VpnStatus.addStateListener(counter);
        // Preselects server 1002; the test expects the backend's config for it to point at its
        // closed port, so every attempt fails.
        AppStateCache.instance().setCurrentVpn(server(1002, "DE", "Germany"));
        launch();
        activity.lyCon.performClick();
        // The failure screen is started for a result, so its appearance marks the end of the
        // retries.
        assertTrue(Host.waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
        // VpnStatus keeps listeners statically, so this one is removed before any assert can fail
        // and leave it in place for later tests.
        VpnStatus.removeStateListener(counter);
        assertEquals(2, failures.get());
        assertEquals("Woof...Not Connected!", activity.state.getText().toString());
        Intent failed = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FailedActivity.class.getName(), failed.getComponent().getClassName());
        // The last log line names the address the attempts went to.
        assertTrue(VpnStatus.getLastCleanLogMessage(activity).contains("127.0.0.1"));

        // RESULT_OK from the failure screen starts connecting again at once.
        shadowOf(activity).receiveResult(failed, Activity.RESULT_OK, null);
        assertEquals("Wooooof...Connecting...", activity.state.getText().toString());
    }

    @Test
    public void declinedVpnPermissionOpensFailedWithItsFlag() throws Exception {
        launch();
        // Set after launch, because Host.launch resets the prepare result to null; so only this
        // click sees the permission request.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        activity.lyCon.performClick();
        Intent prepare = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(prepare, Activity.RESULT_CANCELED, null);
        Intent failed = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FailedActivity.class.getName(), failed.getComponent().getClassName());
        assertTrue(failed.getBooleanExtra("VPN_PERMISSION", false));
        assertEquals("Woof...Not Connected!", activity.state.getText().toString());
    }

    @Test
    public void serverPickedWhileConnectedSwitchesAfterConfirm() throws Exception {
        launch();
        activity.lyCon.performClick();
        assertTrue(shows("Woof! Connected "));
        ServersActivity servers = Robolectric.buildActivity(ServersActivity.class).setup().get();
        assertTrue(Host.waitFor(() -> servers.list.getCount() == 3));
        // Position 2 is the third listed server. Picking it closes the list, and VpnActivity asks
        // for confirmation in a dialog before switching.
        servers.list.performItemClick(null, 2, 2);
        assertTrue(servers.isFinishing());
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> activity.name.getText().toString().equals("Japan - Free")
                && activity.state.getText().toString().startsWith("Woof! Connected ")));
    }

    @Test
    public void bannerPlaceholderShowsWhenTheAdListHasOne() throws Exception {
        // BannerAdManager.load hides the banner when the cached ad list has no entry for the id,
        // so the test waits for entry 3 first.
        assertTrue(Host.waitFor(() -> AppStateCache.instance().getAdvertising(3) != null));
        launch();
        assertEquals(View.VISIBLE, activity.mLayoutStatics.getVisibility());
        // The first child of mLayoutStatics holds "Ad: " followed by the banner's title.
        assertEquals("Ad: Woof banner", ((TextView) activity.mLayoutStatics.getChildAt(0)).getText().toString());
    }

    @Test
    public void exitDialogInsteadOfConnectingInCn() throws Exception {
        // A "cn" SIM country makes the connect click show an exit dialog instead of connecting.
        shadowOf((TelephonyManager) androidContext().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cn");
        launch();
        activity.lyCon.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming finishes the activity and leaves the state disconnected.
        assertTrue(Host.waitFor(activity::isFinishing));
        assertTrue(AppStateCache.instance().isDisconnected());
    }

    private static Context androidContext() {
        // The Robolectric application, used for system services whose shadows the tests set or
        // read.
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    private static String notificationText() {
        NotificationManager manager = (NotificationManager) androidContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the android.text extra of the app's connection notification, which says
        // "Connected" or "Not connected".
        return shadowOf(manager).getNotification(ConnectionNotifier.NOTIFICATION_ID).extras.getString("android.text");
    }
}
