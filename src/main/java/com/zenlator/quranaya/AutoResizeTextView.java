/*
 * TextView that, on each layout, measures its text with a StaticLayout at falling sizes and
 * applies the first size whose height fits the content box. The starting size is the one last set
 * through setTextSize or from XML. The floor is minTextSize, which is zero until setMinTextSize is
 * called. A text change or a new minimum requests a layout, so the fit is worked out again.
 */
package com.zenlator.quranaya;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text until it fits its box, from the size last set down to the
 * minimum size.
 */
public class AutoResizeTextView extends TextView {

    private float maxTextSize;
    private float minTextSize;

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        maxTextSize = getTextSize();
    }

    public void setMinTextSize(float minTextSize) {
        this.minTextSize = minTextSize;
        requestLayout();
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        // Records the size in pixels as the ceiling from which each later fit starts.
        maxTextSize = getTextSize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
        // Skips fitting until the view has a positive content size.
        if (width <= 0 || height <= 0) {
            return;
        }
        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        paint.setTextSize(size);
        // Steps down 1 px at a time. With a ceiling of 40, a minimum of 20 and text that first
        // fits at 36, it tries 40, 39, 38 and 37, then stops at 36. If nothing fits, it stops at
        // 20 even though the text still overflows.
        while (size > minTextSize && new StaticLayout(getText(), paint, width, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), true).getHeight() > height) {
            size = Math.max(minTextSize, size - 1);
            paint.setTextSize(size);
        }
        if (size != getTextSize()) {
            // Calling super leaves maxTextSize unchanged, so the next layout starts again from the
            // full size. Setting the size only when it differs avoids starting another layout each
            // pass.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
