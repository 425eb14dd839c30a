package com.google.android.gms.tasks;

/**
 * Stand-in of the Google Play services tasks API (see com.google.android.gms.location.SettingsClient):
 * told when a task completes.
 */
public interface OnCompleteListener<TResult> {

    void onComplete(Task<TResult> task);
}
