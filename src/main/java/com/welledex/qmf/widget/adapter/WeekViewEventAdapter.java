package com.welledex.qmf.widget.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.EventRenderer;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.welledex.qmf.App;
import com.welledex.qmf.FavoritesList;
import com.welledex.qmf.R;
import com.welledex.qmf.model.Performance;
import com.welledex.qmf.model.ScheduleDay;
import com.welledex.qmf.model.Venue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Displays a series of performances on a single day, along with some descriptive headers, in a
 * WeekView.
 */
public class WeekViewEventAdapter implements WeekView.MonthChangeListener, DateTimeInterpreter, EventRenderer {
	
	private Date date;
	private List<Venue> venues;
	private List<Event> events;
	/**
	 * minHour and maxHour are the earliest start hour and the latest end hour across the events.
	 * While no events have been seen, both are -1.
	 */
	private int minHour;
	private int maxHour;
	private Paint eventBackgroundPaint;
	private TextPaint eventTextPaint;
	private Bitmap favoriteIndicator;
	private Paint favoriteIndicatorPaint;
	
	/**
	 * @param venues List of all of the venues that may feature events on this day.
	 * @param date The date being displayed.
	 */
	public WeekViewEventAdapter(List<Venue> venues, Date date) {
		this.date = date;
		this.venues = venues;
		
		eventBackgroundPaint = new Paint();
		eventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
		eventTextPaint.setStyle(Paint.Style.FILL);
        eventTextPaint.setColor(Color.WHITE);
        eventTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, App.getContext().getResources().getDisplayMetrics()));
        
        favoriteIndicatorPaint = new Paint();
        favoriteIndicatorPaint.setAlpha(0xCC);
        favoriteIndicator = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.ic_star_selected);
        
        reloadEvents();
	}
	
	/**
	 * Configures a new WeekView instance to display the data provided in this adapter.
	 */
	public void configureView(WeekView view) {
		view.setMonthChangeListener(this);
		view.setDateTimeInterpreter(this);
		view.setEventRenderer(this);
		view.setMaxDate(Calendar.getInstance());
		// Each WeekView day is a page: day 0 is the favourites, and day i is venues[i-1]. That
		// gives venues.size()+1 pages.
		view.setMinDate(makeFakeDateForPage(0));
		view.setMaxDate(makeFakeDateForPage(venues.size()));
		view.setMaxHour(23);
		view.setMinHour(minHour);
		view.setMaxHour(maxHour);
		view.notifyDatasetChanged();
	}
	
	/**
	 * Updates the internally cached list of events from the user's list of favorite performances
	 * and the underlying list of venues.  Useful when the user's favorite performance list has 
	 * been changed.
	 */
	public void reloadEvents() {
		Set<Performance> favoritePerformances = FavoritesList.getPerformances();
		
		events = new ArrayList<Event>();
		minHour = -1;
		maxHour = -1;
		// i starts at 1 because page 0 is reserved for favourites. It is also passed to Event as
		// the page.
		for (long i = 1; i <= venues.size(); i++) {
			Venue venue = venues.get((int)i-1);
			ScheduleDay day = venue.getScheduleDayByDate(date);
			if (day == null)
				continue;
			
			for (Performance performance : day.getPerformances()) {
				Event event = new Event(performance, i);
				events.add(event);
				// A favourite performance produces two events: one on its venue page with the
				// star, and one on page 0. Both have the same hours, so using the page-0 copy for
				// the hour range changes nothing.
				if (favoritePerformances.contains(performance)) {
					event.setIsFavorite(true);
					event = new Event(performance, 0);
					event.setIsFavorite(true);
					events.add(event);
				}
				
				// Only hours are kept. An event ending at 22:30 gives a maxHour of 22, and one
				// clamped to 23:59 gives 23.
				int perfMinHour = event.getStartTime().get(Calendar.HOUR_OF_DAY);
				int perfMaxHour = event.getEndTime().get(Calendar.HOUR_OF_DAY);
				// A minHour of -1 means no event has been seen yet.
				if (minHour < 0 || perfMinHour < minHour)
					minHour = perfMinHour;
				if (perfMaxHour > maxHour)
					maxHour = perfMaxHour;
			}
		}
		
		// When there are no events on this date, the whole day is shown.
		if (minHour == -1) {
			minHour = 0;
			maxHour = 23;
		}
	}
	
	@Override
	public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {
		List<WeekViewEvent> filteredEvents = new ArrayList<WeekViewEvent>();
		
		for (Event event : events) {
			Calendar startTime = event.getStartTime();
			// Calendar.MONTH is zero-based, while newMonth is compared as one-based.
			if (startTime.get(Calendar.YEAR) == newYear &&
					startTime.get(Calendar.MONTH) + 1 == newMonth)
				filteredEvents.add(event);
		}
		
		return filteredEvents;
	}

	@Override
	public String interpretDate(Calendar date) {
		// Page 0 is labelled as the user's schedule, and pages 1..size are venue names. Anything
		// else gets an empty label.
		int page = (int)getPageForFakeDate(date);
		
		if (page == 0)
			return "Your Schedule";
		else if (page > 0 && page <= venues.size())
			return venues.get(page - 1).getName();
		else return "";
	}

	@Override
	public String interpretTime(int hour) {
	    // 12-hour labels: 0 gives "12 AM", 12 gives "12 PM", 13 gives "01 PM".
	    String AM_PM = (hour >= 0 && hour < 12) ? "AM" : "PM";
		if (hour == 0)
			hour = 12;
	    return String.format("%02d %s", hour > 12 ? hour-12 : hour, AM_PM);
	}

	@Override
	public void renderEvent(WeekViewEvent myEvent, Canvas canvas, RectF originalRect, RectF rect) {
		Event event = (Event)myEvent;
		// A colour of 0 means the performance set none, so a fixed default colour is used.
		eventBackgroundPaint.setColor(event.getColor() == 0 ? Color.parseColor("#9fc6e7") : event.getColor());
		canvas.drawRect(rect, eventBackgroundPaint);
		
		if (event.isFavorite()) {
			// The star is positioned from originalRect, 10 px in from its top-right corner, and
			// clipped to rect so it never draws beyond it.
			float right = originalRect.right;
			float top = originalRect.top;
			
			canvas.save();
			canvas.clipRect(rect);
			canvas.drawBitmap(favoriteIndicator, right - favoriteIndicator.getWidth() - 10, top + 10, favoriteIndicatorPaint);
			canvas.restore();
		}
		
		// Leaves 8 px of padding on each side. Boxes narrower than 16 px get only a background.
		int width = ((int)originalRect.width() - 16);
		if (width < 0)
			return;
		
		CharSequence text = event.getName();
		StaticLayout staticLayout = new StaticLayout(text, eventTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		int height = ((int)originalRect.height() - 16);
		// Average height of one line of the unclipped layout.
		int lineHeight = staticLayout.getHeight() / staticLayout.getLineCount();
		StaticLayout finalLayout;
		
		// Three cases: several lines fit but not all, everything fits, or not even one full line
		// fits.
		if (lineHeight < height && staticLayout.getHeight() > height) {
			// Ellipsize to the total width of the lines that fit in the available height
			int numLines = (int)Math.floor((staticLayout.getLineCount() * height) / staticLayout.getHeight());
			float availableWidth = numLines * width;
			text = TextUtils.ellipsize(text, eventTextPaint, availableWidth, TextUtils.TruncateAt.END);
			finalLayout = new StaticLayout(text, eventTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
		}
		else if (lineHeight < height)
			finalLayout = staticLayout;
		else {
			// Nothing fits, so the text is cut to a single ellipsized line.
			text = TextUtils.ellipsize(text, eventTextPaint, width, TextUtils.TruncateAt.END);
			finalLayout = new StaticLayout(text, eventTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 1, false);
		}
		
		// The 8 px offset matches the 16 px subtracted from the width and height above.
		float y = originalRect.top + 8;
		float x = originalRect.left + 8;
		canvas.save();
		canvas.clipRect(rect);
		canvas.translate(x, y);
		finalLayout.draw(canvas);
		canvas.restore();
	}
	
	/**
	 * Converts a page index (i.e. the day number this day is from the beginning) to a fake date.
	 * The fake date will be seen to be on 1/1/1970, but the day number and time will be correct.
	 */
	public static Calendar makeFakeDateForPage(long page) {
		Calendar result = Calendar.getInstance();
		// page is a long, so the product doesn't overflow int. Page 3 gives 259,200,000 ms. The
		// fields below are then set in the local time zone.
		result.setTimeInMillis(page*24*60*60*1000);  //0 is Jan 1, 1970
		result.set(Calendar.HOUR_OF_DAY, 0);  //Set 00:00:00
		result.set(Calendar.MINUTE, 0);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		return result;
	}
	
	/**
	 * Converts a fake date back into a page index. Ignores the time portion of the date.
	 */
	public static long getPageForFakeDate(Calendar fakeDate) {
		// Whole days since page 0, truncated, so any time within a page maps back to that page.
		long millis = fakeDate.getTimeInMillis() - makeFakeDateForPage(0).getTimeInMillis();
		return TimeUnit.DAYS.convert(millis, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Custom WeekViewEvent implementation for performance objects.
	 */
	public static class Event extends WeekViewEvent {
		
		private Performance performance; //The original performance object
		private boolean isFavorite = false;
		private long page; //The index from the start of the venues list corresponding to the venue this event takes place at.  Page 0 is the "favorites" list.
		
		/**
		 * @param performance The performance to create an event for.
		 * @param page The index from the start of the venues list corresponding to the venue this event takes place at.  Page 0 is the "favorites" list.
		 */
		public Event(Performance performance, long page) {
			this.performance = performance;
			this.page = page;
			
			// Only the start hour and minute and the duration are kept; the calendar date is
			// replaced by the page's date.
			Calendar originalStart = ScheduleDay.makeCalendar(performance.getStartDate());
			Calendar originalEnd = ScheduleDay.makeCalendar(performance.getEndDate());

			Calendar fakeStart = makeFakeDateForPage(page);
			fakeStart.set(Calendar.HOUR_OF_DAY, originalStart.get(Calendar.HOUR_OF_DAY));
			fakeStart.set(Calendar.MINUTE, originalStart.get(Calendar.MINUTE));
			Calendar fakeEnd = (Calendar)fakeStart.clone();
			fakeEnd.add(Calendar.MILLISECOND, (int)(originalEnd.getTimeInMillis() - originalStart.getTimeInMillis()));
			// Example: a start at 22:00 with 3 hours' duration would end at 01:00 on the next day,
			// so the end is clamped to 23:59.
			if (fakeStart.get(Calendar.DAY_OF_MONTH) != fakeEnd.get(Calendar.DAY_OF_MONTH)) {  //An event can last no longer than one day
				fakeEnd = (Calendar)fakeStart.clone();  //The event will be treated as lasting until 23:59 on its starting day
				fakeEnd.set(Calendar.HOUR_OF_DAY, 23);
				fakeEnd.set(Calendar.MINUTE, 59);
			}
			
			setStartTime(fakeStart);
			setEndTime(fakeEnd);
			setColor(performance.getDisplayColor());
			setName(performance.getDisplayName());
		}
		
		public Performance getPerformance() {
			return performance;
		}
		
		public long getPage() {
			return page;
		}
		
		public boolean isFavorite() {
			return isFavorite;
		}
		
		public void setIsFavorite(boolean flag) {
			isFavorite = flag;
		}
	}
}
