// Stand-in for Google Play services' OnCompleteListener: told when a Task completes, successfully
// or not. Callers implement it under either name, onComplete or a (minified name), so both are
// default methods that forward to each other: an implementation must override exactly one.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {

    default void onComplete(Task<TResult> task) {
        a(task);
    }

    default void a(Task<TResult> task) {
        onComplete(task);
    }
}
