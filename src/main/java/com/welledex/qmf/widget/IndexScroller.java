package com.welledex.qmf.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * The index bar that IndexableListView draws over its right edge: one label per section of a
 * SectionIndexer adapter. Touching or dragging along the bar jumps the list to that section and
 * shows the section's label large in the middle of the list.
 */
public class IndexScroller {
    private final ListView listView;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SectionIndexer indexer;
    private RectF barRect;
    private boolean visible;
    private boolean touching;
    private int currentSection = -1;

    public IndexScroller(Context context, ListView listView) {
        this.listView = listView;
        density = context.getResources().getDisplayMetrics().density;
        paint.setTextAlign(Paint.Align.CENTER);
        setAdapter(listView.getAdapter());
        onSizeChanged(listView.getWidth(), listView.getHeight(), 0, 0);
    }

    public void setAdapter(ListAdapter adapter) {
        indexer = (adapter instanceof SectionIndexer) ? (SectionIndexer) adapter : null;
    }

    /**
     * Asked of the adapter each time, so the bar follows changes to the list's data.
     */
    private Object[] getSections() {
        Object[] sections = (indexer != null) ? indexer.getSections() : null;
        return (sections != null) ? sections : new Object[0];
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        float margin = 4 * density;
        barRect = new RectF(w - margin - 24 * density, margin, w - margin, h - margin);
    }

    public void show() {
        visible = true;
        listView.invalidate();
    }

    public void hide() {
        visible = false;
        touching = false;
        listView.invalidate();
    }

    public void draw(Canvas canvas) {
        Object[] sections = getSections();
        if (!visible || sections.length == 0 || barRect.height() <= 0)
            return;

        paint.setColor(Color.argb(96, 0, 0, 0));
        canvas.drawRoundRect(barRect, 6 * density, 6 * density, paint);

        // Each label sits in the middle of its equal slot of the bar.
        float slot = barRect.height() / sections.length;
        paint.setColor(Color.WHITE);
        paint.setTextSize(Math.min(slot * 0.8f, 12 * density));
        for (int i = 0; i < sections.length; i++)
            canvas.drawText(String.valueOf(sections[i]), barRect.centerX(),
                    barRect.top + slot * i + (slot + paint.getTextSize()) / 2, paint);

        if (touching && currentSection >= 0 && currentSection < sections.length) {
            float half = 40 * density;
            float cx = listView.getWidth() / 2f, cy = listView.getHeight() / 2f;
            paint.setColor(Color.argb(160, 0, 0, 0));
            canvas.drawRoundRect(new RectF(cx - half, cy - half, cx + half, cy + half), 8 * density, 8 * density, paint);
            paint.setColor(Color.WHITE);
            paint.setTextSize(48 * density);
            canvas.drawText(String.valueOf(sections[currentSection]), cx, cy + paint.getTextSize() / 3, paint);
        }
    }

    /**
     * Returns true when the event belongs to the index bar: a press on the visible bar, and every
     * move and release after it.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (visible && getSections().length > 0 && barRect.contains(event.getX(), event.getY())) {
                    touching = true;
                    jumpTo(event.getY());
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (touching) {
                    jumpTo(event.getY());
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (touching) {
                    touching = false;
                    currentSection = -1;
                    listView.invalidate();
                    return true;
                }
                break;
        }
        return false;
    }

    private void jumpTo(float y) {
        Object[] sections = getSections();
        if (sections.length == 0)
            return;
        int section = (int) ((y - barRect.top) / barRect.height() * sections.length);
        currentSection = Math.max(0, Math.min(sections.length - 1, section));
        listView.setSelection(indexer.getPositionForSection(currentSection));
        listView.invalidate();
    }
}
