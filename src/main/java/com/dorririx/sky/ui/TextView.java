/*
 * A TextView that reads ShadowSpan and StrokeSpan markers from incoming text and applies them to
 * the whole view rather than to character ranges. setText copies the first span of each kind into
 * the view's shadow layer or paint stroke, removes those spans, then passes the text on. Nothing
 * resets this styling, so it stays on the view for later texts without spans.
 */
package com.dorririx.sky.ui;

import android.content.Context;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;

import com.dorririx.sky.ui.spans.ShadowSpan;
import com.dorririx.sky.ui.spans.StrokeSpan;

public class TextView extends android.widget.TextView
{
    public TextView(Context context)
    {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public TextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Stroke width and style go on the shared paint, so the text is drawn as an outline, and the
     * colour becomes the whole view's text colour.
     */
    public void setStroke(float width, int color)
    {
        // Style is changed on the paint object itself, and nothing here sets it back to FILL.
        getPaint().setStyle(Paint.Style.STROKE);
        getPaint().setStrokeWidth(width);
        setTextColor(color);
    }

    @Override
    public void setText(CharSequence text, BufferType bufferType)
    {
        // Empty arrays let the removal loops run as no-ops when text is not Spannable.
        ShadowSpan[] shadows = new ShadowSpan[0];
        StrokeSpan[] strokes = new StrokeSpan[0];
        if (text instanceof Spannable)
        {
            shadows = ((Spannable) text).getSpans(0, text.length(), ShadowSpan.class);
            strokes = ((Spannable) text).getSpans(0, text.length(), StrokeSpan.class);
            // Only the first span of each kind is used, and the shadow blur radius is always 5.
            if (shadows.length > 0)
                setShadowLayer(5, shadows[0].offset.x, shadows[0].offset.y, shadows[0].color);

            if (strokes.length > 0)
                setStroke(strokes[0].width, strokes[0].color);
        }
        // Removal changes the caller's own text object. Other Spannable types keep their spans
        // when passed on.
        if (text instanceof SpannableString)
        {
            for (ShadowSpan shadow : shadows)
                ((SpannableString) text).removeSpan(shadow);

            for (StrokeSpan stroke : strokes)
                ((SpannableString) text).removeSpan(stroke);
        }
        if (text instanceof SpannableStringBuilder)
        {
            for (ShadowSpan shadow : shadows)
                ((SpannableStringBuilder) text).removeSpan(shadow);

            for (StrokeSpan stroke : strokes)
                ((SpannableStringBuilder) text).removeSpan(stroke);
        }
        // Runs last, so the platform view receives text without the marker spans.
        super.setText(text, bufferType);
    }
}
