/*
 * Task that completes exactly once, through setResult, setException or their try forms, and then
 * runs the queued listeners. The fields complete, result and exception are read and written only
 * under lock. The listener queue is flushed outside the lock after every completion, and after
 * every listener added to an already completed task. A listener added before completion is
 * therefore run by the completing call, and one added afterwards by its own add call.
 */
package com.google.android.gms.tasks;

import com.google.android.gms.common.internal.Preconditions;

import java.util.concurrent.Executor;

final class TaskImpl<TResult> extends Task<TResult> {
    private boolean complete;
    private TResult result;
    private Exception exception;
    private final Object lock = new Object();
    private final ListenerQueue<TResult> listenerQueue = new ListenerQueue<>();

    private final void checkCompleteLocked() {
        Preconditions.checkState(this.complete, "Task is not yet complete");
    }

    private final void checkNotCompleteLocked() {
        Preconditions.checkState(!this.complete, "Task is already complete");
    }

    /**
     * Checks complete under the lock but flushes after releasing it. If the task completes between
     * the add and this check, the flush in setResult or setException reaches the new listener
     * instead.
     */
    private final void flushIfComplete() {
        synchronized (this.lock) {
            if (!this.complete) {
                return;
            }
        }
        this.listenerQueue.flush(this);
    }

    @Override
    public final Task<TResult> addOnCompleteListener(Executor executor, OnCompleteListener<TResult> listener) {
        this.listenerQueue.add(new OnCompleteRunner<>(executor, listener));
        flushIfComplete();
        return this;
    }

    @Override
    public final Task<TResult> addOnFailureListener(Executor executor, OnFailureListener listener) {
        this.listenerQueue.add(new OnFailureRunner<>(executor, listener));
        flushIfComplete();
        return this;
    }

    @Override
    public final Task<TResult> addOnSuccessListener(Executor executor, OnSuccessListener<? super TResult> listener) {
        this.listenerQueue.add(new OnSuccessRunner<>(executor, listener));
        flushIfComplete();
        return this;
    }

    public final void setException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.lock) {
            // Throws IllegalStateException on a second completion, so result and exception are
            // never both set.
            checkNotCompleteLocked();
            this.complete = true;
            this.exception = exception;
        }
        this.listenerQueue.flush(this);
    }

    public final void setResult(TResult result) {
        synchronized (this.lock) {
            checkNotCompleteLocked();
            this.complete = true;
            this.result = result;
        }
        this.listenerQueue.flush(this);
    }

    @Override
    public final boolean isComplete() {
        synchronized (this.lock) {
            return this.complete;
        }
    }

    @Override
    public final boolean isSuccessful() {
        synchronized (this.lock) {
            // Success means complete with no exception; a null result still counts as success.
            return this.complete && this.exception == null;
        }
    }

    public final boolean trySetException(Exception exception) {
        Preconditions.checkNotNull(exception, "Exception must not be null");
        synchronized (this.lock) {
            // The try forms return false instead of throwing when the task is already complete, so
            // several competing completers can each call them without error.
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.exception = exception;
        }
        this.listenerQueue.flush(this);
        return true;
    }

    public final boolean trySetResult(TResult result) {
        synchronized (this.lock) {
            if (this.complete) {
                return false;
            }
            this.complete = true;
            this.result = result;
        }
        this.listenerQueue.flush(this);
        return true;
    }

    @Override
    public final TResult getResult() {
        synchronized (this.lock) {
            // Throws before completion. After a failure it throws RuntimeExecutionException
            // wrapping the stored exception instead of returning.
            checkCompleteLocked();
            if (this.exception != null) {
                throw new RuntimeExecutionException(this.exception);
            }
            return this.result;
        }
    }

    @Override
    public final Exception getException() {
        synchronized (this.lock) {
            // Null while the task is pending and after success.
            return this.exception;
        }
    }
}
