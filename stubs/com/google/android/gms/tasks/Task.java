// Stand-in for Play services (play-services-location and -base are not served here): only the members that the app calls.
// A task that is already done: listeners hear its result or its failure at once.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception failure;

    private Task(T result, Exception failure) { this.result = result; this.failure = failure; }

    public static <T> Task<T> done(T result) { return new Task<>(result, null); }
    public static <T> Task<T> failed(Exception failure) { return new Task<>(null, failure); }

    public Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (failure == null) listener.onSuccess(result);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) listener.onFailure(failure);
        return this;
    }
}
