package com.torreno.loyalty;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torreno.loyalty.https.bean.VpnInfo;
import com.torreno.loyalty.tools.common.VpnUtils;
import com.torreno.loyalty.tools.memory.AppStateCache;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;

import callback.ResultCallback;

/**
 * Runs each test against the backend replacement, with the app's state in memory cleared.
 */
public abstract class WoofTestCase {
    @BeforeClass
    public static void backend() throws Exception {
        Host.startBackend();
    }

    @Before
    public void clearState() {
        // Only these fields are reset. The config and ad list loaded at app start stay, and some
        // tests wait on them.
        AppStateCache state = AppStateCache.instance();
        state.setVpnState(0);
        state.setCurrentVpn(null);
        state.setVpnList(new ArrayList<>());
        state.setConnectTime(0);
    }

    /** ButterKnife re-enables clicks through a posted runnable: runs it before the next test. */
    @After
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The listed server with this packingNum, as the backend's list gives it. */
    protected static VpnInfo server(long proveNo, String country, String name) {
        // Country and name go into the JSON unescaped, so they must not hold a quote or a
        // backslash. The address is always 127.0.0.1.
        return VpnUtils.fromJson("{\"proveNo\":" + proveNo + ",\"siteIp\":\"127.0.0.1\",\"simplicityDesignation\":\""
                + country + "\",\"appellationNames\":{\"en\":\"" + name + "\"}}", new TypeToken<VpnInfo>() {
        });
    }

    /** Keeps what a backend call reported. */
    public static class Outcome<T> extends ResultCallback<T> {
        public T data;
        public boolean failed;
        public Throwable error;
        public boolean finished;

        @Override
        public void onSuccess(T data) {
            this.data = data;
        }

        @Override
        public void onFailure() {
            failed = true;
        }

        @Override
        public void onError(Throwable throwable) {
            error = throwable;
        }

        @Override
        public void onFinish() {
            finished = true;
        }

        public Outcome<T> await() throws InterruptedException {
            // This returns on data, failure or error, but not on finish. A success with null data
            // waits the full 20 s, and a timeout does not fail here.
            Host.waitFor(() -> data != null || failed || error != null);
            return this;
        }
    }
}
