/* Stand-in for the Google Play Games client API (com.google.android.gms.games.AnnotatedData; not served on Maven):
 * the result of a load, holding the loaded data. */
package com.google.android.gms.games;

/**
 * Has no isStale(), unlike the real class.
 */
public class AnnotatedData<T> {

    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
