// Stands in for the ad network SDK: an interstitial network that loads nothing.
package com.mivorio.dev653868.app656727;

import android.app.Activity;

public final class InterstitialNetwork {
    void onCreate(Activity activity) {
    }

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }
}
