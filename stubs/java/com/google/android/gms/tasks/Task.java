// Stand-in for the phone's services library (com.google.android.gms.tasks): a task that is already
// complete and successful when it is handed out.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {

    public Task() {
    }

    public boolean isSuccessful() {
        return true;
    }

    /**
     * As with the real services, the listener is called on the main thread.
     */
    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
