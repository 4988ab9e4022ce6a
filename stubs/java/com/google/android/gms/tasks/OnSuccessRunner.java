// Stand-in for the task library of the sign-in service (not served by a registry). Runs a success listener on its executor when the task succeeded.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

final class OnSuccessRunner<TResult> implements ListenerQueue.Listener<TResult> {
    private final Executor executor;
    private final OnSuccessListener<? super TResult> listener;

    OnSuccessRunner(Executor executor, OnSuccessListener<? super TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onComplete(final Task<TResult> task) {
        if (task.isSuccessful()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(task.getResult());
                }
            });
        }
    }
}
