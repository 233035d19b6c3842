// Stand-in for Google Play services' Continuation: the step run when a Task completes, used by
// Task.b (continueWithTask). a = then (minified name used by the callers); it may throw, which
// fails the task that Task.b returned.
package com.google.android.gms.tasks;

public interface Continuation<TResult, TContinuationResult> {

    TContinuationResult a(Task<TResult> task) throws Exception;
}
