/*
 * Stand-in for ARCore (com.google.ar:core), a device service that is not served: only the members
 * this app calls. A plain device that is supported and installed, offers a few camera configs, has
 * no depth, sees one floor plane and finds every image of its database.
 */
package com.google.ar.core;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class AugmentedImageDatabase {
    final List<AugmentedImage> mImages = new ArrayList<>();

    public AugmentedImageDatabase(Session session) {
    }

    /** Adds an image of the given physical width (metres); returns its index. */
    public int addImage(String name, Bitmap bitmap, float widthInMeters) {
        int index = mImages.size();
        float depth = widthInMeters * bitmap.getHeight() / bitmap.getWidth();
        // Each image lies on the floor, half a metre right of the one before.
        mImages.add(new AugmentedImage(name, widthInMeters, depth, new Pose(new float[]{0.5f * index, 0, -1}, new float[]{0, 0, 0, 1})));
        return index;
    }
}
