// Stand-in for the task library of the sign-in service (not served by a registry). Completion listener.
package com.google.android.gms.b;

public interface a_2<TResult> {
    void a(e<TResult> task);
}
