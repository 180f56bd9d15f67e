/*
 * Forwards activity lifecycle callbacks to a set of static trackers and fallback networks, and
 * steps through numbered fallback slots when a banner needs a replacement network. All state is
 * static, so every instance shares the same components and the same fallbackIndex. onCreate,
 * onResume and onPause call the components in one fixed order and skip any that were never
 * created. getNextFallbackNetwork advances fallbackIndex, searches the remaining slots for a
 * network, and hands it a view found under bannerSpot; resetFallbackIndex restarts that search.
 */
package com.mivorio.dev653868.app656727;

import android.app.Activity;
import android.view.View;

public final class FallbackManager implements FallbackListener {
    /**
     * Component references start null, and the shown code creates only backupBannerNetwork, inside
     * getNextFallbackNetwork.
     */
    private static InterstitialNetwork interstitialNetwork;
    private static BackupBannerNetwork backupBannerNetwork;
    private static NullRewardNetwork nullRewardNetwork;
    private static StartupTracker startupTracker;
    private static NullInterstitialNetwork nullInterstitialNetwork;
    private static NullBannerNetwork nullBannerNetwork;
    private static SessionTracker sessionTracker;
    /**
     * Slot of the last fallback tried; it starts at 0 and resetFallbackIndex sets it back to 0.
     */
    private static int fallbackIndex;
    private static ActivityTracker activityTracker;
    private static ConsentChecker consentChecker;
    private static CrashReporter crashReporter;
    private static final boolean isTestMode = false;
    private static final boolean verbose = false;
    private static int bannerIndex = -1;
    private static int interstitialIndex = -1;
    private static int rewardIndex = -1;
    private static int nativeIndex = -1;
    private static int startIndex = 0;
    private static int retryCount = -1;
    private static int timeoutMs = -1;
    private static int maxRetries = -1;
    private static int refreshRate = -1;
    private static int sizeX = -1;
    private static int sizeY = -1;
    private static int pollIndex = -1;
    private static int cacheIndex = -1;
    private static int loadIndex = -1;
    private static int showIndex = -1;
    private static int clickIndex = -1;
    private static int closeIndex = -1;
    private static int impressionIndex = -1;
    private static int errorIndex = -1;
    private static int countIndex = -1;
    private static boolean paused = false;
    /**
     * Inclusive upper bound of the fallback search: Math.max(0, 9) gives 9 here, and Math.max(1,
     * 9) would also give 9.
     */
    private static final int maxFallbackIndex = Math.max(isTestMode ? 1 : 0, 9);
    static void prepare() {
    }
    static void release() {
    }
    /**
     * The null checks let this run before any component has been created.
     */
    static void onCreate(Activity activity) {
        if(activityTracker != null) activityTracker.onCreate(activity);
        if(consentChecker != null) consentChecker.onCreate(activity);
        if(crashReporter != null) crashReporter.onCreate(activity);
        if(interstitialNetwork != null) interstitialNetwork.onCreate(activity);
        if(backupBannerNetwork != null) backupBannerNetwork.onCreate(activity);
        if(nullRewardNetwork != null) nullRewardNetwork.onCreate(activity);
        if(startupTracker != null) startupTracker.onCreate(activity);
        if(nullInterstitialNetwork != null) nullInterstitialNetwork.onCreate(activity);
        if(nullBannerNetwork != null) nullBannerNetwork.onCreate(activity);
        if(sessionTracker != null) sessionTracker.onCreate(activity);
    }
    /**
     * Same order and null skipping as onCreate.
     */
    static void onResume(Activity activity) {
        if(activityTracker != null) activityTracker.onResume(activity);
        if(consentChecker != null) consentChecker.onResume(activity);
        if(crashReporter != null) crashReporter.onResume(activity);
        if(interstitialNetwork != null) interstitialNetwork.onResume(activity);
        if(backupBannerNetwork != null) backupBannerNetwork.onResume(activity);
        if(nullRewardNetwork != null) nullRewardNetwork.onResume(activity);
        if(startupTracker != null) startupTracker.onResume(activity);
        if(nullInterstitialNetwork != null) nullInterstitialNetwork.onResume(activity);
        if(nullBannerNetwork != null) nullBannerNetwork.onResume(activity);
        if(sessionTracker != null) sessionTracker.onResume(activity);
    }
    /**
     * Same order and null skipping as onCreate.
     */
    static void onPause(Activity activity) {
        if(activityTracker != null) activityTracker.onPause(activity);
        if(consentChecker != null) consentChecker.onPause(activity);
        if(crashReporter != null) crashReporter.onPause(activity);
        if(interstitialNetwork != null) interstitialNetwork.onPause(activity);
        if(backupBannerNetwork != null) backupBannerNetwork.onPause(activity);
        if(nullRewardNetwork != null) nullRewardNetwork.onPause(activity);
        if(startupTracker != null) startupTracker.onPause(activity);
        if(nullInterstitialNetwork != null) nullInterstitialNetwork.onPause(activity);
        if(nullBannerNetwork != null) nullBannerNetwork.onPause(activity);
        if(sessionTracker != null) sessionTracker.onPause(activity);
    }
    static void flush() {
    }
    /**
     * Fallback listeners
     */

    @Override
    public void resetFallbackIndex() {
        // The next getNextFallbackNetwork call increments first, so its search starts at slot 1.
        fallbackIndex = 0;
    }

    @Override
    public void getNextFallbackNetwork(Activity activity, View bannerSpot) {
        // Returning here leaves fallbackIndex unchanged, so a call without a banner spot does not
        // use up a slot.
        if(bannerSpot == null) {
            return;
        }
        int i;
        FallbackNetwork nextNetwork = null;
        // Incrementing before the search moves each call one past the last slot: from 0 the loop
        // checks slots 1 through 9.
        fallbackIndex++;
        // Only index 8 maps to a network, and only in test mode
        for(i = fallbackIndex; i <= FallbackManager.maxFallbackIndex; ++i) {
            switch (i) {
                case 8:
                    if (FallbackManager.isTestMode) {
                        // Storing the matched slot means the next call starts searching at 9.
                        fallbackIndex = i;
                        // Created once and reused by later calls.
                        if(backupBannerNetwork == null) {
                            backupBannerNetwork = new BackupBannerNetwork();
                        }
                        nextNetwork = backupBannerNetwork;
                    }
                    break;
                default:
                    break;
            }
            if(nextNetwork != null) {
                break;
            }
        }
        if(nextNetwork != null) {
            // The chosen network gets this manager as its listener and is marked active before it
            // is shown.
            nextNetwork.listener = this;
            nextNetwork.active = true;
        }
        if(nextNetwork != null) {
            // The network's priority selects the child view passed to ViewFinder.findView, and the
            // network is shown only if a view is found.
            final View nextView = ViewFinder.findView(bannerSpot, nextNetwork.getPriority());
            if(nextView != null) {
                nextNetwork.tryShow(activity, nextView);
            }
        }
    }
}
