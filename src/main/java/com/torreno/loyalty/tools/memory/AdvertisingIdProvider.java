/*
 * Per-install id, made on demand: the first call creates a random UUID and stores it, and later
 * calls return the stored value.
 */
package com.torreno.loyalty.tools.memory;

import android.content.Context;
import android.content.SharedPreferences;

import com.torreno.loyalty.base.WoofApplication;

import java.util.UUID;

/**
 * The app's advertising id: made once and kept in the app's preferences.
 */
public class AdvertisingIdProvider {
    private static final AdvertisingIdProvider INSTANCE = new AdvertisingIdProvider();

    public static AdvertisingIdProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so two first calls cannot each create and store a different id.
     */
    public synchronized String getAdvertisingId() {
        SharedPreferences preferences = WoofApplication.getInstance()
                .getSharedPreferences("advertising", Context.MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // apply writes in the background, but the in-memory preferences already hold the id
            // for the next read.
            preferences.edit().putString("id", id).apply();
        }
        return id;
    }
}
