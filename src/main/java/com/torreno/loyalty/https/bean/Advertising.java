/*
 * Response entry for one ad; adsLie is the position id that AppStateCache.getAdvertising matches
 * against, and the other fields are read as given.
 */
package com.torreno.loyalty.https.bean;

public class Advertising {
    private int adsLie;
    private String posterId;
    private String adsTitle;
    private String platform;

    public int getAdsLie() {
        return adsLie;
    }

    public String getPosterId() {
        return posterId;
    }

    public String getAdsTitle() {
        return adsTitle;
    }

    public String getPlatform() {
        return platform;
    }
}
