// Stands in for the ad network SDK: base of the fallback ad networks.
package com.mivorio.dev653868.app656727;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public abstract class FallbackNetwork {
    FallbackListener listener;
    boolean active;

    protected abstract boolean isReady();

    protected abstract boolean tryShow(Activity activity, View bannerView);

    public abstract boolean tryLoadInto(Activity activity, ViewGroup bannerSpot, int adContainerId);

    protected abstract int getPriority();

    void onCreate(Activity activity) {
    }

    void onResume(Activity activity) {
    }

    void onPause(Activity activity) {
    }
}
