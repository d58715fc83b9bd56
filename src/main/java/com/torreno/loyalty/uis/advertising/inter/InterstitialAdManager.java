package com.torreno.loyalty.uis.advertising.inter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.torreno.loyalty.base.WoofApplication;
import com.torreno.loyalty.tools.memory.AppStateCache;

import adevents.AdListener;

/**
 * Interstitials over the ad SDK stand-in, which has no ad network: an ad is there when the ad
 * list has an entry for its id, and it closes at once. Each answer is posted to the main thread,
 * and cancel drops the one still pending.
 */
public class InterstitialAdManager {
    private static final InterstitialAdManager INSTANCE = new InterstitialAdManager();

    /**
     * Main looper, so every listener call runs on the UI thread whatever thread asked.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * At most one answer waits; a newer post or a cancel replaces or drops it.
     */
    private Runnable pending;

    public static InterstitialAdManager getInstance() {
        return INSTANCE;
    }

    public void cancel() {
        if (pending != null) {
            handler.removeCallbacks(pending);
            pending = null;
        }
    }

    /**
     * The stand-in has no ad to put on screen, so the listener's onAdClosed follows at once.
     */
    public void show(Activity activity, int id, AdListener listener) {
        // activity and id are not used. false tells the listener that no ad was shown.
        post(() -> listener.onAdClosed(false));
    }

    /**
     * Loads and shows the ad for the id: closed with true (already shown) when there is one,
     * onAdFailed when there is none.
     */
    public void loadAndShow(Activity activity, int id, AdListener listener) {
        if (AppStateCache.getInstance().getAdvertising(id) != null) {
            post(() -> listener.onAdClosed(true));
        } else {
            post(listener::onAdFailed);
        }
    }

    /**
     * Fetches the ad list again when none has been loaded, or always with force.
     */
    public void preload(Context context, boolean connect, boolean force) {
        // context and connect are not used; only force matters.
        WoofApplication.loadAdvertising(force);
    }

    private void post(Runnable answer) {
        // A new request drops the older answer, so a replaced listener is never called.
        cancel();
        pending = () -> {
            // Cleared before the answer runs, so pending never points at an answer already
            // delivered.
            pending = null;
            answer.run();
        };
        handler.post(pending);
    }
}
