/*
 * Stand-in for ARCore (com.google.ar:core), a device service that is not served: only the members
 * this app calls. A plain device that is supported and installed, offers a few camera configs, has
 * no depth, sees one floor plane and finds every image of its database.
 */
package com.google.ar.core;

public class Config {
    public enum DepthMode { DISABLED, AUTOMATIC }

    public enum FocusMode { AUTO }

    public enum TextureUpdateMode { EXPOSE_HARDWARE_BUFFER }

    public enum PlaneFindingMode { HORIZONTAL_AND_VERTICAL }

    public enum LightEstimationMode { AMBIENT_INTENSITY, ENVIRONMENTAL_HDR }

    private DepthMode mDepthMode = DepthMode.DISABLED;
    private LightEstimationMode mLightEstimationMode = LightEstimationMode.AMBIENT_INTENSITY;
    private AugmentedImageDatabase mImageDatabase;

    public Config(Session session) {
    }

    public void setDepthMode(DepthMode mode) {
        mDepthMode = mode;
    }

    DepthMode getDepthMode() {
        return mDepthMode;
    }

    public void setFocusMode(FocusMode mode) {
    }

    public void setTextureUpdateMode(TextureUpdateMode mode) {
    }

    public void setPlaneFindingMode(PlaneFindingMode mode) {
    }

    public void setLightEstimationMode(LightEstimationMode mode) {
        mLightEstimationMode = mode;
    }

    public LightEstimationMode getLightEstimationMode() {
        return mLightEstimationMode;
    }

    public void setAugmentedImageDatabase(AugmentedImageDatabase database) {
        mImageDatabase = database;
    }

    AugmentedImageDatabase getAugmentedImageDatabase() {
        return mImageDatabase;
    }
}
