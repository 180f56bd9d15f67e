/*
 * Shows an interstitial ad together with a follow-up action, and getState() decides when that
 * action runs: before the ad, right after showing, on dismiss, or on dismiss or close. Each path
 * ends by calling AdsHelper.onInterstitialFinished. A static receiver, shared by all helpers,
 * listens for audio service state broadcasts. When a Paused state arrives while
 * awaitingCurrentItem is set, it stores that item in currentItem. Each registerReceiver call
 * should later be matched by unregisterReceiver.
 */
package com.mivorio.dev653868.app656727;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Base for interstitial helpers; holds the shared static audio state receiver. */
public abstract class InterstitialHelperBase {
    /**
     * Only the Paused state does anything. The item is captured once per time awaitingCurrentItem
     * is set, because the flag is cleared, so later pauses leave currentItem unchanged.
     */
    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.mivorio.dev653868.app656727.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev653868.app656727.extra.STATE");
                    switch (AudioService.PlayerState.valueOf(state)) {
                        case Paused:
                            if (awaitingCurrentItem) {
                                currentItem = intent.getParcelableExtra("com.mivorio.dev653868.app656727.extra.CURRENT_ITEM");
                                awaitingCurrentItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * These static fields are shared by every helper instance and the receiver; only enabled
     * belongs to each instance.
     */
    static AudioItem currentItem;
    static boolean awaitingCurrentItem;
    static boolean shown;
    boolean enabled = true;
    static Context appContext;

    private static AudioServiceReceiver receiver;

    /**
     * Registers at most one receiver; repeated calls do nothing while a receiver is held.
     */
    static void registerReceiver(Context context) {
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev653868.app656727.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * An IllegalArgumentException, thrown when the receiver is not registered with this context,
     * is logged and ignored. The reference is still cleared so a later registerReceiver creates a
     * new one.
     */
    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }
            receiver = null;
        }
    }

    private Runnable pendingAction;

    /**
     * Clearing the action after it runs means it runs at most once, even if several of the paths
     * below reach it.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected abstract int getState();

    /**
     * Example: in RUN_AFTER_SHOW mode with canShow true, the action runs right after the ad starts
     * and true is returned. In RUN_IMMEDIATELY mode with canShow false, the second
     * runPendingAction does nothing, but onInterstitialFinished is called twice.
     */
    public final boolean show(final Activity activity, final Runnable nextAction) {
        pendingAction = nextAction;

        // Run the pending action right away in this mode
        if (getState() == PendingActionMode.RUN_IMMEDIATELY) {
            runPendingAction();
            AdsHelper.onInterstitialFinished();
        }

        // Show the ad if possible
        final boolean result = canShow(activity);

        // Run the pending action if the ad was not shown or this mode runs it right after showing, cleanup
        if (!result || getState() == PendingActionMode.RUN_AFTER_SHOW) {
            runPendingAction();
            AdsHelper.onInterstitialFinished();
        }

        return result;
    }

    protected abstract boolean isReady(final Activity activity);

    protected abstract boolean isLoaded();

    protected abstract boolean canShow(final Activity activity);

    protected void onShown(final Activity activity) {

    }

    /**
     * Dismissal runs the action in two modes, close in only one; both always notify AdsHelper,
     * even when no action runs.
     */
    protected final void onAdDismissed() {
        if (getState() == PendingActionMode.RUN_ON_DISMISS || getState() == PendingActionMode.RUN_ON_DISMISS_OR_CLOSE) {
            runPendingAction();
        }
        AdsHelper.onInterstitialFinished();
    }

    protected final void onAdClosed() {
        if (getState() == PendingActionMode.RUN_ON_DISMISS_OR_CLOSE) {
            runPendingAction();
        }
        AdsHelper.onInterstitialFinished();
    }
}
