// Stands in for the ad network SDK: no ad network is built in, so no ad is ever shown.
package com.mivorio.dev653868.app656727;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdsHelper {
    private AdsHelper() {
    }

    static void init() {
    }

    /**
     * Nothing is showing, so a second call for the same interstitial changes nothing.
     */
    static void onInterstitialFinished() {
    }

    /**
     * No banner is loaded; the ad spot, when the layout has one, is hidden.
     */
    static void setupAds(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void onActivityRestart() {
    }
}
