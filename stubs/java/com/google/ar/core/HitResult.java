/*
 * Stand-in for ARCore (com.google.ar:core), a device service that is not served: only the members
 * this app calls. A plain device that is supported and installed, offers a few camera configs, has
 * no depth, sees one floor plane and finds every image of its database.
 */
package com.google.ar.core;

public class HitResult {
    private final Trackable mTrackable;
    private final Pose mHitPose;

    HitResult(Trackable trackable, Pose hitPose) {
        mTrackable = trackable;
        mHitPose = hitPose;
    }

    public Trackable getTrackable() {
        return mTrackable;
    }

    public Pose getHitPose() {
        return mHitPose;
    }
}
