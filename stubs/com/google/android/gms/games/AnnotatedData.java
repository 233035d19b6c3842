// Stand-in for Google Play services' AnnotatedData: wraps the data a Play Games load returned.
// a = get (minified name used by one caller, the other uses get).
package com.google.android.gms.games;

public final class AnnotatedData<T> {

    private final T data;

    public AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }

    public T a() {
        return data;
    }
}
