// Stand-in for the task library of the sign-in service (not served by a registry).
// The listeners waiting on one task; a(task) hands the finished task to each once.
package com.google.android.gms.b;

import java.util.ArrayDeque;
import java.util.Queue;

final class p<TResult> {

    interface Listener<TResult> {
        void a(e<TResult> task);
    }

    private final Queue<Listener<TResult>> queue = new ArrayDeque<>();

    void a(Listener<TResult> listener) {
        synchronized (queue) {
            queue.add(listener);
        }
    }

    void a(e<TResult> task) {
        while (true) {
            Listener<TResult> listener;
            synchronized (queue) {
                listener = queue.poll();
            }
            if (listener == null) {
                return;
            }
            listener.a(task);
        }
    }
}
