// Stands in for the ad network SDK: a session tracker that records nothing.
package com.mivorio.dev653868.app656727;

import android.app.Activity;

public final class SessionTracker {
    void onCreate(Activity activity) {
    }

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }
}
