/* Stand-in for Google Play services' OnCanceledListener (com.google.android.gms.tasks); see Task. */
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
