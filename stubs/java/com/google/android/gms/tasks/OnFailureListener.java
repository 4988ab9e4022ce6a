// Stand-in for the task library of the sign-in service (not served by a registry). Failure listener.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception exception);
}
