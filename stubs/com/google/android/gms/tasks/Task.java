/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks): here a task is already
 * complete with its result when it is handed out, so a success listener runs at once.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }
}
