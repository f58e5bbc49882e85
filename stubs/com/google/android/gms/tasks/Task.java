/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks), which no registry here
 * serves in a form that runs; written from this app's calls. The stand-ins of this folder finish
 * each task when they make it, so a listener runs at once, on the thread that adds it.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        return new Task<>(null, exception);
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (exception == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) listener.onFailure(exception);
        return this;
    }

    /** No task of these stand-ins is ever cancelled, so the listener is never called. */
    public Task<T> addOnCanceledListener(OnCanceledListener listener) {
        return this;
    }
}
