// Stand-in for Play services' Task: an already-finished success; listeners run on the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class Task<TResult> {
    private Task() {}

    public static <T> Task<T> succeeded() { return new Task<>(); }

    public boolean isSuccessful() { return true; }

    public Exception getException() { return null; }

    /** Calls back later on the main looper, unless the activity is destroyed by then. */
    public Task<TResult> addOnCompleteListener(final Activity activity, final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                // Play services drops the listener at the activity's onStop, not only once it is
                // destroyed.
                if (!activity.isDestroyed()) listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
