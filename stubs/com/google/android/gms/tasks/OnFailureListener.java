// Stand-in for Google Play services' OnFailureListener: given the exception of a Task that failed.
// a = onFailure (minified name used by the callers).
package com.google.android.gms.tasks;

public interface OnFailureListener {

    void a(Exception e);
}
