// Stand-in for the task library of the sign-in service (not served by a registry). Thrown when the result of a failed task is read.
package com.google.android.gms.tasks;

public class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
