/*
 * A text span that draws and measures its text in the given typeface, leaving the paint's typeface
 * unchanged when that typeface is null.
 */
package garlania.android.app.view;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** Error text of an input field in the app's font. */
public class ErrorTextSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public ErrorTextSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Drawing reuses the measuring step, so the width and the rendering always use the same
        // typeface.
        updateMeasureState(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
    }
}
