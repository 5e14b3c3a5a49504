package com.dorririx.sky.ui.spans;

/**
 * Marks text for an outline; ui.TextView makes it the view's stroke.
 */
public class StrokeSpan
{
    public float width;
    public int color;

    public StrokeSpan(float width, int color)
    {
        this.width = width;
        this.color = color;
    }
}
