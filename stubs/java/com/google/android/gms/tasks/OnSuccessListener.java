// Stand-in for the task library of the sign-in service (not served by a registry). Success listener.
package com.google.android.gms.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
