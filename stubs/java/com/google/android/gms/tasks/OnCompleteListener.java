// Stand-in for Play services' OnCompleteListener: the app's hook for a finished Task.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
