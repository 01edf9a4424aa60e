package com.welledex.qmf.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.welledex.qmf.R;

/**
 * View to display a single line - either horizontal or vertical.
 */
public class LineView extends View {
    
    /**
     * Direction and style are plain strings matched with equals(), so any other value is stored
     * but changes neither the endpoints nor the path effect.
     */
    public static final String DIR_HORIZONTAL = "horizontal";
    public static final String DIR_VERTICAL = "vertical";
    public static final String STYLE_SOLID = "solid";
    public static final String STYLE_DOTTED = "dotted";
    
    private Paint paint;
    private float startX;
    private float startY;
    private float stopX;
    private float stopY;
    private boolean measured;
    
    /**
     * Defaults used by the code constructor, and by XML when the attribute is absent.
     */
    private String direction = DIR_HORIZONTAL;
    private String style = STYLE_SOLID;
    private int color = 0xff7c7c7c;
    private int lineWidth = 0;
    
    /**
     * Init with code
     * @param context context
     */
    public LineView(Context context) {
        super(context);
        // Stays false until the first onSizeChanged, so setDirection() in init() does not compute
        // endpoints from a zero size.
        measured = false;
        init(null);
    }

    /**
     * Init with xml
     * @param context context
     * @param attrs attribute set
     */
    public LineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        measured = false;
        init(attrs);
    }

    /**
     * Init with xml
     * @param context context
     * @param attrs attribute set
     * @param defStyle default/custom style set
     */
    public LineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        measured = false;
        init(attrs);
    }
    
    private void init(AttributeSet attrs) {
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        
        if(attrs!=null) {
            // Indices into R.styleable.LineView: 0 color, 1 direction, 2 style, 3 line width
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.LineView);
            // XML values replace the defaults only when present; a missing attribute keeps the
            // field initialiser.
            String v = ta.getString(R.styleable.LineView_lineDirection);
            if(v!=null) {
                direction = v;
            }
            v = ta.getString(R.styleable.LineView_lineStyle);
            if(v!=null) {
                style = v;
            }
            color = ta.getColor(R.styleable.LineView_lineColor, color);
            // Truncated to whole pixels. An absent width gives 0, which Paint draws as a one-pixel
            // hairline.
            lineWidth = ta.getDimensionPixelOffset(R.styleable.LineView_lineWidth, 0);
            ta.recycle();
        }
        
        // The setters push every value into the Paint, so code and XML construction end in the
        // same state.
        setDirection(direction);
        setStyle(style);
        setColor(color);
        setLineWidth(lineWidth);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The horizontal line sits on the top padding edge and is not centred vertically. An
        // unknown direction leaves the previous endpoints in place.
        if(direction.equals(DIR_HORIZONTAL)) {
            startX = getPaddingLeft();
            stopX = w - getPaddingRight();
            startY = stopY = getPaddingTop();
        }
        else if(direction.equals(DIR_VERTICAL)) {
            startX = stopX = getPaddingLeft();
            startY = getPaddingTop();
            stopY = h - getPaddingBottom();
        }
        // From here on, setDirection() recomputes the endpoints at once.
        measured = true;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawLine(startX, startY, stopX, stopY, paint);
    }
    
    /**
     * Set line direction
     * @param direction one of {@link #DIR_HORIZONTAL} or {@link #DIR_VERTICAL}
     */
    public void setDirection(String direction) {
        this.direction = direction;
        
        if(measured) {
            // The current size is passed as both new and old, so the endpoints follow the new
            // direction.
            onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
        }
        invalidate();
    }
    
    /**
     * Current line direction
     * @return direction one of {@link #DIR_HORIZONTAL} or {@link #DIR_VERTICAL}
     */
    public String getDirection() {
        return direction;
    }
    
    /**
     * Set line style
     * @param style one of {@link #STYLE_SOLID} or {@link #STYLE_DOTTED}
     */
    public void setStyle(String style) {
        this.style = style;
        // A null style throws NullPointerException here.
        if(style.equals(STYLE_SOLID)) {
            paint.setPathEffect(null);
        }
        else if(style.equals(STYLE_DOTTED)) {
            // Dots are 2 px drawn, then 3 px gap, starting at phase 0.
            paint.setPathEffect(new DashPathEffect(new float[] {2, 3}, 0));
        }
        invalidate();
    }
    
    /**
     * Current line style
     * @return style one of {@link #STYLE_SOLID} or {@link #STYLE_DOTTED}
     */
    public String getStyle() {
        return style;
    }
    
    /**
     * Set line color
     * @param color line color
     */
    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        invalidate();
    }
    
    /**
     * Current line color
     * @return color line color
     */
    public int getColor() {
        return color;
    }
    
    /**
     * Set line width
     * @param lineWidth line width
     */
    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
        paint.setStrokeWidth(lineWidth);
        invalidate();
    }
    
    /**
     * Current line width
     * @return lineWidth line width
     */
    public int getLineWidth() {
        return lineWidth;
    }
}
