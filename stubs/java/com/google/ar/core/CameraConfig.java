/*
 * Stand-in for ARCore (com.google.ar:core), a device service that is not served: only the members
 * this app calls. A plain device that is supported and installed, offers a few camera configs, has
 * no depth, sees one floor plane and finds every image of its database.
 */
package com.google.ar.core;

import android.util.Range;
import android.util.Size;

public class CameraConfig {
    private final Size mTextureSize;
    private final Range<Integer> mFpsRange;

    CameraConfig(int width, int height, int fps) {
        mTextureSize = new Size(width, height);
        mFpsRange = new Range<>(fps, fps);
    }

    public Size getTextureSize() {
        return mTextureSize;
    }

    public Range<Integer> getFpsRange() {
        return mFpsRange;
    }
}
