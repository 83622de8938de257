package com.valrovo.sync;

final class SetTextRunnable implements Runnable {

    final ResultSubscriber subscriber;
    final ConflictChecker holder;
    final String text;

    SetTextRunnable(ResultSubscriber subscriber, ConflictChecker holder, String text) {
        this.subscriber = subscriber;
        this.holder = holder;
        this.text = text;
    }

    @Override
    public final void run() {
        // Reads the view through the subscriber's holder rather than its own field, though both
        // are the same instance.
        subscriber.holder.statusView.setText(text);
    }
}
