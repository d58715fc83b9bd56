/*
 * Calls VpnUtils helpers directly, without any screen. The tests cover parsing an OpenVPN config
 * into a profile, building a display name, banner refresh timing read from the Config in
 * AppStateCache, and writes to the app's content provider.
 */
package com.torreno.loyalty.tools.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import com.torreno.loyalty.WoofTestCase;
import com.torreno.loyalty.https.bean.Config;
import com.torreno.loyalty.https.bean.VpnInfo;
import com.torreno.loyalty.tools.memory.AppStateCache;
import com.google.gson.reflect.TypeToken;

import de.blinkt.openvpn.VpnProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpnUtilsTest extends WoofTestCase {
    @Test
    public void parseVpnConfigKeepsTheFirstRemoteTwice() {
        // Only the first remote counts: both connection slots hold one object with its port 443. A
        // config with no remote line parses to null.
        VpnProfile profile = VpnUtils.parseVpnConfig("client\nremote a.example 443 tcp-client\nremote b.example 1194\n");
        assertEquals(2, profile.mConnections.length);
        assertSame(profile.mConnections[0], profile.mConnections[1]);
        assertEquals("443", profile.mConnections[0].mServerPort);
        assertNull(VpnUtils.parseVpnConfig("client\ndev tun\n"));
    }

    @Test
    public void displayNameIsEmptyWithoutAnEnglishName() {
        VpnInfo info = VpnUtils.fromJson("{\"appellationNames\":{\"de\":\"Deutschland\"}}", new TypeToken<VpnInfo>() {
        });
        assertEquals("", VpnUtils.getDisplayName(info));
    }

    @Test
    public void bannerRefreshFollowsTheConfiguredInterval() {
        long now = System.currentTimeMillis();
        AppStateCache.getInstance().setConfig(null);
        // With no Config cached, a refresh is not due even a minute later.
        assertFalse(VpnUtils.isReinvigorateDue(now - 60_000));
        AppStateCache.getInstance().setConfig(VpnUtils.fromJson("{\"placardReinvigorateTime\":30}", new TypeToken<Config>() {
        }));
        // placardReinvigorateTime is in seconds: with 30, a refresh 25 s ago is not yet due and
        // one 31 s ago is.
        assertFalse(VpnUtils.isReinvigorateDue(now - 25_000));
        assertTrue(VpnUtils.isReinvigorateDue(now - 31_000));
    }

    @Test
    public void saveToProviderKeepsOneRowWithTheLatestValue() {
        VpnUtils.saveToProvider(3);
        VpnUtils.saveToProvider(7);
        // Reads back through the ContentResolver, so the check goes through the provider rather
        // than through VpnUtils.
        Uri uri = Uri.parse("content://com.torreno.loyalty.tools.helper.WoofContentProvider/woof");
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, new String[]{"title", "value"}, null, null, null)) {
            // The second save replaces the row instead of adding one.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // Index 1 is "value", following the order of the projection.
            assertEquals(7, cursor.getInt(1));
        }
    }
}
