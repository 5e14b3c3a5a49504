package com.dorririx.sky.ui.text;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

import java.util.List;

/**
 * Builds the game's styled text: a string with a list of spans laid over the whole of it.
 */
public class Markup
{
    /**
     * The game's default text at the given size (in dp).
     */
    public AbsoluteSizeSpan DefaultFontGame(float size)
    {
        return new AbsoluteSizeSpan(Math.round(size), true);
    }

    /**
     * The text with each attribute span over all of it. The boolean has no meaning here.
     */
    public SpannableString GetMarkedUpString(String text, List<?> attributes, boolean unused)
    {
        SpannableString marked = new SpannableString(text);
        for (Object attribute : attributes)
        {
            marked.setSpan(attribute, 0, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return marked;
    }
}
