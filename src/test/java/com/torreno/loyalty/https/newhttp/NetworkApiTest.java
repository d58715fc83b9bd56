/*
 * Calls NetworkApi directly against the backend that WoofTestCase starts, collecting each answer
 * in an Outcome. Since answers come back asynchronously, tests wait with await or Host.waitFor.
 * Besides payloads, tests check what the calls leave behind: queued requests and ad value totals
 * in SharedPreferences, and lines in the backend's record file.
 */
package com.torreno.loyalty.https.newhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.torreno.loyalty.Host;
import com.torreno.loyalty.WoofTestCase;
import com.torreno.loyalty.https.bean.ConnectInfo;
import com.torreno.loyalty.https.bean.GainToken;
import com.torreno.loyalty.https.bean.IpInfo;
import com.torreno.loyalty.https.bean.NoteResult;
import com.torreno.loyalty.https.bean.VpnInfo;
import com.torreno.loyalty.tools.common.VpnUtils;
import com.torreno.loyalty.tools.memory.AppStateCache;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkApiTest extends WoofTestCase {
    /**
     * The instance getInstance gives; tests call it without starting any screen.
     */
    private final NetworkApi api = NetworkApi.getInstance();

    @Test
    public void appStartLoadsConfigAndAdList() throws Exception {
        // The test makes no call itself: it waits for the config and ad list fetched when the app
        // starts to land in AppStateCache.
        assertTrue(Host.waitFor(() -> AppStateCache.getInstance().getConfig() != null
                && AppStateCache.getInstance().getAdvertising(3) != null));
        // 30 and the banner title come from the backend's config.json and advertising.json.
        assertEquals(30, AppStateCache.getInstance().getConfig().getPlacardReinvigorateTime());
        assertEquals("Woof banner", AppStateCache.getInstance().getAdvertising(3).getAdsTitle());
    }

    @Test
    public void loadListViewGivesTheServers() throws Exception {
        Outcome<List<VpnInfo>> outcome = new Outcome<>();
        api.loadListView(outcome);
        // await returns once data, a failure or an error has arrived; data stays null when the
        // call did not succeed.
        List<VpnInfo> servers = outcome.await().data;
        assertEquals(3, servers.size());
        assertEquals("United States - Free", VpnUtils.getDisplayName(servers.get(0)));
        assertEquals(1002, servers.get(1).getProveNo());
    }

    @Test
    public void loadConnectInfoGivesTheConfigAndAnUnknownServerFails() throws Exception {
        Outcome<ConnectInfo> known = new Outcome<>();
        api.loadConnectInfo(1003, known);
        assertEquals("jp-1", known.await().data.getServerNum());
        assertTrue(known.data.getNewsInfo().contains("remote 127.0.0.1 "));

        Outcome<ConnectInfo> unknown = new Outcome<>();
        api.loadConnectInfo(999, unknown);
        // For an unknown packingNum the backend answers status 400 with "unknown packingNum 999",
        // built from the first required parameter. This reaches the callback through onError with
        // that message, not through onFailure.
        assertEquals("unknown packingNum 999", unknown.await().error.getMessage());
        // onFinish is waited for separately, because await stops as soon as the error is set.
        assertTrue(Host.waitFor(() -> unknown.finished));
        assertNull(unknown.data);
    }

    @Test
    public void loadGainTokenGivesATokenForTheDevice() throws Exception {
        Outcome<GainToken> outcome = new Outcome<>();
        api.loadGainToken(outcome);
        // The backend's token is the SHA-256 of the request body as 64 lowercase hex digits, so
        // only its form can be checked.
        assertTrue(outcome.await().data.getToken().matches("[0-9a-f]{64}"));
    }

    @Test
    public void loadIpInfoLooksUpTheAddress() throws Exception {
        Outcome<IpInfo> known = new Outcome<>();
        api.loadIpInfo("127.0.0.2", known);
        assertEquals("Frankfurt", known.await().data.getCity());

        Outcome<IpInfo> unknown = new Outcome<>();
        api.loadIpInfo("nowhere", unknown);
        assertTrue(unknown.await().failed);
    }

    @Test
    public void failedReportsAreQueuedForResendExceptSaveUser() throws Exception {
        Outcome<NoteResult> saved = new Outcome<>();
        api.saveUser(saved);
        assertEquals(200, saved.await().data.getStatus());

        Outcome<NoteResult> failedUser = new Outcome<>();
        // Both notes are sent with false as second argument and both fail. Only the save_connect
        // one is kept for resending.
        api.submitNote(new HashMap<>(Map.of("giblets", "save_user")), false, failedUser);
        Outcome<NoteResult> failedReport = new Outcome<>();
        api.submitNote(new HashMap<>(Map.of("giblets", "save_connect")), false, failedReport);
        assertTrue(failedUser.await().failed);
        assertTrue(failedReport.await().failed);
        // type_0 holds the queued requests as a string set; exactly one entry shows that save_user
        // was not queued.
        Set<String> pending = prefs("pending_requests").getStringSet("type_0", null);
        assertEquals(1, pending.size());
        assertTrue(pending.iterator().next().contains("save_connect"));
    }

    @Test
    public void reportsReachTheBackend() throws Exception {
        // nanoTime makes the reason unique, so a match in record.log can only come from this call.
        String reason = "probe " + System.nanoTime();
        api.reportConnectLog(3, reason);
        // The backend appends each accepted note to target/backend/record.log; record gives ""
        // until that file exists.
        assertTrue(Host.waitFor(() -> record().contains(reason)));
        // A delivered report leaves nothing queued under type_0.
        assertNull(prefs("pending_requests").getStringSet("type_0", null));
    }

    @Test
    public void adValueReportIsTracked() throws Exception {
        api.submitAdsInfo("127.0.0.1", "us", "banner-home", "banner", "0.25", "estimated", "3");
        // The report is counted and its value summed in the ad_values preferences; the sum is
        // stored as a float and compared with a small tolerance.
        assertTrue(Host.waitFor(() -> prefs("ad_values").getInt("count", 0) == 1));
        assertEquals(0.25f, prefs("ad_values").getFloat("money", 0), 0.0001f);
    }

    @Test
    public void serverInfoOlderThan30MinutesIsFetchedAgain() throws Exception {
        // second stamps when the info was fetched. 31 minutes ago is past the 30-minute limit, 29
        // minutes ago is not.
        VpnInfo stale = stamped(1001, 31);
        VpnInfo fresh = stamped(1003, 29);
        api.refreshVpnInfo(Arrays.asList(stale));
        api.refreshVpnInfo(Arrays.asList(fresh));
        // Only the stale entry is fetched again, which fills its profile and serverId "us-1"; the
        // fresh one keeps config "old".
        assertTrue(Host.waitFor(() -> stale.getVpnProfile() != null));
        assertEquals("us-1", stale.getServerId());
        assertEquals("old", fresh.getConfig());
    }

    private static VpnInfo stamped(long proveNo, int minutesAgo) {
        // Sets second to minutesAgo before now in milliseconds; 60_000L makes the product a long
        // before it is subtracted.
        return VpnUtils.fromJson("{\"proveNo\":" + proveNo + ",\"config\":\"old\",\"second\":"
                + (System.currentTimeMillis() - minutesAgo * 60_000L) + "}", new TypeToken<VpnInfo>() {
        });
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private static String record() {
        try {
            // A relative path, resolved from the working directory just as the backend's own
            // record path is.
            return new String(Files.readAllBytes(Paths.get("target/backend/record.log")), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // A missing file reads as empty text, so waitFor keeps polling instead of the test
            // failing.
            return "";
        }
    }
}
