/*
 * Holds the sliding state and a slide distance read from the slide_width dimension, and starts a
 * 0-to-1 ValueAnimator for each sync start and finish. Its update listener, given this panel,
 * receives every frame.
 */
package com.valrovo.sync;

import com.Ghaemiyeh.SharheMenhajolKaramaFiMaarefatelimamatJ24777.R;
import com.nineoldandroids.animation.ValueAnimator;
import com.valrovo.reader.MainActivity;

/** Slides the host's content aside while a sync runs, uncovering the status text. */
public final class SlidingPanel {

    SlidingState state = SlidingState.CLOSED;
    final MainActivity host;
    /**
     * getDimension returns pixels, converted from the resource's unit once here.
     */
    final float slideWidth;

    public SlidingPanel(MainActivity host) {
        this.host = host;
        slideWidth = host.getResources().getDimension(R.dimen.slide_width);
    }

    static void onSyncStarted(SlidingPanel panel) {
        slide(new SlideOpenListener(panel));
    }

    static void onSyncFinished(SlidingPanel panel) {
        slide(new SlideCloseListener(panel));
    }

    private static void slide(ValueAnimator.AnimatorUpdateListener listener) {
        // Default duration and interpolator; the listener gets each frame's value between 0 and 1.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(listener);
        animator.start();
    }
}
