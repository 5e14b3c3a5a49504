/*
 * Stand-in for ARCore (com.google.ar:core), a device service that is not served: only the members
 * this app calls. A plain device that is supported and installed, offers a few camera configs, has
 * no depth, sees one floor plane and finds every image of its database.
 */
package com.google.ar.core;

public class Camera {
    static final float FOV_Y = (float) Math.toRadians(60);

    private final Pose mPose;
    private final float mAspect;

    Camera(Pose pose, float aspect) {
        mPose = pose;
        mAspect = aspect;
    }

    public Pose getPose() {
        return mPose;
    }

    public void getViewMatrix(float[] viewMatrix, int offset) {
        mPose.inverse().toMatrix(viewMatrix, offset);
    }

    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        float f = (float) (1 / Math.tan(FOV_Y / 2));
        float[] m = new float[16];
        m[0] = f / mAspect;
        m[5] = f;
        m[10] = (far + near) / (near - far);
        m[11] = -1;
        m[14] = 2 * far * near / (near - far);
        System.arraycopy(m, 0, dest, offset, 16);
    }
}
