package com.google.android.gms.b;

import java.util.concurrent.Executor;

/**
 * Result holder with listener registration; the completion-listener overload throws unless a
 * subclass overrides it.
 */
public abstract class e<TResult> {
    public e<TResult> a(Executor executor, a_2<TResult> listener) {
        throw new UnsupportedOperationException("addOnCompleteListener is not implemented");
    }

    public abstract e<TResult> a(Executor executor, b_2 listener);

    public abstract e<TResult> a(Executor executor, c<? super TResult> listener);

    /**
     * True once finished, whether with a value or with an exception.
     */
    public abstract boolean a();

    public abstract boolean b();

    public abstract TResult c();

    public abstract Exception d();
}
