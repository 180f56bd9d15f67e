// Stands in for the ad network SDK: how a fallback network asks for the next one.
package com.mivorio.dev653868.app656727;

import android.app.Activity;
import android.view.View;

public interface FallbackListener {
    void resetFallbackIndex();

    void getNextFallbackNetwork(Activity activity, View bannerSpot);
}
