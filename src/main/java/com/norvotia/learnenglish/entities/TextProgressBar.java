/*
 * Progress bar that draws one line of text centred over itself after the bar is drawn. The setters
 * store the text, colour or size and call postInvalidate, so they may be called from any thread
 * and the next draw shows the change.
 */
package com.norvotia.learnenglish.entities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class TextProgressBar extends ProgressBar {
    private String text = "";
    private int textColor = Color.WHITE;
    /**
     * Passed to Paint.setTextSize as raw pixels, with no density scaling.
     */
    private float textSize = 15;

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(this.textColor);
        textPaint.setTextSize(this.textSize);

        // draw text to the Canvas center
        Rect bounds = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // Subtracting the bounds' centre puts the text's measured centre on the view centre;
        // bounds are measured from the baseline, so centerY is usually negative and moves y down
        // to where the baseline belongs.
        int x = (getWidth() / 2) - bounds.centerX();
        int y = (getHeight() / 2) - bounds.centerY();
        canvas.drawText(text, x, y, textPaint);
    }
    public synchronized void setText(String value) {
        // Null becomes "" so that onDraw can always call text.length().
        if (value == null) {
            value = "";
        }
        text = value;
        postInvalidate();
    }

    public synchronized void setTextColor(int color) {
        textColor = color;
        postInvalidate();
    }

    public synchronized void setTextSize(float size) {
        textSize = size;
        postInvalidate();
    }
}
