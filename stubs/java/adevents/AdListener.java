// Stand-in for the ad SDK's listener (no ad network here): each method does nothing unless
// overridden.
package adevents;

import adunits.StatsAd;

public class AdListener {
    public void onAdClosed(boolean hide) {
    }

    public boolean canShowAd() {
        return true;
    }

    public void onAdLoaded(StatsAd statsAd) {
    }

    public void onAdHidden() {
    }

    public void onAdFailed() {
    }

    public boolean isAdEnabled() {
        return false;
    }
}
