/*
 * Stand-in for ARCore (com.google.ar:core), a device service that is not served: only the members
 * this app calls. A plain device that is supported and installed, offers a few camera configs, has
 * no depth, sees one floor plane and finds every image of its database.
 */
package com.google.ar.core;

import android.hardware.HardwareBuffer;
import android.media.Image;
import android.util.Size;

import com.google.ar.core.exceptions.NotYetAvailableException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Frame {
    private final Session mSession;
    private final long mTimestamp;
    private final boolean mGeometryChanged;
    private final int mWidth;
    private final int mHeight;
    private final Pose mCameraPose = Session.s_cameraPose;
    private final Camera mCamera;

    Frame(Session session, long timestamp, boolean geometryChanged, int width, int height) {
        mSession = session;
        mTimestamp = timestamp;
        mGeometryChanged = geometryChanged;
        mWidth = width;
        mHeight = height;
        mCamera = new Camera(mCameraPose, (float) width / height);
    }

    public Camera getCamera() {
        return mCamera;
    }

    public boolean hasDisplayGeometryChanged() {
        return mGeometryChanged;
    }

    /** Only OpenGL normalized device coordinates to normalized texture coordinates. */
    public void transformCoordinates2d(Coordinates2d inputCoordinates, float[] input, Coordinates2d outputCoordinates, float[] output) {
        for (int i = 0; i + 1 < input.length; i += 2) {
            output[i] = (input[i] + 1) / 2;
            output[i + 1] = (1 - input[i + 1]) / 2;
        }
    }

    /** The camera image, at the camera config's texture size. */
    public HardwareBuffer getHardwareBuffer() {
        Size size = mSession.getCameraConfig().getTextureSize();
        return HardwareBuffer.create(size.getWidth(), size.getHeight(), HardwareBuffer.RGBA_8888, 1, HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public Image acquireDepthImage16Bits() throws NotYetAvailableException {
        if (mSession.getConfig().getDepthMode() == Config.DepthMode.DISABLED) {
            throw new IllegalStateException("Depth mode is disabled");
        }
        throw new NotYetAvailableException("This device has no depth");
    }

    public LightEstimate getLightEstimate() {
        return new LightEstimate(mTimestamp);
    }

    @SuppressWarnings("unchecked")
    public <T extends Trackable> Collection<T> getUpdatedTrackables(Class<T> filterType) {
        if (filterType == Plane.class) {
            return (Collection<T>) Collections.singletonList(mSession.mFloor);
        }
        if (filterType == AugmentedImage.class && mSession.getConfig().getAugmentedImageDatabase() != null) {
            return (Collection<T>) new ArrayList<>(mSession.getConfig().getAugmentedImageDatabase().mImages);
        }
        return Collections.emptyList();
    }

    /** Casts the ray through the pixel (x, y) and returns its hit on the floor plane, if any. */
    public List<HitResult> hitTest(float xPx, float yPx) {
        float tan = (float) Math.tan(Camera.FOV_Y / 2);
        float[] ray = {(2 * xPx / mWidth - 1) * tan * mWidth / mHeight, (1 - 2 * yPx / mHeight) * tan, -1};
        float[] dir = mCameraPose.rotateVector(ray);
        float[] origin = mCameraPose.getTranslation();
        float floorY = mSession.mFloor.getCenterPose().getTranslation()[1];
        if (dir[1] >= 0) {
            return Collections.emptyList();
        }
        float t = (floorY - origin[1]) / dir[1];
        Pose hit = new Pose(new float[]{origin[0] + t * dir[0], floorY, origin[2] + t * dir[2]}, new float[]{0, 0, 0, 1});
        if (!mSession.mFloor.isPoseInPolygon(hit)) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new HitResult(mSession.mFloor, hit));
    }
}
