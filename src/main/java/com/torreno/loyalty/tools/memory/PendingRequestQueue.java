/*
 * Stores failed report bodies per type in a string set, so identical JSON texts are kept only
 * once.
 */
package com.torreno.loyalty.tools.memory;

import android.content.Context;
import android.content.SharedPreferences;

import com.torreno.loyalty.base.WoofApplication;

import java.util.HashSet;
import java.util.Set;

/**
 * Failed reports, kept in the app's preferences (one set of JSON texts per type) for resend.
 */
public class PendingRequestQueue {
    private static final PendingRequestQueue INSTANCE = new PendingRequestQueue();

    public static PendingRequestQueue getInstance() {
        return INSTANCE;
    }

    public synchronized void save(String json, int type) {
        SharedPreferences preferences = WoofApplication.getInstance()
                .getSharedPreferences("pending_requests", Context.MODE_PRIVATE);
        // Copied into a new HashSet because the set from getStringSet must not be modified;
        // changing it in place can leave the edit unsaved.
        Set<String> pending = new HashSet<>(preferences.getStringSet("type_" + type, new HashSet<>()));
        pending.add(json);
        // The key is type_ plus the number, for example type 2 is stored under type_2.
        preferences.edit().putStringSet("type_" + type, pending).apply();
    }
}
