// Stand-in for the task library of the sign-in service (not served by a registry). Failure listener.
package com.google.android.gms.b;

public interface b_2 {
    void a(Exception exception);
}
