/*
 * Stand-in for ARCore (com.google.ar:core), a device service that is not served: only the members
 * this app calls. A plain device that is supported and installed, offers a few camera configs, has
 * no depth, sees one floor plane and finds every image of its database.
 */
package com.google.ar.core;

public class Anchor {
    private final Pose mPose;

    Anchor(Pose pose) {
        mPose = pose;
    }

    public Pose getPose() {
        return mPose;
    }

    public void detach() {
        // Nothing tracks an anchor here, so there is nothing to release.
    }
}
