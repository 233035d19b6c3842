// Stand-in for Google Play services' Task: the outcome of an operation that completes once, with a
// result or an exception. Tasks are made by TaskCompletionSource (or Tasks). Listeners added
// before completion run when it completes; added afterwards, they run at once. Listeners and
// continuations without an Executor run on the main thread: inline when already on it, otherwise
// posted to it. The callers use minified names: a() = isComplete, b() = isSuccessful,
// d() = getResult, e() = getException, a(listener...) = addOn*Listener, b(Continuation) =
// continueWithTask.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class Task<TResult> {

    /** Runs inline on the main thread, otherwise posts to it. */
    static final Executor MAIN_THREAD = new Executor() {
        @Override
        public void execute(Runnable command) {
            Looper main = Looper.getMainLooper();
            if (Looper.myLooper() == main) {
                command.run();
            } else {
                new Handler(main).post(command);
            }
        }
    };

    static final Executor IMMEDIATE = new Executor() {
        @Override
        public void execute(Runnable command) {
            command.run();
        }
    };

    private final Object lock = new Object();
    private boolean complete;
    private TResult result;
    private Exception exception;
    /** Pairs of executor and action waiting for completion; null once complete. */
    private List<Object[]> waiting = new ArrayList<Object[]>();

    Task() {
    }

    /** Completes the task; false when it was complete already. */
    boolean complete(TResult value, Exception failure) {
        List<Object[]> toRun;
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            result = value;
            exception = failure;
            toRun = waiting;
            waiting = null;
        }
        for (Object[] w : toRun) {
            ((Executor) w[0]).execute((Runnable) w[1]);
        }
        return true;
    }

    void whenComplete(Executor executor, Runnable action) {
        synchronized (lock) {
            if (!complete) {
                waiting.add(new Object[]{executor, action});
                return;
            }
        }
        executor.execute(action);
    }

    /** isComplete */
    public boolean a() {
        synchronized (lock) {
            return complete;
        }
    }

    /** isSuccessful */
    public boolean b() {
        synchronized (lock) {
            return complete && exception == null;
        }
    }

    /** Throws when the task is not complete yet, or wraps its exception when it failed. */
    public TResult getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            if (exception != null) {
                throw new RuntimeException(exception);
            }
            return result;
        }
    }

    /** getResult */
    public TResult d() {
        return getResult();
    }

    /** getException: null while incomplete or when successful. */
    public Exception e() {
        synchronized (lock) {
            return exception;
        }
    }

    /** addOnCompleteListener */
    public Task<TResult> a(final OnCompleteListener<TResult> listener) {
        whenComplete(MAIN_THREAD, new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /** addOnCompleteListener scoped to an activity: skipped once the activity is destroyed. */
    public Task<TResult> a(final Activity activity, final OnCompleteListener<TResult> listener) {
        whenComplete(MAIN_THREAD, new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed()) {
                    return;
                }
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    /** addOnSuccessListener */
    public Task<TResult> a(final OnSuccessListener<? super TResult> listener) {
        whenComplete(MAIN_THREAD, new Runnable() {
            @Override
            public void run() {
                if (b()) {
                    listener.onSuccess(result);
                }
            }
        });
        return this;
    }

    /** addOnFailureListener, run by the given executor. */
    public Task<TResult> a(Executor executor, final OnFailureListener listener) {
        whenComplete(executor, new Runnable() {
            @Override
            public void run() {
                Exception failure = e();
                if (failure != null) {
                    listener.a(failure);
                }
            }
        });
        return this;
    }

    /**
     * continueWithTask: once this task completes (either way), runs the continuation on the main
     * thread; the returned task completes like the task the continuation returns, or fails with
     * what the continuation threw.
     */
    public <TContinuationResult> Task<TContinuationResult> b(
            final Continuation<TResult, Task<TContinuationResult>> continuation) {
        final TaskCompletionSource<TContinuationResult> next = new TaskCompletionSource<TContinuationResult>();
        whenComplete(MAIN_THREAD, new Runnable() {
            @Override
            public void run() {
                final Task<TContinuationResult> inner;
                try {
                    inner = continuation.a(Task.this);
                } catch (Exception ex) {
                    next.setException(ex);
                    return;
                }
                if (inner == null) {
                    next.setException(new NullPointerException("Continuation returned null"));
                    return;
                }
                inner.whenComplete(IMMEDIATE, new Runnable() {
                    @Override
                    public void run() {
                        Exception failure = inner.e();
                        if (failure != null) {
                            next.setException(failure);
                        } else {
                            next.setResult(inner.result);
                        }
                    }
                });
            }
        });
        return next.getTask();
    }
}
