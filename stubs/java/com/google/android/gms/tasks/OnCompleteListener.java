// Stand-in for the task library of the sign-in service (not served by a registry). Completion listener.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
