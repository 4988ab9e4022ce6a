// Stand-in for the task library of the sign-in service (not served by a registry).
// The listeners waiting on one task; flush(task) hands the finished task to each once.
package com.google.android.gms.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

final class ListenerQueue<TResult> {

    interface Listener<TResult> {
        void onComplete(Task<TResult> task);
    }

    private final Queue<Listener<TResult>> queue = new ArrayDeque<>();

    void add(Listener<TResult> listener) {
        synchronized (queue) {
            queue.add(listener);
        }
    }

    void flush(Task<TResult> task) {
        while (true) {
            Listener<TResult> listener;
            synchronized (queue) {
                listener = queue.poll();
            }
            if (listener == null) {
                return;
            }
            listener.onComplete(task);
        }
    }
}
