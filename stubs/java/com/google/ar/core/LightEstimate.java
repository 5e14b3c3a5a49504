/*
 * Stand-in for ARCore (com.google.ar:core), a device service that is not served: only the members
 * this app calls. A plain device that is supported and installed, offers a few camera configs, has
 * no depth, sees one floor plane and finds every image of its database.
 */
package com.google.ar.core;

import android.media.Image;

/** A neutral white light of middle intensity, straight above. */
public class LightEstimate {
    public enum State { VALID }

    private final long mTimestamp;

    LightEstimate(long timestamp) {
        mTimestamp = timestamp;
    }

    public State getState() {
        return State.VALID;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void getColorCorrection(float[] outColorCorrection, int offset) {
        outColorCorrection[offset] = 1;
        outColorCorrection[offset + 1] = 1;
        outColorCorrection[offset + 2] = 1;
        outColorCorrection[offset + 3] = 0.5f;
    }

    public float[] getEnvironmentalHdrMainLightDirection() {
        return new float[]{0, 1, 0};
    }

    public float[] getEnvironmentalHdrMainLightIntensity() {
        return new float[]{1, 1, 1};
    }

    public float[] getEnvironmentalHdrAmbientSphericalHarmonics() {
        return new float[27];
    }

    /** This device captures no HDR cube map. */
    public Image[] acquireEnvironmentalHdrCubeMap() {
        return null;
    }
}
