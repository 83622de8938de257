/*
 * Moves the host content from 0 to -slideWidth as the fraction rises, so width 400 at 0.5 gives
 * -200. The state is OPENING until the fraction reaches 1.
 */
package com.valrovo.sync;

import com.nineoldandroids.animation.ValueAnimator;

final class SlideOpenListener implements ValueAnimator.AnimatorUpdateListener {
    final SlidingPanel panel;

    SlideOpenListener(SlidingPanel panel) {
        this.panel = panel;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        panel.state = animation.getAnimatedFraction() == 1f ? SlidingState.OPEN : SlidingState.OPENING;
        panel.host.contentView.setTranslationX(-panel.slideWidth * animation.getAnimatedFraction());
    }
}
