// Stand-in for the task library of the sign-in service (not served by a registry). Runs a success listener on its executor when the task succeeded.
package com.google.android.gms.b;

import java.util.concurrent.Executor;

final class m<TResult> implements p.Listener<TResult> {
    private final Executor executor;
    private final c<? super TResult> listener;

    m(Executor executor, c<? super TResult> listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public void a(final e<TResult> task) {
        if (task.b()) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.a(task.c());
                }
            });
        }
    }
}
