/*
 * Posted to the checker's handler; when run, it sets the status view to the stored text.
 */
package com.valrovo.sync;

final class SetTextRunnable implements Runnable {

    final ConflictChecker holder;
    final String text;

    SetTextRunnable(ConflictChecker holder, String text) {
        this.holder = holder;
        this.text = text;
    }

    @Override
    public final void run() {
        holder.statusView.setText(text);
    }
}
