package com.google.ar.core;

/**
 * Moves the ARCore stand-in's device, as the player's hand would; its camera keeps its rotation.
 */
public final class DeviceMotion
{
    private DeviceMotion()
    {
    }

    public static void moveTo(float x, float y, float z)
    {
        Session.s_cameraPose = new Pose(new float[]{x, y, z}, Session.CAMERA_ROTATION);
    }

    public static void reset()
    {
        moveTo(0, Session.CAMERA_HEIGHT, 0);
    }
}
