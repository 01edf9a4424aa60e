/*
 * Stand-in for the week-view calendar library's WeekView, in the modified form the app calls (not
 * served by any registry): a plain one-day view. A title row shows the day through the
 * DateTimeInterpreter; below it the hour rows run from the min to the max hour, labelled in a time
 * column, and the day's events (from the MonthChangeListener) are laid out by time, overlapping
 * ones side by side, each drawn through the EventRenderer. A tap or long press on an event goes to
 * its listener; a vertical drag scrolls the hours; a horizontal drag of a quarter of the width (or
 * a fling, when enabled) moves one day, never past the min and max dates.
 *
 * Geometry: the title row is HEADER_DP tall, the time column TIME_DP wide, each hour HOUR_DP tall.
 * An event's rectangle spans, in its column's share of the width right of the time column, from
 * headerHeight + (start - first visible hour) * hourHeight to the same for its end (hours with
 * minutes as fractions), less GAP_DP on the right and at the bottom.
 */
package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class WeekView extends View {
    private static final int HEADER_DP = 40, TIME_DP = 56, HOUR_DP = 60, GAP_DP = 1;

    public interface MonthChangeListener {
        /** newMonth is one-based. */
        List<WeekViewEvent> onMonthChange(int newYear, int newMonth);
    }

    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    public interface EventLongPressListener {
        void onEventLongPress(WeekViewEvent event, RectF eventRect);
    }

    private final float headerHeight, timeWidth, hourHeight, gap;
    private final Paint linePaint = new Paint(), headerPaint = new Paint(), eventPaint = new Paint();
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG), titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint eventTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private MonthChangeListener monthChangeListener;
    private DateTimeInterpreter dateTimeInterpreter;
    private EventRenderer eventRenderer;
    private EventClickListener eventClickListener;
    private EventLongPressListener eventLongPressListener;
    private boolean horizontalFlingEnabled = true;
    /** All at midnight; day is null until a day is chosen or laid out. */
    private Calendar minDate, maxDate, day;
    private int minHour = 0, maxHour = 23;
    /** The hour at the top of the grid, minutes as a fraction. */
    private double firstHour;
    /** The events the listener gave for loadedMonth (year * 12 + zero-based month; -1 for none). */
    private List<WeekViewEvent> monthEvents;
    private int loadedMonth = -1;
    /** Null until a drag has chosen its direction. */
    private Boolean horizontalDrag;
    private float dragX;

    public WeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerHeight = dp(HEADER_DP);
        timeWidth = dp(TIME_DP);
        hourHeight = dp(HOUR_DP);
        gap = dp(GAP_DP);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
        labelPaint.setTextSize(textSize);
        labelPaint.setColor(Color.DKGRAY);
        titlePaint.setTextSize(textSize * 4 / 3);
        titlePaint.setColor(Color.BLACK);
        eventTextPaint.setTextSize(textSize);
        eventTextPaint.setColor(Color.BLACK);
        linePaint.setColor(Color.LTGRAY);
        headerPaint.setColor(0xFFEEEEEE);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                horizontalDrag = null;
                dragX = 0;
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                EventRect hit = eventAt(e.getX(), e.getY());
                if (hit != null && eventClickListener != null)
                    eventClickListener.onEventClick(hit.event, hit.rect);
                return hit != null;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                EventRect hit = eventAt(e.getX(), e.getY());
                if (hit != null && eventLongPressListener != null)
                    eventLongPressListener.onEventLongPress(hit.event, hit.rect);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (horizontalDrag == null)
                    horizontalDrag = Math.abs(distanceX) > Math.abs(distanceY);
                if (horizontalDrag)
                    dragX += distanceX;
                else
                    goToHour(firstHour + distanceY / hourHeight);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (horizontalFlingEnabled && Boolean.TRUE.equals(horizontalDrag)) {
                    dragX = 0;
                    moveDays(velocityX < 0 ? 1 : -1);
                }
                return true;
            }
        });
    }

    public void setMonthChangeListener(MonthChangeListener listener) {
        monthChangeListener = listener;
        notifyDatasetChanged();
    }

    public void setDateTimeInterpreter(DateTimeInterpreter interpreter) {
        dateTimeInterpreter = interpreter;
        invalidate();
    }

    public void setEventRenderer(EventRenderer renderer) {
        eventRenderer = renderer;
        invalidate();
    }

    public void setOnEventClickListener(EventClickListener listener) {
        eventClickListener = listener;
    }

    public void setEventLongPressListener(EventLongPressListener listener) {
        eventLongPressListener = listener;
    }

    public void setHorizontalFlingEnabled(boolean enabled) {
        horizontalFlingEnabled = enabled;
    }

    /** The colour of event names drawn while no EventRenderer is set. */
    public void setEventTextColor(int color) {
        eventTextPaint.setColor(color);
        invalidate();
    }

    public void setMinDate(Calendar date) {
        Calendar min = midnight(date);
        if (maxDate != null && min.after(maxDate))
            throw new IllegalArgumentException("minDate is after maxDate");
        minDate = min;
        keepDayInRange();
    }

    public void setMaxDate(Calendar date) {
        Calendar max = midnight(date);
        if (minDate != null && max.before(minDate))
            throw new IllegalArgumentException("maxDate is before minDate");
        maxDate = max;
        keepDayInRange();
    }

    public void setMinHour(int hour) {
        if (hour < 0 || hour > maxHour)
            throw new IllegalArgumentException("minHour must be from 0 to maxHour");
        minHour = hour;
        goToHour(firstHour);
    }

    public void setMaxHour(int hour) {
        if (hour < minHour || hour > 23)
            throw new IllegalArgumentException("maxHour must be from minHour to 23");
        maxHour = hour;
        goToHour(firstHour);
    }

    /** Asks the MonthChangeListener for the events again. */
    public void notifyDatasetChanged() {
        loadedMonth = -1;
        monthEvents = null;
        invalidate();
    }

    /** Shows the day of the given date; a date outside the min and max dates is refused. */
    public void goToDate(Calendar date) {
        Calendar target = midnight(date);
        if ((minDate != null && target.before(minDate)) || (maxDate != null && target.after(maxDate)))
            return;
        day = target;
        invalidate();
    }

    /** Scrolls so the given hour (minutes as a fraction) is at the top, as far as the hours allow. */
    public void goToHour(double hour) {
        double gridHours = Math.max(0, getHeight() - headerHeight) / hourHeight;
        double last = Math.max(minHour, Math.min(maxHour, maxHour + 1 - gridHours));
        firstHour = Math.max(minHour, Math.min(hour, last));
        invalidate();
    }

    public double getFirstVisibleHour() {
        return firstHour;
    }

    /** The day shown, or null before one is chosen or laid out. */
    public Calendar getFirstVisibleDay() {
        return day == null ? null : (Calendar) day.clone();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        shownDay();
        goToHour(firstHour);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestures.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(dragX) > getWidth() / 4f)
            moveDays(dragX > 0 ? 1 : -1);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        canvas.save();
        canvas.clipRect(0, headerHeight, width, height);
        for (int hour = minHour; hour <= maxHour + 1; hour++) {
            float y = (float) (headerHeight + (hour - firstHour) * hourHeight);
            canvas.drawLine(0, y, width, y, linePaint);
            if (hour <= maxHour) {
                String label = dateTimeInterpreter != null ? dateTimeInterpreter.interpretTime(hour) : String.format("%02d:00", hour);
                canvas.drawText(label, gap * 4, y + labelPaint.getTextSize() + gap * 4, labelPaint);
            }
        }
        canvas.drawLine(timeWidth, headerHeight, timeWidth, height, linePaint);
        RectF grid = new RectF(timeWidth, headerHeight, width, height);
        canvas.clipRect(grid);
        for (EventRect r : eventRects()) {
            RectF visible = new RectF(r.rect);
            if (!visible.intersect(grid))
                continue;
            if (eventRenderer != null)
                eventRenderer.renderEvent(r.event, canvas, visible, r.rect);
            else {
                eventPaint.setColor(r.event.getColor());
                canvas.drawRect(r.rect, eventPaint);
                if (r.event.getName() != null)
                    canvas.drawText(r.event.getName(), visible.left + gap * 4, visible.top + eventTextPaint.getTextSize() + gap * 4, eventTextPaint);
            }
        }
        canvas.restore();

        canvas.drawRect(0, 0, width, headerHeight, headerPaint);
        Calendar shown = shownDay();
        String title = dateTimeInterpreter != null ? dateTimeInterpreter.interpretDate((Calendar) shown.clone())
                : DateFormat.getDateInstance().format(shown.getTime());
        canvas.drawText(title, (width - titlePaint.measureText(title)) / 2, (headerHeight + titlePaint.getTextSize()) / 2, titlePaint);
    }

    private float dp(int value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private static Calendar midnight(Calendar date) {
        Calendar result = (Calendar) date.clone();
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    private void keepDayInRange() {
        if (day != null && minDate != null && day.before(minDate))
            day = (Calendar) minDate.clone();
        if (day != null && maxDate != null && day.after(maxDate))
            day = (Calendar) maxDate.clone();
        invalidate();
    }

    /** The day shown; before one is chosen, today moved into the min and max dates. */
    private Calendar shownDay() {
        if (day == null) {
            day = midnight(Calendar.getInstance());
            keepDayInRange();
        }
        return day;
    }

    private void moveDays(int count) {
        Calendar target = (Calendar) shownDay().clone();
        target.add(Calendar.DAY_OF_MONTH, count);
        goToDate(target);
    }

    /** The hour of time on the shown day, minutes as a fraction; a later day gives 24. */
    private static double hourOf(Calendar time, Calendar shown) {
        if (midnight(time).after(shown))
            return 24;
        return time.get(Calendar.HOUR_OF_DAY) + time.get(Calendar.MINUTE) / 60d;
    }

    /** The topmost event whose rectangle holds the point, or null. */
    private EventRect eventAt(float x, float y) {
        if (x < timeWidth || y < headerHeight)
            return null;
        List<EventRect> rects = eventRects();
        for (int i = rects.size() - 1; i >= 0; i--) {
            if (rects.get(i).rect.contains(x, y))
                return rects.get(i);
        }
        return null;
    }

    /**
     * Lays out the shown day's events by time. Events that overlap, directly or through others,
     * form a group that shares the width in as many columns as it needs.
     */
    private List<EventRect> eventRects() {
        Calendar shown = shownDay();
        int month = shown.get(Calendar.YEAR) * 12 + shown.get(Calendar.MONTH);
        if (month != loadedMonth && monthChangeListener != null) {
            monthEvents = monthChangeListener.onMonthChange(shown.get(Calendar.YEAR), shown.get(Calendar.MONTH) + 1);
            loadedMonth = month;
        }
        List<EventRect> result = new ArrayList<>();
        if (monthEvents == null)
            return result;
        List<EventRect> dayEvents = new ArrayList<>();
        for (WeekViewEvent event : monthEvents) {
            if (midnight(event.getStartTime()).getTimeInMillis() == shown.getTimeInMillis())
                dayEvents.add(new EventRect(event, hourOf(event.getStartTime(), shown), hourOf(event.getEndTime(), shown)));
        }
        Collections.sort(dayEvents, (a, b) -> Double.compare(a.start, b.start));

        List<EventRect> group = new ArrayList<>();
        List<Double> columnEnds = new ArrayList<>();
        double groupEnd = 0;
        for (EventRect r : dayEvents) {
            if (!group.isEmpty() && r.start >= groupEnd) {
                placeGroup(group, columnEnds.size(), result);
                group.clear();
                columnEnds.clear();
            }
            int column = 0;
            while (column < columnEnds.size() && columnEnds.get(column) > r.start)
                column++;
            if (column == columnEnds.size())
                columnEnds.add(r.end);
            else
                columnEnds.set(column, r.end);
            r.column = column;
            groupEnd = group.isEmpty() ? r.end : Math.max(groupEnd, r.end);
            group.add(r);
        }
        placeGroup(group, columnEnds.size(), result);
        return result;
    }

    private void placeGroup(List<EventRect> group, int columns, List<EventRect> result) {
        float columnWidth = (getWidth() - timeWidth) / Math.max(1, columns);
        for (EventRect r : group) {
            float left = timeWidth + r.column * columnWidth;
            float top = (float) (headerHeight + (r.start - firstHour) * hourHeight);
            float bottom = (float) (headerHeight + (r.end - firstHour) * hourHeight);
            r.rect = new RectF(left, top, left + columnWidth - gap, bottom - gap);
            result.add(r);
        }
    }

    private static class EventRect {
        final WeekViewEvent event;
        final double start, end;
        int column;
        RectF rect;

        EventRect(WeekViewEvent event, double start, double end) {
            this.event = event;
            this.start = start;
            this.end = end;
        }
    }
}
