/*
 * Stand-in for ARCore (com.google.ar:core), a device service that is not served: only the members
 * this app calls. A plain device that is supported and installed, offers a few camera configs, has
 * no depth, sees one floor plane and finds every image of its database.
 */
package com.google.ar.core;

public class AugmentedImage implements Trackable {
    public enum TrackingMethod { FULL_TRACKING }

    private final String mName;
    private final float mExtentX;
    private final float mExtentZ;
    private final Pose mCenterPose;

    AugmentedImage(String name, float extentX, float extentZ, Pose centerPose) {
        mName = name;
        mExtentX = extentX;
        mExtentZ = extentZ;
        mCenterPose = centerPose;
    }

    public String getName() {
        return mName;
    }

    public float getExtentX() {
        return mExtentX;
    }

    public float getExtentZ() {
        return mExtentZ;
    }

    public Pose getCenterPose() {
        return mCenterPose;
    }

    public TrackingMethod getTrackingMethod() {
        return TrackingMethod.FULL_TRACKING;
    }

    @Override
    public TrackingState getTrackingState() {
        return TrackingState.TRACKING;
    }

    @Override
    public Anchor createAnchor(Pose pose) {
        return new Anchor(pose);
    }
}
