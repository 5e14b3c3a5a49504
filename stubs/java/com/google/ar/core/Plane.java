/*
 * Stand-in for ARCore (com.google.ar:core), a device service that is not served: only the members
 * this app calls. A plain device that is supported and installed, offers a few camera configs, has
 * no depth, sees one floor plane and finds every image of its database.
 */
package com.google.ar.core;

import java.nio.FloatBuffer;

/** A tracked plane: its polygon is given as (x, z) pairs local to its centre pose. */
public class Plane implements Trackable {
    public enum Type { HORIZONTAL_UPWARD_FACING, VERTICAL }

    private final Type mType;
    private final Pose mCenterPose;
    private final float[] mPolygon;
    private final float mExtentX;
    private final float mExtentZ;

    public Plane(Type type, Pose centerPose, float[] polygon, float extentX, float extentZ) {
        mType = type;
        mCenterPose = centerPose;
        mPolygon = polygon;
        mExtentX = extentX;
        mExtentZ = extentZ;
    }

    public Type getType() {
        return mType;
    }

    public Pose getCenterPose() {
        return mCenterPose;
    }

    public FloatBuffer getPolygon() {
        return FloatBuffer.wrap(mPolygon.clone());
    }

    public float getExtentX() {
        return mExtentX;
    }

    public float getExtentZ() {
        return mExtentZ;
    }

    public Plane getSubsumedBy() {
        return null;
    }

    /** Whether the pose's position, seen from the plane's centre, lies inside the polygon. */
    public boolean isPoseInPolygon(Pose pose) {
        float[] t = pose.getTranslation();
        float[] c = mCenterPose.getTranslation();
        float[] local = mCenterPose.inverse().rotateVector(new float[]{t[0] - c[0], t[1] - c[1], t[2] - c[2]});
        boolean inside = false;
        int n = mPolygon.length / 2;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            float xi = mPolygon[2 * i], zi = mPolygon[2 * i + 1], xj = mPolygon[2 * j], zj = mPolygon[2 * j + 1];
            if ((zi > local[2]) != (zj > local[2]) && local[0] < (xj - xi) * (local[2] - zi) / (zj - zi) + xi) {
                inside = !inside;
            }
        }
        return inside;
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
