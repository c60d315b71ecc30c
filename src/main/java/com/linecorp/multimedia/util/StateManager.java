/*
 * Tracks one integer state and decides which requested states may be entered. A state can list the
 * states it may follow, the states whose pending requests it removes, or a flag that removes all
 * pending requests. A state with no entry has no restriction. A request that cannot be entered yet
 * waits in a FIFO queue. Each changeState notifies the listener, prunes the queue for the new
 * state, then enters the first queued state that is now allowed, which repeats the same steps.
 */
package com.linecorp.multimedia.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class StateManager {

    public interface OnChangeStateListener {

        public void onStateChanged(int prevState,
                                   int currentState);
    }

    int currentState;
    Queue<Integer> pendingStates = new LinkedList<Integer>();
    HashMap<Integer, State> states = new HashMap<Integer, State>();
    OnChangeStateListener changeListener;

    public StateManager(int initialState) {
        currentState = initialState;
    }

    public final void setPrecedingStates(int state, int[] preceding) {
        // Entries are created on demand, so setPrecedingStates and setCancelAll for the same state
        // share one State.
        State stateData = states.get(state);
        if (stateData == null) {
            stateData = new State();
            states.put(state, stateData);
        }

        // The array is kept as passed and replaces any earlier list.
        stateData.preceding = preceding;
    }

    public final void setCancelAll(int state) {
        State stateData = states.get(state);
        if (stateData == null) {
            stateData = new State();
            states.put(state, stateData);
        }

        stateData.cancelAll = true;
    }

    /**
     * Suppose 5 may follow only 4 and a request for 5 arrived in state 2. It waits in the queue,
     * and changeState(4) then enters 5 through consumePendingStates.
     */
    final void changeState(int newState) {
        int oldState = currentState;

        currentState = newState;

        if (changeListener != null) {
            changeListener.onStateChanged(oldState, currentState);
        }

        removeCancelledStates();

        consumePendingStates();
    }

    final boolean canEnter(int state) {
        int[] preceding = getPrecedingStates(state);

        // no restriction
        if (preceding == null) {
            return true;
        }

        // With preceding {2, 3}, the state can be entered from 2 or 3 but not from 0.
        for (int i : preceding) {
            if (currentState == i) {
                return true;
            }
        }

        return false;
    }

    private void removeCancelledStates() {
        // The queue is emptied before consumePendingStates runs, so no earlier request survives
        // entering such a state.
        if (isCancelAll(currentState)) {
            new StringBuilder().append(hashCode()).append("[cancel state all] curr state : ").append(currentState);
            pendingStates.clear();
            return;
        }

        int[] cancels = getCancelStates(currentState);
        if (cancels == null) {
            return;
        }

        // Removes every queued entry equal to any cancel value, including duplicates.
        Iterator<Integer> iterator = pendingStates.iterator();
        while (iterator.hasNext()) {
            int integer = iterator.next();

            for (int j : cancels) {
                if (integer == j) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    private void consumePendingStates() {
        Iterator<Integer> iterator = pendingStates.iterator();
        while (iterator.hasNext()) {
            int pendingState = iterator.next();

            // The first allowed entry in queue order wins; later entries keep waiting even if they
            // are also allowed.
            if (canEnter(pendingState)) {
                // The entry is removed before changeState because the nested call changes the
                // queue. Returning right after it avoids using the stale iterator, since the
                // nested call has already consumed any further states.
                iterator.remove();

                new StringBuilder().append(hashCode()).append("[[consume state]] ").append(pendingState)
                        .append(" pending state list : ").append(pendingStates);

                changeState(pendingState);

                new StringBuilder().append(hashCode()).append("[[consume after state]] ").append(pendingState)
                        .append(" pending state list : ").append(pendingStates);
                return;
            }
        }

    }

    private int[] getPrecedingStates(int state) {
        State stateData = states.get(state);
        if (stateData != null) {
            return stateData.preceding;
        }

        return null;
    }

    private int[] getCancelStates(int state) {
        State stateData = states.get(state);
        if (stateData != null) {
            return stateData.cancels;
        }

        return null;
    }

    private boolean isCancelAll(int state) {
        State stateData = states.get(state);
        if (stateData != null) {
            return stateData.cancelAll;
        }

        return false;
    }

    static class State {
        int[] cancels;
        int[] preceding;
        boolean cancelAll;
    }
}
