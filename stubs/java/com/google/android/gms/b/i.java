// Stand-in for the task library of the sign-in service (not served by a registry). Runs a completion listener on its executor.
package com.google.android.gms.b;

import java.util.concurrent.Executor;

final class i<TResult> implements p.Listener<TResult> {
    private final Executor executor;
    private final a_2<TResult> listener;

    i(Executor executor, a_2<TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void a(final e<TResult> task) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                listener.a(task);
            }
        });
    }
}
