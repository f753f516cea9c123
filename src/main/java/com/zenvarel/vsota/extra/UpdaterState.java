/*
 * Holds one int state and moves it only along the NEXT table, with IDLE always reachable. get and
 * set are synchronized, so engine callbacks and callers see one value.
 */
package com.zenvarel.vsota.extra;

/**
 * The A/B updater's state, moved only along allowed transitions.
 */
public class UpdaterState {
    public static final int IDLE = 0;
    public static final int ERROR = 1;
    public static final int RUNNING = 2;
    public static final int PAUSED = 3;
    public static final int SLOT_SWITCH_REQUIRED = 4;
    public static final int REBOOT_REQUIRED = 5;
    private static final String[] STATE_TEXT = {
            "IDLE", "ERROR", "RUNNING", "PAUSED", "SLOT_SWITCH_REQUIRED", "REBOOT_REQUIRED"};
    // Where each state may move besides IDLE, which every state may go back to.
    private static final int[][] NEXT = {
            {ERROR, RUNNING},
            {},
            {ERROR, PAUSED, SLOT_SWITCH_REQUIRED, REBOOT_REQUIRED},
            {ERROR, RUNNING},
            {ERROR, REBOOT_REQUIRED},
            {}};

    private int mState;

    /**
     * The starting state is not checked, and it must be 0 to 5 for set to index NEXT.
     */
    public UpdaterState(int state) {
        mState = state;
    }

    public synchronized int get() {
        return mState;
    }

    /** Returns false when the state is already next. */
    public synchronized boolean set(int next) throws InvalidTransitionException {
        if (next == mState) return false;
        boolean allowed = next == IDLE;
        // NEXT is indexed by the state's value, so the constants must stay 0 to 5 in table order.
        // For example, a move from PAUSED (3) to SLOT_SWITCH_REQUIRED finds no match and throws.
        for (int state : NEXT[mState]) allowed |= state == next;
        if (!allowed) {
            throw new InvalidTransitionException(
                    "Can't move from " + getStateText(mState) + " to " + getStateText(next));
        }
        mState = next;
        return true;
    }

    public static String getStateText(int state) {
        // Out-of-range values give "UNKNOWN_" followed by the number instead of throwing.
        return state >= 0 && state < STATE_TEXT.length ? STATE_TEXT[state] : "UNKNOWN_" + state;
    }

    public static class InvalidTransitionException extends Exception {
        public InvalidTransitionException(String msg) {
            super(msg);
        }
    }
}
