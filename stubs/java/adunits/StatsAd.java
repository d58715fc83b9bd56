// Stand-in for the ad SDK's banner ad: a title to show in place of an ad.
package adunits;

public class StatsAd {
    private String title;

    public StatsAd(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void release() {
        title = null;
    }
}
