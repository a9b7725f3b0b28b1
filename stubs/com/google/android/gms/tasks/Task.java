// Stand-in for the Play services Task: the outcome of an asynchronous call; its listeners run on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean complete;
    private T result;
    private Exception exception;
    private final List<Runnable> waiting = new ArrayList<>();

    Task() {
    }

    /** Completes the task with result, or as failed when exception is not null, and runs the waiting listeners. */
    synchronized void complete(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
        complete = true;
        for (Runnable listener : waiting) {
            post(listener);
        }
        waiting.clear();
    }

    private synchronized Task<T> whenComplete(Runnable listener) {
        if (complete) {
            post(listener);
        } else {
            waiting.add(listener);
        }
        return this;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    /** The result; throws when the task failed or is not complete. */
    public synchronized T getResult() {
        if (!complete) {
            throw new IllegalStateException("Task non ancora completato");
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        return whenComplete(() -> {
            if (exception == null) {
                listener.onSuccess(result);
            }
        });
    }

    public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
        return addOnSuccessListener(listener);
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        return whenComplete(() -> {
            if (exception != null) {
                listener.onFailure(exception);
            }
        });
    }

    public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
        return addOnFailureListener(listener);
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        return whenComplete(() -> listener.onComplete(this));
    }

    public Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener) {
        return addOnCompleteListener(listener);
    }

    /** A task with what the continuation makes of this one once it completes; it fails if the continuation throws. */
    public <R> Task<R> continueWith(Continuation<T, R> continuation) {
        Task<R> next = new Task<>();
        whenComplete(() -> {
            try {
                next.complete(continuation.then(this), null);
            } catch (Exception e) {
                next.complete(null, e);
            }
        });
        return next;
    }
}
