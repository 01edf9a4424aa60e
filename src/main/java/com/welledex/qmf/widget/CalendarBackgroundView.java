/*
 * Paints a white fill over the whole view, then a stack of full-width horizontal rules spaced one
 * fixed density-independent unit apart, switching between a solid and a dashed paint on each rule.
 * onSizeChanged turns the pixel size and padding into the start point, right edge, pixel spacing
 * and rule count, and onDraw only reads those fields, so nothing but a zero-size fill is drawn
 * before a size is set. setTopBorderIsDotted picks the first rule's style and requests a redraw.
 */
package com.welledex.qmf.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.welledex.qmf.R;

/**
 * A view displaying horizontal lines, alternating between solid and dotted,
 * one every UNIT_HEIGHT_DIPS. Note that CalendarBackgroundView draws only the
 * grid background.
 */
public class CalendarBackgroundView extends View {
    /**
     * Spacing between rules in dips; onSizeChanged converts it to whole pixels for the current
     * display density.
     */
    public static final int UNIT_HEIGHT_DIPS = 72;
    private Paint backgroundPaint;
    private Paint solidLinePaint, dottedLinePaint;
    private float viewWidth, viewHeight;
    private float startX, startY;
    private float stopX;
    private float unitHeight;
    private int marks;
    /**
     * Chooses the style of the first rule, drawn at the top padding; every later rule takes the
     * other style.
     */
    private boolean topBorderIsDotted = false;

    public CalendarBackgroundView(Context context) {
        super(context);
        init();
    }

    public CalendarBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);

        solidLinePaint = new Paint();
        solidLinePaint.setColor(getContext().getResources().getColor(R.color.calendar_grid_color));
        // A stroke width of 0 draws a hairline, one pixel wide whatever the canvas scale.
        solidLinePaint.setStrokeWidth(0);

        dottedLinePaint = new Paint();
        dottedLinePaint.setColor(getContext().getResources().getColor(R.color.calendar_grid_color));
        dottedLinePaint.setStrokeWidth(0);
        // Dash pattern of 2 pixels drawn and 3 skipped, starting at phase 0.
        float[] dashes = {2, 3};
        dottedLinePaint.setPathEffect(new DashPathEffect(dashes, 0));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        viewWidth = w;
        viewHeight = h;

        // Recalculate drawing parameters
        unitHeight = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                UNIT_HEIGHT_DIPS,
                getContext().getResources().getDisplayMetrics()));
        startX = getPaddingLeft();
        stopX = w - getPaddingRight();
        startY = getPaddingTop();
        // Counts the rules that fit between top and bottom padding, counting the first one at the
        // top: for example 400 px of content with a 144 px unit gives floor(2.78) + 1 = 3 rules,
        // at offsets 0, 144 and 288.
        marks = (int)(Math.floor((h - getPaddingTop() - getPaddingBottom())/unitHeight) + 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //Draw the background
        canvas.drawRect(0f, 0f, viewWidth, viewHeight, backgroundPaint);

        //Draw the grid lines
        boolean drawDotted = topBorderIsDotted;
        float y = startY;
        for (int i=0; i<marks; i++) {
            if (drawDotted)
                canvas.drawLine(startX, y, stopX, y, dottedLinePaint);
            else
                canvas.drawLine(startX, y, stopX, y, solidLinePaint);
            y += unitHeight;
            drawDotted = !drawDotted; //Alternate between dotted and full lines
        }
    }

    public void setTopBorderIsDotted(boolean isDotted) {
        topBorderIsDotted = isDotted;
        invalidate();
    }

    public boolean getTopBorderIsDotted() {
        return topBorderIsDotted;
    }
}
