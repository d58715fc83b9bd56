/*
 * Ad list response; WoofApplication takes only adsList, which may be null, and AppStateCache turns
 * null into an empty list.
 */
package com.torreno.loyalty.https.bean;

import java.util.List;

public class AdvertisingResult {
    private int turnBack;
    private String annotate;
    private List<Advertising> adsList;

    public int getTurnBack() {
        return turnBack;
    }

    public String getAnnotate() {
        return annotate;
    }

    public List<Advertising> getAdsList() {
        return adsList;
    }
}
