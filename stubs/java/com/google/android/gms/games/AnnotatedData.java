/*
 * Stand-in for Google Play Games services (com.google.android.gms:play-services-games-v2), which
 * is not served: only the members this app calls. A local player, not signed in until signIn();
 * achievements are kept in memory. Tasks come from the served play-services-tasks.
 */
package com.google.android.gms.games;

public class AnnotatedData<T> {
    private final T mData;
    private final boolean mStale;

    AnnotatedData(T data, boolean stale) {
        mData = data;
        mStale = stale;
    }

    public T get() {
        return mData;
    }

    public boolean isStale() {
        return mStale;
    }
}
