// Stand-in for the task library of the sign-in service (not served by a registry). Runs a failure listener on its executor when the task failed.
package com.google.android.gms.tasks;

import java.util.concurrent.Executor;

final class OnFailureRunner<TResult> implements ListenerQueue.Listener<TResult> {
    private final Executor executor;
    private final OnFailureListener listener;

    OnFailureRunner(Executor executor, OnFailureListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void onComplete(final Task<TResult> task) {
        if (!task.isSuccessful()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(task.getException());
                }
            });
        }
    }
}
