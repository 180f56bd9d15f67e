// Stands in for the ad network SDK: a backup banner network that has no banner to show.
package com.mivorio.dev653868.app656727;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class BackupBannerNetwork extends FallbackNetwork {
    @Override
    protected boolean isReady() {
        return false;
    }

    @Override
    protected boolean tryShow(Activity activity, View bannerView) {
        return false;
    }

    @Override
    public boolean tryLoadInto(Activity activity, ViewGroup bannerSpot, int adContainerId) {
        return false;
    }

    @Override
    protected int getPriority() {
        return 0;
    }
}
