// Stand-in for the ad SDK's banner view: puts a plain placeholder with the ad's title in the frame.
package adviews;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import adunits.StatsAd;

public class StaticsHelper {
    public static void attach(FrameLayout frame, StatsAd statsAd, Activity activity) {
        TextView placeholder = new TextView(activity);
        placeholder.setText("Ad: " + statsAd.getTitle());
        placeholder.setGravity(Gravity.CENTER);
        frame.removeAllViews();
        frame.addView(placeholder, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }
}
