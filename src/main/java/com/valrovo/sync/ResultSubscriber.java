/*
 * Tracks one sync run. Construction posts the status text when a status view exists and calls
 * onSyncStarted. onNext and onError call onSyncFinished, and onCompleted does nothing.
 */
package com.valrovo.sync;

import com.valrovo.net.NetworkErrorReporter;

import rx.Subscriber;

public final class ResultSubscriber extends Subscriber<Boolean> {

    final ConflictChecker holder;
    public ResultSubscriber(ConflictChecker holder, String text) {
        this.holder = holder;
        if(holder.statusView != null){
            holder.handler.post(new SetTextRunnable(holder, text));
        }
        SlidingPanel.onSyncStarted(holder.panel);
    }

    @Override
    public final void onCompleted() {
    }

    @Override
    public final void onNext(Boolean synced) {
        SlidingPanel.onSyncFinished(holder.panel);
    }

    @Override
    public final void onError(Throwable e) {
        // The error is reported and logged before the panel is finished.
        new NetworkErrorReporter(e).report();
        e.printStackTrace();
        SlidingPanel.onSyncFinished(holder.panel);
    }
}
