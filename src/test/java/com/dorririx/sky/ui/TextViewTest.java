/*
 * Checks that the app's TextView subclass turns ShadowSpan and StrokeSpan on incoming text into
 * view-wide shadow and paint-stroke settings, and removes those spans. styled covers the whole
 * text with both spans, and assertStyled checks the resulting values. The text is set as a
 * SpannableString, as a plain String and as a SpannableStringBuilder.
 */
package com.dorririx.sky.ui;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.dorririx.sky.ui.spans.ShadowSpan;
import com.dorririx.sky.ui.spans.StrokeSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The styled TextView takes the shadow and the stroke of its text's spans.
 */
@RunWith(RobolectricTestRunner.class)
public class TextViewTest
{
    private static Spannable styled(Spannable text)
    {
        text.setSpan(new ShadowSpan(new PointF(2, 3), Color.BLUE), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new StrokeSpan(4, Color.RED), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    private static void assertStyled(TextView view)
    {
        // The radius is 5 although the span was given only an offset and a colour, so the radius
        // does not come from this test's inputs.
        assertEquals(5, view.getShadowRadius(), 0);
        assertEquals(2, view.getShadowDx(), 0);
        assertEquals(3, view.getShadowDy(), 0);
        assertEquals(Color.BLUE, view.getShadowColor());
        assertEquals(4, view.getPaint().getStrokeWidth(), 0);
        assertEquals(Paint.Style.STROKE, view.getPaint().getStyle());
        // The stroke colour becomes the text colour, and the paint switches to stroke style.
        assertEquals(Color.RED, view.getCurrentTextColor());
    }

    @Test
    public void spansBecomeTheViewsShadowAndStroke()
    {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        Spannable text = styled(new SpannableString("Sky"));
        view.setText(text, android.widget.TextView.BufferType.SPANNABLE);

        assertStyled(view);
        // The object that was passed in ends with no spans of any type, so the view removes the
        // spans from it directly.
        assertEquals(0, text.getSpans(0, text.length(), Object.class).length);
        assertEquals("Sky", view.getText().toString());

        // Text without those spans keeps the earlier effects.
        view.setText("Plain");
        assertStyled(view);

        Spannable built = styled(new SpannableStringBuilder("Built"));
        view.setText(built, android.widget.TextView.BufferType.SPANNABLE);
        // A SpannableStringBuilder has its spans removed the same way.
        assertEquals(0, built.getSpans(0, built.length(), Object.class).length);
    }
}
