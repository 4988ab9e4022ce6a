// Stand-in for the task library of the sign-in service (not served by a registry). Runs a completion listener on its executor.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

final class OnCompleteRunner<TResult> implements ListenerQueue.Listener<TResult> {
    private final Executor executor;
    private final OnCompleteListener<TResult> listener;

    OnCompleteRunner(Executor executor, OnCompleteListener<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onComplete(final Task<TResult> task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(task);
            }
        });
    }
}
