package com.torreno.loyalty.tools.memory;

import android.content.Context;
import android.content.SharedPreferences;

import com.torreno.loyalty.base.WoofApplication;

/**
 * Keeps the ad value reports that reached the backend: their count and the money they add up to,
 * in the app's preferences.
 */
public class EventTracker {
    public static synchronized void record(String value, String money) {
        SharedPreferences preferences = WoofApplication.getInstance()
                .getSharedPreferences("ad_values", Context.MODE_PRIVATE);
        // Example: with 1.5 stored, money "0.25" gives 1.75 and a count one higher.
        float total = preferences.getFloat("money", 0);
        try {
            // An unparsable money string adds nothing, but the report is still counted.
            total += Float.parseFloat(money);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        preferences.edit()
                .putFloat("money", total)
                .putInt("count", preferences.getInt("count", 0) + 1)
                .putString("last_value", value)
                .apply();
    }
}
