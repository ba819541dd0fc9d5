/* Stand-in for the Google Play Games client API (com.google.android.gms.games.AnnotatedData; not served on Maven):
 * the result of a load, with the data and whether it came from a stale cache (never, for the in-memory store). */
package com.google.android.gms.games;

public class AnnotatedData<T> {

    private final T data;
    private final boolean stale;

    AnnotatedData(T data, boolean stale) {
        this.data = data;
        this.stale = stale;
    }

    public T get() {
        return data;
    }

    public boolean isStale() {
        return stale;
    }
}
