/*
 * Stand-in for ARCore (com.google.ar:core), a device service that is not served: only the members
 * this app calls. A plain device that is supported and installed, offers a few camera configs, has
 * no depth, sees one floor plane and finds every image of its database.
 */
package com.google.ar.core;

/** A rigid transform: translation (x, y, z) and a unit rotation quaternion (x, y, z, w). */
public class Pose {
    private final float[] mTranslation;
    private final float[] mRotation;

    public Pose(float[] translation, float[] rotation) {
        mTranslation = translation.clone();
        mRotation = rotation.clone();
    }

    public float[] getTranslation() {
        return mTranslation.clone();
    }

    public Pose inverse() {
        float[] q = {-mRotation[0], -mRotation[1], -mRotation[2], mRotation[3]};
        float[] t = rotate(q, mTranslation);
        return new Pose(new float[]{-t[0], -t[1], -t[2]}, q);
    }

    public float[] rotateVector(float[] v) {
        return rotate(mRotation, v);
    }

    /** The 4x4 column-major matrix of this pose. */
    public void toMatrix(float[] dest, int offset) {
        float x = mRotation[0], y = mRotation[1], z = mRotation[2], w = mRotation[3];
        float[] m = {
                1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0,
                2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0,
                2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0,
                mTranslation[0], mTranslation[1], mTranslation[2], 1,
        };
        System.arraycopy(m, 0, dest, offset, 16);
    }

    private static float[] rotate(float[] q, float[] v) {
        // v' = v + 2w(q x v) + 2 q x (q x v)
        float cx = q[1] * v[2] - q[2] * v[1], cy = q[2] * v[0] - q[0] * v[2], cz = q[0] * v[1] - q[1] * v[0];
        float dx = q[1] * cz - q[2] * cy, dy = q[2] * cx - q[0] * cz, dz = q[0] * cy - q[1] * cx;
        return new float[]{v[0] + 2 * (q[3] * cx + dx), v[1] + 2 * (q[3] * cy + dy), v[2] + 2 * (q[3] * cz + dz)};
    }
}
