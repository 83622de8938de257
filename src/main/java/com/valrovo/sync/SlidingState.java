/*
 * The four phases of a SlidingPanel: at rest open or closed, or moving between them.
 */
package com.valrovo.sync;

public enum SlidingState {
    OPEN, OPENING, CLOSED, CLOSING
}
