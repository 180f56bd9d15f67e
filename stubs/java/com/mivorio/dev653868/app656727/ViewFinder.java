// Stands in for the ad network SDK: finds the view a network shows its ad in.
package com.mivorio.dev653868.app656727;

import android.view.View;

public final class ViewFinder {
    private ViewFinder() {
    }

    /**
     * The view under root (root included) tagged with key, or null.
     */
    static View findView(View root, int key) {
        return root.findViewWithTag(key);
    }
}
