/*
 * Application entry that keeps a static reference to itself and, at start, asks the backend for
 * the config and for the ad list, storing each answer in AppStateCache. loadAdvertising is static
 * so other code can refresh the ad list later.
 */
package com.torreno.loyalty.base;

import android.app.Application;

import com.torreno.loyalty.https.bean.AdvertisingResult;
import com.torreno.loyalty.https.bean.Config;
import com.torreno.loyalty.https.newhttp.NetworkApi;
import com.torreno.loyalty.tools.memory.AppStateCache;

import callback.ResultCallback;

public class WoofApplication extends Application {
    private static WoofApplication instance;

    public static WoofApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the loads below: other code reaches preferences through getInstance, which
        // returns null until this line runs.
        instance = this;
        // The banner refresh interval and the ad reports read these from AppStateCache.
        NetworkApi.getInstance().loadConfig(new ResultCallback<Config>() {
            @Override
            public void onSuccess(Config data) {
                AppStateCache.getInstance().setConfig(data);
            }
        }, false);
        loadAdvertising(true);
    }

    /**
     * Loads the ad list into AppStateCache when none has been loaded, or always with force.
     */
    public static void loadAdvertising(boolean force) {
        // Without force, a non-empty list counts as loaded and no request is made; a list left
        // empty by an earlier answer is asked for again.
        if (!force && !AppStateCache.getInstance().getAdvertisingList().isEmpty()) {
            return;
        }
        NetworkApi.getInstance().loadAdvertising(new ResultCallback<AdvertisingResult>() {
            @Override
            public void onSuccess(AdvertisingResult data) {
                AppStateCache.getInstance().setAdvertisingList(data.getAdsList());
            }
        }, false);
    }
}
