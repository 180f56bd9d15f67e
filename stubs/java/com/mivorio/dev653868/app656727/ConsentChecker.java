// Stands in for the ad network SDK: a consent check with nothing to ask.
package com.mivorio.dev653868.app656727;

import android.app.Activity;

public final class ConsentChecker {
    void onCreate(Activity activity) {
    }

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }
}
