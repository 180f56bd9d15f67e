/*
 * Placeholder banner network: each override returns a fixed value, so it is never ready, never
 * shows or loads anything, and reports priority 0.
 */
package com.mivorio.dev653868.app656727;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullBannerNetwork extends FallbackNetwork {
    @Override
    protected final boolean isReady() {
        return false;
    }
    @Override
    protected final boolean tryShow(Activity activity, View bannerView) {
        return false;
    }
    @Override
    public final boolean tryLoadInto(Activity activity, ViewGroup bannerSpot, final int adContainerId) {
        // Returning false reports that nothing was loaded; bannerSpot and adContainerId are not
        // used.
        return false;
    }
    @Override
    protected final int getPriority() {
        return 0;
    }
}
