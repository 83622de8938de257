/*
 * Moves the host content from -slideWidth back to 0 as the fraction rises, so width 400 at 0.75
 * gives -100. The state stays CLOSING until the fraction reaches 1.
 */
package com.valrovo.sync;

import com.nineoldandroids.animation.ValueAnimator;

final class SlideCloseListener implements ValueAnimator.AnimatorUpdateListener {
    final SlidingPanel panel;

    SlideCloseListener(SlidingPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        panel.state = animation.getAnimatedFraction() == 1f ? SlidingState.CLOSED : SlidingState.CLOSING;
        panel.host.contentView.setTranslationX(-panel.slideWidth * (1 - animation.getAnimatedFraction()));
    }
}
