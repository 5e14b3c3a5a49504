/*
 * Stand-in for ARCore (com.google.ar:core), a device service that is not served: only the members
 * this app calls. A plain device that is supported and installed, offers a few camera configs, has
 * no depth, sees one floor plane and finds every image of its database.
 */
package com.google.ar.core;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * The device's AR session. The camera stands 1.5 m above a 4 m x 4 m floor plane, pitched 45
 * degrees down, so the screen centre looks at the floor 1.5 m ahead.
 */
public class Session {
    static final float CAMERA_HEIGHT = 1.5f;
    private static final float PITCH = (float) Math.toRadians(-45);

    private final List<CameraConfig> mCameraConfigs = Arrays.asList(
            new CameraConfig(640, 480, 30),
            new CameraConfig(1280, 720, 30),
            new CameraConfig(1920, 1080, 60),
            new CameraConfig(1920, 1080, 30),
            new CameraConfig(1920, 1440, 30));
    private CameraConfig mCameraConfig = mCameraConfigs.get(0);
    private Config mConfig;
    private boolean mResumed;
    private int mRotation;
    private int mWidth;
    private int mHeight;
    private boolean mGeometryChanged;
    private long mFrameCount;

    static final float[] CAMERA_ROTATION = {(float) Math.sin(PITCH / 2), 0, 0, (float) Math.cos(PITCH / 2)};
    /** Where the device's camera is now; the player may move the device between frames. */
    static Pose s_cameraPose = new Pose(new float[]{0, CAMERA_HEIGHT, 0}, CAMERA_ROTATION);
    final Plane mFloor = new Plane(Plane.Type.HORIZONTAL_UPWARD_FACING,
            new Pose(new float[]{0, 0, -CAMERA_HEIGHT}, new float[]{0, 0, 0, 1}),
            new float[]{-2, -2, 2, -2, 2, 2, -2, 2}, 4, 4);

    public Session(Context context) {
    }

    public List<CameraConfig> getSupportedCameraConfigs(CameraConfigFilter filter) {
        return mCameraConfigs;
    }

    public void setCameraConfig(CameraConfig config) {
        mCameraConfig = config;
    }

    CameraConfig getCameraConfig() {
        return mCameraConfig;
    }

    public boolean isDepthModeSupported(Config.DepthMode mode) {
        return mode == Config.DepthMode.DISABLED;
    }

    public void configure(Config config) {
        mConfig = config;
    }

    Config getConfig() {
        return mConfig;
    }

    public void resume() {
        mResumed = true;
    }

    public void pause() {
        mResumed = false;
    }

    public void close() {
        mResumed = false;
    }

    public void setDisplayGeometry(int rotation, int widthPx, int heightPx) {
        if (rotation != mRotation || widthPx != mWidth || heightPx != mHeight) {
            mRotation = rotation;
            mWidth = widthPx;
            mHeight = heightPx;
            mGeometryChanged = true;
        }
    }

    /** The next camera frame; frames come at the camera config's frame rate. */
    public Frame update() {
        if (!mResumed) {
            throw new IllegalStateException("Session is paused");
        }
        long timestamp = mFrameCount++ * 1_000_000_000L / mCameraConfig.getFpsRange().getUpper();
        Frame frame = new Frame(this, timestamp, mGeometryChanged, mWidth, mHeight);
        mGeometryChanged = false;
        return frame;
    }

    public Anchor createAnchor(Pose pose) {
        return new Anchor(pose);
    }
}
