package com.dorririx.sky.ui.spans;

import android.graphics.PointF;

/**
 * Marks text for a drop shadow; ui.TextView makes it the view's shadow layer.
 */
public class ShadowSpan
{
    public PointF offset;
    public int color;

    public ShadowSpan(PointF offset, int color)
    {
        this.offset = offset;
        this.color = color;
    }
}
