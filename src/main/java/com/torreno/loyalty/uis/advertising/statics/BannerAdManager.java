package com.torreno.loyalty.uis.advertising.statics;

import android.app.Activity;
import android.content.Context;

import com.torreno.loyalty.base.WoofApplication;
import com.torreno.loyalty.https.bean.Advertising;
import com.torreno.loyalty.tools.memory.AppStateCache;

import adevents.AdListener;
import adunits.StatsAd;

/**
 * Banner ("stats") ads over the ad SDK stand-in: an ad id with an entry in the ad list loads an
 * ad, one without hides the banner.
 */
public class BannerAdManager {
    /**
     * One shared instance. It keeps no state of its own; each load reads the cached ad list again.
     */
    private static final BannerAdManager INSTANCE = new BannerAdManager();

    public static BannerAdManager getInstance() {
        return INSTANCE;
    }

    public void load(Activity activity, int id, AdListener listener) {
        // When the listener declines ads, neither onAdLoaded nor onAdHidden is called, so the
        // banner stays as it was.
        if (!listener.canShowAd()) {
            return;
        }
        Advertising advertising = AppStateCache.getInstance().getAdvertising(id);
        if (advertising != null) {
            listener.onAdLoaded(new StatsAd(advertising.getAdsTitle()));
        } else {
            listener.onAdHidden();
        }
    }

    /**
     * Fetches the ad list again when none has been loaded, or always with force.
     */
    public void preload(Context context, boolean force) {
        WoofApplication.loadAdvertising(force);
    }
}
