// Stand-in for the task library of the sign-in service (not served by a registry). Thrown when the result of a failed task is read.
package com.google.android.gms.b;

public class d extends RuntimeException {
    public d(Throwable cause) {
        super(cause);
    }
}
