// Stand-in for the task library of the sign-in service (not served by a registry). Runs a failure listener on its executor when the task failed.
package com.google.android.gms.b;

import java.util.concurrent.Executor;

final class k<TResult> implements p.Listener<TResult> {
    private final Executor executor;
    private final b_2 listener;

    k(Executor executor, b_2 listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void a(final e<TResult> task) {
        if (!task.b()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.a(task.d());
                }
            });
        }
    }
}
