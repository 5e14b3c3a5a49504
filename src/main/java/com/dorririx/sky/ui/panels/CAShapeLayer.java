/*
 * A View that strokes the public path with its own Paint each time it draws, after the normal view
 * drawing. A null path draws nothing extra, and color, width and opacity only change the paint.
 */
package com.dorririx.sky.ui.panels;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

class CAShapeLayer extends View {
    private Paint paint;
    public Path path;

    public CAShapeLayer(Context context) {
        super(context);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setStrokeColor(int color) {
        paint.setColor(color);
    }

    public void setLineWidth(float width) {
        paint.setStrokeWidth(width);
    }

    public void setOpacity(float opacity) {
        // Opacity is a fraction from 0 to 1; for example, 0.5 gives (int)(127.5) = 127 alpha.
        paint.setAlpha((int) (opacity * 255));
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (path != null) {
            canvas.drawPath(path, paint);
        }
    }
}
