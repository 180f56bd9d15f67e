// Stands in for the ad network SDK: when an interstitial's pending action runs.
package com.mivorio.dev653868.app656727;

public final class PendingActionMode {
    static final int RUN_IMMEDIATELY = 0;
    static final int RUN_AFTER_SHOW = 1;
    static final int RUN_ON_DISMISS = 2;
    static final int RUN_ON_DISMISS_OR_CLOSE = 3;

    private PendingActionMode() {
    }
}
