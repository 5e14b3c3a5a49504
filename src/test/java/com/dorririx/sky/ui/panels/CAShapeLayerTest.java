/*
 * Checks that CAShapeLayer draws nothing without a path, and otherwise strokes that exact Path
 * object with a paint built from its stroke colour, line width and opacity. RecordingCanvas
 * captures each drawPath call in place of real drawing.
 */
package com.dorririx.sky.ui.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * CAShapeLayer strokes its path with the set colour, width and opacity.
 */
@RunWith(RobolectricTestRunner.class)
public class CAShapeLayerTest
{
    /**
     * Records paths and paint snapshots on a 10×10 bitmap without drawing anything.
     */
    private static class RecordingCanvas extends Canvas
    {
        final List<Path> paths = new ArrayList<>();
        final List<Paint> paints = new ArrayList<>();

        RecordingCanvas()
        {
            super(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawPath(Path path, Paint paint)
        {
            paths.add(path);
            // Copies the paint, so any later change to the layer's Paint object does not alter
            // what was recorded.
            paints.add(new Paint(paint));
        }
    }

    @Test
    public void drawStrokesThePathWithItsPaint()
    {
        CAShapeLayer layer = new CAShapeLayer(RuntimeEnvironment.getApplication());
        layer.setStrokeColor(Color.GREEN);
        layer.setLineWidth(3);
        layer.setOpacity(0.5f);

        RecordingCanvas empty = new RecordingCanvas();
        layer.draw(empty);
        // With no path set, draw makes no drawPath call.
        assertEquals(0, empty.paths.size());

        layer.path = new Path();
        layer.path.lineTo(5, 5);
        RecordingCanvas canvas = new RecordingCanvas();
        layer.draw(canvas);

        assertSame(layer.path, canvas.paths.get(0));
        Paint paint = canvas.paints.get(0);
        assertEquals(Paint.Style.STROKE, paint.getStyle());
        assertEquals(3, paint.getStrokeWidth(), 0);
        // An opacity of 0.5 becomes 0.5 × 255 = 127.5, stored as 127.
        assertEquals(127, paint.getAlpha());
        // Only the RGB bits are compared, because the alpha comes from the opacity rather than
        // from the colour.
        assertEquals(Color.GREEN & 0xFFFFFF, paint.getColor() & 0xFFFFFF);
    }
}
