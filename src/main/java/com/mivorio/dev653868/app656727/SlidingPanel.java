/*
 * A LinearLayout that reads an animation duration from its XML attributes, loads a fade animation,
 * and holds a listener that hides the panel once an animation ends. The nested SavedState carries
 * a visibility int through a Parcel. It writes that int after the superclass state and reads it
 * back in the same order.
 */
package com.mivorio.dev653868.app656727;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int animationDuration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The duration is in milliseconds; when it is absent the 300 ms default is kept.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        animationDuration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        // recycle returns the TypedArray to a shared pool, so every value must be read before this
        // call.
        a.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationEnd(Animation animation) {
            // Hiding waits until the animation finishes, so the fade stays visible while it runs;
            // GONE also removes the panel from layout.
            setVisibility(GONE);
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationStart(Animation animation) {
        }
    };

    static class SavedState extends View.BaseSavedState {

        int visibility;

        private SavedState(Parcel in) {
            super(in);
            // Must mirror writeToParcel: superclass state first, then visibility, or the int would
            // be read from the wrong position.
            visibility = in.readInt();
        }


        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Android looks up this static CREATOR field to rebuild SavedState from a Parcel; newArray
         * only allocates an array of the requested size.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
