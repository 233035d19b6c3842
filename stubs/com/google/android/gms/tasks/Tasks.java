// Stand-in for Google Play services' Tasks: makes tasks that are already complete, or one that
// completes when all the given tasks have (whenAll).
package com.google.android.gms.tasks;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<TResult>();
        source.setResult(result);
        return source.getTask();
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        TaskCompletionSource<TResult> source = new TaskCompletionSource<TResult>();
        source.setException(e);
        return source.getTask();
    }

    /** Completes when every task has; fails with the first failure met when any of them failed. */
    public static Task<Void> whenAll(Collection<? extends Task<?>> tasks) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<Void>();
        final AtomicInteger left = new AtomicInteger(tasks.size());
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        if (tasks.isEmpty()) {
            source.setResult(null);
        }
        for (final Task<?> task : tasks) {
            task.whenComplete(Task.IMMEDIATE, new Runnable() {
                @Override
                public void run() {
                    if (task.e() != null) {
                        failure.compareAndSet(null, task.e());
                    }
                    if (left.decrementAndGet() == 0) {
                        if (failure.get() != null) {
                            source.setException(failure.get());
                        } else {
                            source.setResult(null);
                        }
                    }
                }
            });
        }
        return source.getTask();
    }
}
