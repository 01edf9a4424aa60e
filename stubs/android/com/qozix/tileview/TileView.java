/*
 * Stand-in for the map-tile library's TileView, 1.x API (not served by any registry here): a plain
 * scrolling, zooming map. It draws the tiles of the detail level that suits the scale, read by
 * name through the BitmapDecoder, over that level's downsampled image. Markers and callouts are
 * child views placed at coordinates relative to the bounds given to defineRelativeBounds. Taps,
 * drags, flings and pinches are reported to the TileViewEventListeners.
 *
 * Tiles are TILE_SIZE pixels square at their level's scale. A level's file-name pattern names each
 * tile by %col% and %row%, its zero-based column and row (e.g. "tiles/1000/%col%_%row%.png").
 */
package com.qozix.tileview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.qozix.tileview.graphics.BitmapDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TileView extends ViewGroup {
    private static final int TILE_SIZE = 256;

    private final List<TileViewEventListener> listeners = new ArrayList<>();
    private final List<DetailLevel> detailLevels = new ArrayList<>();
    /** Decoded tiles by file name; null for a tile the decoder could not give. */
    private final Map<String, Bitmap> tiles = new HashMap<>();
    private final Layer markerLayer;
    private final Layer calloutLayer;
    private final OverScroller scroller;
    private final ScaleGestureDetector scaleDetector;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int doubleTapSlop;
    private BitmapDecoder decoder;
    private DetailLevel detailLevel;
    private boolean cacheEnabled = true;
    private boolean rendering;
    private int baseWidth;
    private int baseHeight;
    private double scale = 1;
    /** left, top, right, bottom; while null, coordinates are pixels of the full-size map. */
    private double[] bounds;
    private VelocityTracker velocityTracker;
    private float downX, downY, lastX, lastY;
    private boolean dragging, multiTouch, flinging;
    private long lastTapTime;
    private float lastTapX, lastTapY;

    public TileView(Context context) {
        super(context);
        setWillNotDraw(false);
        markerLayer = new Layer(context);
        calloutLayer = new Layer(context);
        addView(markerLayer);
        addView(calloutLayer);
        scroller = new OverScroller(context);
        scaleDetector = new ScaleGestureDetector(context, new PinchListener());
        scaleDetector.setQuickScaleEnabled(false);
        ViewConfiguration config = ViewConfiguration.get(context);
        touchSlop = config.getScaledTouchSlop();
        minFlingVelocity = config.getScaledMinimumFlingVelocity();
        doubleTapSlop = config.getScaledDoubleTapSlop();
    }

    public void addTileViewEventListener(TileViewEventListener listener) {
        listeners.add(listener);
    }

    public void setDecoder(BitmapDecoder decoder) {
        this.decoder = decoder;
        tiles.clear();
        invalidate();
    }

    /** While off, only the tiles of the last drawing are kept in memory. */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public void setTransitionsEnabled(boolean enabled) {
        // Tiles are drawn at once; there is no fade-in to switch.
    }

    /** Sets the full-size map's pixel size, the size at scale 1. */
    public void setSize(int width, int height) {
        baseWidth = width;
        baseHeight = height;
        relayout();
    }

    public void addDetailLevel(float scale, String pattern, String downsample) {
        detailLevels.add(new DetailLevel(scale, pattern, downsample));
        updateDetailLevel();
    }

    public void resetDetailLevels() {
        detailLevels.clear();
        tiles.clear();
        updateDetailLevel();
    }

    /** Maps x from left to right across the map's width, and y from top to bottom down its height. */
    public void defineRelativeBounds(double left, double top, double right, double bottom) {
        bounds = new double[] {left, top, right, bottom};
        relayout();
    }

    /** The anchors shift the view by that fraction of its own width and height (-0.5 centres it). */
    public void addMarker(View view, double x, double y, float anchorX, float anchorY) {
        markerLayer.addView(view, new Position(x, y, anchorX, anchorY));
    }

    public void moveMarker(View view, double x, double y) {
        Position position = (Position) view.getLayoutParams();
        position.x = x;
        position.y = y;
        view.setLayoutParams(position);
    }

    public void removeMarker(View view) {
        markerLayer.removeView(view);
    }

    public void addCallout(View view, double x, double y, float anchorX, float anchorY) {
        calloutLayer.addView(view, new Position(x, y, anchorX, anchorY));
    }

    public void removeCallout(View view) {
        calloutLayer.removeView(view);
    }

    public double getScale() {
        return scale;
    }

    /** Scales about the centre of the view. */
    public void setScale(double scale) {
        scaleAt(scale, getWidth() / 2f, getHeight() / 2f);
    }

    public int getBaseWidth() {
        return baseWidth;
    }

    public int getBaseHeight() {
        return baseHeight;
    }

    public int getScaledWidth() {
        return (int) (baseWidth * scale);
    }

    public int getScaledHeight() {
        return (int) (baseHeight * scale);
    }

    /** Scrolls smoothly until the relative point is at the centre of the view. */
    public void slideToAndCenter(double x, double y) {
        stopScrolling();
        int startX = getScrollX(), startY = getScrollY();
        scroller.startScroll(startX, startY, clampX(pixelX(x) - getWidth() / 2) - startX, clampY(pixelY(y) - getHeight() / 2) - startY);
        animateScroll();
    }

    /** Scrolls at once until the point, in pixels of the scaled map, is at the centre of the view. */
    public void scrollToAndCenter(Point point) {
        stopScrolling();
        scrollTo(point.x - getWidth() / 2, point.y - getHeight() / 2);
    }

    public void pause() {
        stopScrolling();
    }

    public void resume() {
        invalidate();
    }

    public void destroy() {
        stopScrolling();
        tiles.clear();
    }

    public void redraw() {
        invalidate();
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(clampX(x), clampY(y));
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        for (TileViewEventListener l : listeners) l.onScrollChanged(x, y);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        // Keeps the point at the centre, also one centred on before the view had a size.
        scrollTo(getScrollX() + (oldW - w) / 2, getScrollY() + (oldH - h) / 2);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        measureChildren(widthSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        markerLayer.layout(0, 0, getScaledWidth(), getScaledHeight());
        calloutLayer.layout(0, 0, getScaledWidth(), getScaledHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (detailLevel == null || decoder == null || scale <= 0)
            return;
        Set<String> used = new HashSet<>();
        rendering = false;
        Bitmap downsample = tile(detailLevel.downsample, used);
        if (downsample != null)
            canvas.drawBitmap(downsample, null, new Rect(0, 0, getScaledWidth(), getScaledHeight()), paint);
        double size = TILE_SIZE * scale / detailLevel.scale;
        int columns = (int) Math.ceil(baseWidth * detailLevel.scale / TILE_SIZE);
        int rows = (int) Math.ceil(baseHeight * detailLevel.scale / TILE_SIZE);
        int lastColumn = Math.min(columns - 1, (int) ((getScrollX() + getWidth()) / size));
        int lastRow = Math.min(rows - 1, (int) ((getScrollY() + getHeight()) / size));
        for (int row = (int) (getScrollY() / size); row <= lastRow; row++) {
            for (int col = (int) (getScrollX() / size); col <= lastColumn; col++) {
                Bitmap bitmap = tile(detailLevel.pattern.replace("%col%", String.valueOf(col)).replace("%row%", String.valueOf(row)), used);
                if (bitmap != null) {
                    Rect rect = new Rect((int) Math.round(col * size), (int) Math.round(row * size), (int) Math.round((col + 1) * size), (int) Math.round((row + 1) * size));
                    canvas.drawBitmap(bitmap, null, rect, paint);
                }
            }
        }
        if (!cacheEnabled)
            tiles.keySet().retainAll(used);
        if (rendering)
            for (TileViewEventListener l : listeners) l.onRenderComplete();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Sees every touch, also those a marker or callout takes, to find drags and pinches.
        scaleDetector.onTouchEvent(event);
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopScrolling();
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                multiTouch = false;
                for (TileViewEventListener l : listeners) l.onFingerDown((int) x, (int) y);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!multiTouch && !dragging && Math.hypot(x - downX, y - downY) > touchSlop)
                    dragging = true;
                if (dragging && !multiTouch) {
                    int dx = (int) (lastX - x), dy = (int) (lastY - y);
                    lastX -= dx;
                    lastY -= dy;
                    scrollBy(dx, dy);
                    for (TileViewEventListener l : listeners) l.onDrag((int) x, (int) y);
                }
                break;
            case MotionEvent.ACTION_UP:
                for (TileViewEventListener l : listeners) l.onFingerUp((int) x, (int) y);
                if (dragging && !multiTouch) {
                    velocityTracker.computeCurrentVelocity(1000);
                    int vx = (int) velocityTracker.getXVelocity(), vy = (int) velocityTracker.getYVelocity();
                    if (Math.hypot(vx, vy) > minFlingVelocity)
                        fling((int) x, (int) y, vx, vy);
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A drag or pinch takes the touch from the marker or callout it started on.
        return dragging || multiTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached by touches that no marker or callout took, and by drags and pinches.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !dragging && !multiTouch) {
            int x = (int) event.getX(), y = (int) event.getY();
            if (event.getEventTime() - lastTapTime <= ViewConfiguration.getDoubleTapTimeout() && Math.hypot(x - lastTapX, y - lastTapY) < doubleTapSlop) {
                lastTapTime = 0;
                for (TileViewEventListener l : listeners) l.onDoubleTap(x, y);
                for (TileViewEventListener l : listeners) l.onZoomStart(scale);
                scaleAt(gestureScale(scale * 2), x, y);
                for (TileViewEventListener l : listeners) l.onZoomComplete(scale);
            } else {
                lastTapTime = event.getEventTime();
                lastTapX = x;
                lastTapY = y;
                for (TileViewEventListener l : listeners) l.onTap(x, y);
            }
        }
        return true;
    }

    private void scaleAt(double newScale, float focusX, float focusY) {
        double contentX = (getScrollX() + focusX) / scale, contentY = (getScrollY() + focusY) / scale;
        scale = newScale;
        relayout();
        scrollTo((int) Math.round(contentX * scale - focusX), (int) Math.round(contentY * scale - focusY));
        updateDetailLevel();
        for (TileViewEventListener l : listeners) l.onScaleChanged(scale);
    }

    /** Gestures zoom no further out than the whole map in view, and no further in than full size. */
    private double gestureScale(double wanted) {
        double whole = Math.min((double) getWidth() / baseWidth, (double) getHeight() / baseHeight);
        return Math.max(Math.min(whole, 1), Math.min(wanted, 1));
    }

    /** Chooses the level with the smallest scale at or above the view's scale, else the largest. */
    private void updateDetailLevel() {
        DetailLevel fit = null, largest = null;
        for (DetailLevel level : detailLevels) {
            if (level.scale >= scale && (fit == null || level.scale < fit.scale))
                fit = level;
            if (largest == null || level.scale > largest.scale)
                largest = level;
        }
        DetailLevel chosen = fit != null ? fit : largest;
        if (chosen != detailLevel) {
            detailLevel = chosen;
            for (TileViewEventListener l : listeners) l.onDetailLevelChanged();
        }
        invalidate();
    }

    private Bitmap tile(String name, Set<String> used) {
        if (name == null)
            return null;
        used.add(name);
        if (!tiles.containsKey(name)) {
            if (!rendering) {
                rendering = true;
                for (TileViewEventListener l : listeners) l.onRenderStart();
            }
            // Tiles are decoded here, on the UI thread, while onDraw runs. TileView itself renders
            // tiles off the main thread. Here, onRenderStart and onRenderComplete both fire within
            // this one drawing pass.
            tiles.put(name, decoder.decode(name, getContext()));
        }
        return tiles.get(name);
    }

    private void relayout() {
        markerLayer.requestLayout();
        calloutLayer.requestLayout();
        invalidate();
    }

    private int pixelX(double x) {
        double fraction = bounds == null ? x / baseWidth : (x - bounds[0]) / (bounds[2] - bounds[0]);
        return (int) Math.round(fraction * getScaledWidth());
    }

    private int pixelY(double y) {
        double fraction = bounds == null ? y / baseHeight : (y - bounds[1]) / (bounds[3] - bounds[1]);
        return (int) Math.round(fraction * getScaledHeight());
    }

    private int clampX(int x) {
        return Math.max(0, Math.min(x, getScaledWidth() - getWidth()));
    }

    private int clampY(int y) {
        return Math.max(0, Math.min(y, getScaledHeight() - getHeight()));
    }

    private void fling(int x, int y, int velocityX, int velocityY) {
        for (TileViewEventListener l : listeners) l.onFling(x, y, velocityX, velocityY);
        flinging = true;
        scroller.fling(getScrollX(), getScrollY(), -velocityX, -velocityY, 0, clampX(Integer.MAX_VALUE), 0, clampY(Integer.MAX_VALUE));
        animateScroll();
    }

    private void animateScroll() {
        removeCallbacks(scrollStep);
        postOnAnimation(scrollStep);
    }

    private void stopScrolling() {
        scroller.forceFinished(true);
        removeCallbacks(scrollStep);
        if (flinging) {
            flinging = false;
            for (TileViewEventListener l : listeners) l.onFlingComplete(getScrollX(), getScrollY());
        }
    }

    private final Runnable scrollStep = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.getCurrX(), scroller.getCurrY());
                postOnAnimation(this);
            } else {
                stopScrolling();
            }
        }
    };

    public interface TileViewEventListener {
        void onDetailLevelChanged();
        void onDoubleTap(int x, int y);
        void onDrag(int x, int y);
        void onFingerDown(int x, int y);
        void onFingerUp(int x, int y);
        void onFling(int x, int y, int velocityX, int velocityY);
        void onFlingComplete(int x, int y);
        void onPinch(int x, int y);
        void onPinchComplete(int x, int y);
        void onPinchStart(int x, int y);
        void onRenderComplete();
        void onRenderStart();
        void onScaleChanged(double scale);
        void onScrollChanged(int x, int y);
        void onTap(int x, int y);
        void onZoomComplete(double scale);
        void onZoomStart(double scale);
    }

    private static class DetailLevel {
        final float scale;
        final String pattern;
        final String downsample;

        DetailLevel(float scale, String pattern, String downsample) {
            this.scale = scale;
            this.pattern = pattern;
            this.downsample = downsample;
        }
    }

    /** Where a marker or callout goes: a relative point, and the anchors as fractions of its size. */
    private static class Position extends ViewGroup.LayoutParams {
        double x, y;
        final float anchorX, anchorY;

        Position(double x, double y, float anchorX, float anchorY) {
            super(WRAP_CONTENT, WRAP_CONTENT);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }
    }

    /** The markers or the callouts over the whole scaled map; each child at its own size. */
    private class Layer extends ViewGroup {
        Layer(Context context) {
            super(context);
            setClipChildren(false);
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            measureChildren(unspecified, unspecified);
            setMeasuredDimension(getScaledWidth(), getScaledHeight());
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Position position = (Position) child.getLayoutParams();
                int left = pixelX(position.x) + Math.round(position.anchorX * child.getMeasuredWidth());
                int top = pixelY(position.y) + Math.round(position.anchorY * child.getMeasuredHeight());
                child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            }
        }
    }

    private class PinchListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            for (TileViewEventListener l : listeners) l.onPinchStart((int) detector.getFocusX(), (int) detector.getFocusY());
            for (TileViewEventListener l : listeners) l.onZoomStart(scale);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleAt(gestureScale(scale * detector.getScaleFactor()), detector.getFocusX(), detector.getFocusY());
            for (TileViewEventListener l : listeners) l.onPinch((int) detector.getFocusX(), (int) detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            for (TileViewEventListener l : listeners) l.onPinchComplete((int) detector.getFocusX(), (int) detector.getFocusY());
            for (TileViewEventListener l : listeners) l.onZoomComplete(scale);
        }
    }
}
