/*
 * Shows the schedule as a calendar for one day at a time: an action-bar spinner picks the day, and
 * the calendar's horizontal pages hold the favorites page and then one page per listed venue.
 * reloadData loads the days and venues and fills the spinner. Picking a day in onItemSelected
 * builds a WeekViewEventAdapter for that day and shows the calendar. Requests to show a day, venue
 * or performance that arrive before the calendar can show them are held in dayToSelect,
 * venueIdToSelect and performanceToSelect, and handled later. storeState copies the hour, page and
 * day into the saved fields, which go to the instance state and to shared preferences and come
 * back in onViewCreated.
 */
package com.welledex.qmf.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.welledex.qmf.App;
import com.welledex.qmf.AppFragment;
import com.welledex.qmf.DataStoreManager;
import com.welledex.qmf.FavoritesList;
import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.activity.ArtistActivity;
import com.welledex.qmf.activity.PerformanceActivity;
import com.welledex.qmf.model.Performance;
import com.welledex.qmf.model.ScheduleDay;
import com.welledex.qmf.model.Venue;
import com.welledex.qmf.widget.adapter.WeekViewEventAdapter;
import com.welledex.util.DateTool;
import com.welledex.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Shows the schedule for one day at a time. The calendar view's pages are fake dates:
 * - Page 0: the favorites page
 * - Pages 1..n: one page for each listed venue
 */
public class ScheduleFragment extends AppFragment implements WeekView.EventClickListener, WeekView.EventLongPressListener, AdapterView.OnItemSelectedListener {
    private final static String TAG = "ScheduleFragment";

    private final static String MENU_ITEM_ADD_FAVORITE = "Add to your schedule";
    private final static String MENU_ITEM_REMOVE_FAVORITE = "Remove from your schedule";
    private final static String MENU_ITEM_FAVORITES = "Your Schedule";
    private final static String STATE_HOUR_OFFSET = "ScheduleFragment.HourOffset";
    private final static String STATE_CALENDAR_INDEX = "ScheduleFragment.CalendarIndex";
    private final static String STATE_DAY_INDEX = "ScheduleFragment.DayIndex";

    private MenuItem daySelectorItem;
    private Spinner daySelector;
    private ArrayAdapter<String> daySelectorAdapter;
    private WeekView calendarView;
    private TextView noScheduleMessage;
    private List<Venue> allVenues;
    private List<Calendar> dayCals;
    private List<String> dayLabels;
    private WeekViewEventAdapter adapter;
    private BroadcastReceiver favoritesChangedReceiver;

    /**
     * First visible hour as a fraction, for example 9.5 for 09:30; it is written to the Bundle as
     * a double and to preferences as a float.
     */
    private double savedHourOffset = 0;
    /**
     * Calendar page to restore; the default 1 is the first venue page, since page 0 is favorites.
     */
    private int savedCalendarIndex = 1;
    private int savedDayIndex = 0;
    /**
     * A venue, performance or day requested before the calendar could show it, kept until
     * onItemSelected or reloadData acts on it and then cleared.
     */
    private Long venueIdToSelect = null;
    private Performance performanceToSelect = null;
    /**
     * The performance that was long-pressed; it is set before the context menu opens because
     * onCreateContextMenu reads it.
     */
    private Performance contextMenuPerformance = null;
    private Calendar dayToSelect = null;


    public ScheduleFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Registered in onCreate and unregistered in onDestroy, so it outlives the view; the
        // visibility check skips the update while no day has been picked, because adapter is
        // assigned only in onItemSelected, which is also where the calendar is made visible.
        favoritesChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (calendarView != null && calendarView.getVisibility() == View.VISIBLE) {
                    // The page and hour are captured before the events are rebuilt, then put back,
                    // so a favorites change does not move the user's place.
                    storeState();
                    adapter.reloadEvents();
                    adapter.configureView(calendarView);
                    restoreScrollPosition();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(FavoritesList.ACTION_FAVORITES_UPDATED);
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(favoritesChangedReceiver, filter);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (favoritesChangedReceiver != null) {
            LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(favoritesChangedReceiver);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_schedule, container, false);

        noScheduleMessage = view.findViewById(R.id.no_schedule_message);
        calendarView = view.findViewById(R.id.calendar);
        calendarView.setOnEventClickListener(this);
        calendarView.setEventLongPressListener(this);
        calendarView.setHorizontalFlingEnabled(false);
        // Hidden until a day is picked in onItemSelected, which gives it an adapter.
        calendarView.setVisibility(View.INVISIBLE);
        calendarView.setEventTextColor(getActivity().getResources().getColor(R.color.event_primary_text));

        // Built with the action bar's themed context because onCreateOptionsMenu puts it in the
        // action bar as an action view.
        daySelector = new Spinner(getAppActivity().getSupportActionBar().getThemedContext());
        daySelector.setOnItemSelectedListener(this);
        daySelectorAdapter = new ArrayAdapter<String>(getActivity(), R.layout.action_bar_spinner_item);
        daySelector.setAdapter(daySelectorAdapter);

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A saved Bundle wins over preferences; when neither has a saved hour, the field defaults
        // stay (hour 0, page 1, day 0).
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_HOUR_OFFSET)) {
            savedHourOffset = savedInstanceState.getDouble(STATE_HOUR_OFFSET, 0d);
            savedCalendarIndex = savedInstanceState.getInt(STATE_CALENDAR_INDEX, 1);
            savedDayIndex = savedInstanceState.getInt(STATE_DAY_INDEX, 0);
        }
        else {
            SharedPreferences prefs = App.getPreferences();
            if (prefs.contains(STATE_HOUR_OFFSET)) {
                // The hour is stored in preferences as a float, so it is read back with getFloat
                // and widened to double.
                savedHourOffset = prefs.getFloat(STATE_HOUR_OFFSET, 0f);
                savedCalendarIndex = prefs.getInt(STATE_CALENDAR_INDEX, 1);
                savedDayIndex = prefs.getInt(STATE_DAY_INDEX, 0);
            }
        }

        reloadData();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The menu is only filled once days are loaded; reloadData calls
        // supportInvalidateOptionsMenu so this runs again with the new data.
        if (dayCals != null && dayCals.size() > 0) {
            if (dayCals.size() > 1) {
                daySelectorItem = menu.add("Select Day");
                MenuItemCompat.setShowAsAction(daySelectorItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
                MenuItemCompat.setActionView(daySelectorItem, daySelector);
            }

            menu.add(MENU_ITEM_FAVORITES);
            if (allVenues != null) {
                // Venues are added in allVenues order, which is the order onOptionsItemSelected
                // counts pages in.
                for (Venue venue : allVenues) {
                    menu.add(venue.getName());
                }
            }

            //With only one day there is no day selector in the menu, so select that day directly
            if (dayCals.size() == 1) {
                // The selection is posted so it runs after menu creation ends; a Handler built
                // without a Looper uses the calling thread's one.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onItemSelected(daySelector, null, 0, 0);
                    }
                });
            }
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The day item only hosts the spinner, which handles its own selection, so there is
        // nothing to do here.
        if (item == daySelectorItem)
            return true;
        else if (item.getTitle().equals(MENU_ITEM_FAVORITES)) {
            goToPage(0);
            return true;
        }
        else if (allVenues != null) {
            // Items are matched by title, so with two venues of the same name the first wins, and
            // a venue titled like the favorites item goes to page 0; page n is the nth venue.
            int position = 1;
            for (Venue venue : allVenues) {
                if (venue.getName().equals(item.getTitle())) {
                    goToPage(position);
                    return true;
                }
                position++;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (contextMenuPerformance != null) {
            // Only one item is offered, chosen by whether the performance is already a favorite.
            if (FavoritesList.hasPerformance(contextMenuPerformance))
                menu.add(MENU_ITEM_REMOVE_FAVORITE);
            else
                menu.add(MENU_ITEM_ADD_FAVORITE);
        }
        else
            super.onCreateContextMenu(menu, v, menuInfo);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (contextMenuPerformance != null) {
            // The choice is identified by its title text, matching the strings added in
            // onCreateContextMenu.
            if (item.getTitle().equals(MENU_ITEM_ADD_FAVORITE))
                FavoritesList.addPerformance(contextMenuPerformance);
            else if (item.getTitle().equals(MENU_ITEM_REMOVE_FAVORITE))
                FavoritesList.removePerformance(contextMenuPerformance);
            // Cleared so a later context menu not opened by a long press falls through to the
            // superclass.
            contextMenuPerformance = null;
            return true;
        }
        else
            return super.onContextItemSelected(item);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Refreshes the saved fields from the live views before they are written.
        storeState();
        outState.putDouble(STATE_HOUR_OFFSET, savedHourOffset);
        outState.putInt(STATE_CALENDAR_INDEX, savedCalendarIndex);
        outState.putInt(STATE_DAY_INDEX, savedDayIndex);
    }


    @Override
    public void onPause() {
        super.onPause();
        storeState();

        SharedPreferences prefs = App.getPreferences();
        SharedPreferences.Editor prefEditor = prefs.edit();
        // apply() writes in the background, so onPause does not wait for the disk.
        prefEditor.putFloat(STATE_HOUR_OFFSET, (float)savedHourOffset);
        prefEditor.putInt(STATE_CALENDAR_INDEX, savedCalendarIndex);
        prefEditor.putInt(STATE_DAY_INDEX, savedDayIndex);
        prefEditor.apply();
    }


    @Override
    public void onDataSetUpdated() {
        super.onDataSetUpdated();
        // Capturing the current day index first lets reloadData reselect the same day after the
        // data changes.
        storeState();
        reloadData();
    }


    public void reloadData() {
        //Fetch the schedule days
        List<ScheduleDay> days = DataStoreManager.getInstance().getDataAccessSession().getScheduleDayDao().loadAll();
        // Days are cut to midnight and then compared with Calendar.equals, so two schedule rows on
        // the same date give one entry; the list is then sorted by time.
        dayCals = new ArrayList<>();
        for (ScheduleDay day : days) {
            Calendar dayCal = ScheduleDay.makeCalendar(day.getDay());
            DateTool.setMidnight(dayCal);

        boolean alreadyListed = false;
            for (Calendar otherDay : dayCals) {
                if (otherDay.equals(dayCal)) {
                    alreadyListed = true;
                    break;
                }
            }
            if (!alreadyListed) {
                dayCals.add(dayCal);
            }
        }
        Collections.sort(dayCals);
        dayLabels = new ArrayList<>();
        for (Calendar day : dayCals) {
            // Labels are US weekday names, for example "Friday", in the same order as dayCals, so
            // spinner position n is dayCals[n].
            dayLabels.add(day.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US));
        }

        //Fetch the venues
        allVenues = new ArrayList<Venue>();
        List<Venue> venues = DataStoreManager.getInstance().getDataAccessSession().getVenueDao().loadAll();
        for (Venue venue : venues) {
            // Unlisted venues get no page; the sort sets the page order, with venue index i on
            // page i + 1.
            if (!venue.getUnlisted())
                allVenues.add(venue);
        }
        Collections.sort(allVenues);

        //Show/hide the message if there's no schedule to display
        if (days.size() > 0 && allVenues.size() > 0) {
            // The schedule shows only when there is at least one day and one listed venue;
            // otherwise the calendar is hidden along with the spinner.
            noScheduleMessage.setVisibility(View.INVISIBLE);
            daySelector.setVisibility(View.VISIBLE);
        }
        else {
            noScheduleMessage.setVisibility(View.VISIBLE);
            daySelector.setVisibility(View.INVISIBLE);
            calendarView.setVisibility(View.INVISIBLE);
        }

        daySelectorAdapter.replaceArray(dayLabels);
        // getAppActivity can be null while the fragment is detached, so the menu rebuild is
        // skipped then.
        if (getAppActivity() != null) {
            getAppActivity().supportInvalidateOptionsMenu();
        }

        // A pending day request wins over the saved index; a saved index no longer in range, such
        // as 3 when only 2 days remain, selects nothing.
        if (dayToSelect != null) {
            selectDay(dayToSelect);
            dayToSelect = null;
        }
        else if (savedDayIndex >= 0 && savedDayIndex < dayLabels.size()) {
            // The spinner stays silent when the shown day keeps its place, so the calendar is
            // rebuilt here from the new venues and performances.
            boolean sameDayShown = calendarView.getVisibility() == View.VISIBLE
                    && daySelector.getSelectedItemPosition() == savedDayIndex;
            daySelector.setSelection(savedDayIndex);
            if (sameDayShown)
                onItemSelected(daySelector, null, savedDayIndex, 0);
        }
    }


    public void selectDay(Calendar day) {
        // Before reloadData has run there is no day list, so the day is held and reloadData
        // selects it.
        if (dayCals == null) {
            dayToSelect = day;
        }
        else {
            for (int c = 0; c < dayCals.size(); c++) {
                if (DateTool.isSameCalendarDay(dayCals.get(c), day)) {
                    // Changing the spinner position leads to onItemSelected, which rebuilds the
                    // calendar; a day not on the schedule is only logged.
                    daySelector.setSelection(c);
                    return;
                }
            }
            Log.e(TAG, "selectDay: Unable to find day " + day + " on schedule");
        }
    }


    public void selectVenue(Long venueId) {
        // While no calendar is showing, the id is held and onItemSelected applies it after the
        // next day is built.
        if (allVenues == null || calendarView == null || calendarView.getVisibility() != View.VISIBLE) {
            venueIdToSelect = venueId;
        }
        else {
            for (int r = 0; r < allVenues.size(); r++) {
                if (allVenues.get(r).getId().equals(venueId)) {
                    // Page is the list index plus one, because page 0 is favorites: the venue at
                    // index 2 is on page 3.
                    goToPage(r + 1);
                    return;
                }
            }
            Log.e(TAG, "selectVenue: Unable to find venue " + venueId + " on schedule");
        }
    }


    public void selectPerformance(Long performanceId) {
        // Looks up the performance by id; an unknown id is only logged.
        Performance performance = DataStoreManager.getInstance().getDataAccessSession().getPerformanceDao().load(performanceId);
        if (performance != null) {
            selectPerformance(performance);
        }
        else {
            Log.e(TAG, "selectPerformance: No performance exists with ID " + performanceId);
        }
    }


    public void selectPerformance(Performance performance) {
        Calendar selDay = getSelectedDay();
        Calendar perfDay = ScheduleDay.makeCalendar(performance.getScheduleDay().getDay());
        // If the performance is on another day, it is held and that day is selected;
        // onItemSelected then calls this method again once that day's calendar exists.
        if (selDay == null || !DateTool.isSameCalendarDay(selDay, perfDay)) {
            performanceToSelect = performance;
            selectDay(perfDay);
            return;
        }

        //If this performance is not on the currently selected venue, then change the selected venue
        Venue selVenue = getSelectedVenue();
        if (selVenue == null || !selVenue.getId().equals(performance.getVenueId())) {
            selectVenue(performance.getVenueId());
        }

        // If the calendar cannot scroll yet, the performance is held for onItemSelected.
        if (dayCals == null || allVenues == null || calendarView == null || calendarView.getVisibility() != View.VISIBLE) {
            performanceToSelect = performance;
        }
        else {
            //If this performance is already on the currently selected weekview page, then scroll to
            //the correct start time
            Calendar startCal = performance.getStartCalendarDate();
            // Minutes become a fraction of an hour with floating division: a 14:30 start scrolls
            // to 14.5.
            calendarView.goToHour(startCal.get(Calendar.HOUR_OF_DAY) + startCal.get(Calendar.MINUTE) / 60d);
        }
    }


    public Calendar getSelectedDay() {
        if (dayCals == null || daySelector == null)
            return null;
        // The spinner returns -1 when nothing is selected, which gives null here, as does a
        // position past the day list.
        int index = daySelector.getSelectedItemPosition();
        if (index < 0 || index >= dayCals.size())
            return null;
        return dayCals.get(index);
    }


    public Venue getSelectedVenue() {
        if (allVenues == null || calendarView == null)
            return null;
        // Page 0 (favorites) and pages past the last venue give null; page k maps to allVenues[k -
        // 1].
        int index = (int)getCurrentPage();
        if (index <= 0 || index > allVenues.size())
            return null;
        return allVenues.get(index - 1);
    }


    @Override
    public String getActionBarTitle() {
        return "Schedule";
    }


    private void goToPage(long page) {
        // Each page is reached through a date the adapter builds for that page number.
        calendarView.goToDate(WeekViewEventAdapter.makeFakeDateForPage(page));
    }


    private long getCurrentPage() {
        Calendar firstVisDay = calendarView.getFirstVisibleDay();
        // With no visible day yet, the favorites page (0) is reported.
        if (firstVisDay == null)
            return 0;
        return WeekViewEventAdapter.getPageForFakeDate(firstVisDay);
    }

    
    private void storeState() {
        // Defaults are set first so a missing view still leaves hour 0, page 1 and day 0.
        savedHourOffset = 0d;
        savedCalendarIndex = 1;
        savedDayIndex = 0;

        if (calendarView != null) {
            savedHourOffset = calendarView.getFirstVisibleHour();
            savedCalendarIndex = (int)getCurrentPage();
        }
        if (daySelector != null) {
            savedDayIndex = daySelector.getSelectedItemPosition();
        }
    }

    
    private void restoreScrollPosition() {
        // A saved page outside 0..number of venues is ignored and the calendar stays where
        // configureView put it; the hour is restored either way.
        if (savedCalendarIndex >= 0 && savedCalendarIndex <= allVenues.size())
            goToPage(savedCalendarIndex);
        calendarView.goToHour(savedHourOffset);
    }


    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        // Every event shown comes from WeekViewEventAdapter, so each one can be cast to get its
        // performance.
        Performance performance = ((WeekViewEventAdapter.Event)event).getPerformance();
        Intent i;
        // A performance with no artists, several artists or a non-empty description opens its own
        // screen; one with exactly one artist and no description goes straight to that artist.
        if (performance.getArtistRefs().size() > 1 || performance.getArtistRefs().size() == 0 || (performance.getDescriptionHtml() != null && performance.getDescriptionHtml().length() > 0)) {
            i = new Intent(getActivity(), PerformanceActivity.class);
            i.setData(UriResolver.getUriForPerformanceId(performance.getId()));
        }
        else {
            i = new Intent(getActivity(), ArtistActivity.class);
            i.setData(UriResolver.getUriForArtistId(performance.getArtistRefs().get(0).getArtistId()));
        }
        startActivity(i);
    }


    @Override
    public void onEventLongPress(WeekViewEvent event, RectF eventRect) {
        contextMenuPerformance = ((WeekViewEventAdapter.Event)event).getPerformance();
        // The calendar is registered only for the duration of this call, so the context menu opens
        // only from a long press on an event.
        registerForContextMenu(calendarView);
        getActivity().openContextMenu(calendarView);
        unregisterForContextMenu(calendarView);
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        // On the first selection the calendar is still hidden, so the values read in onViewCreated
        // are kept rather than replaced with values taken from an empty view.
        if (calendarView.getVisibility() == View.VISIBLE) {
            storeState();
        }

        // A new adapter is made for each selected day, holding every listed venue's performances
        // for that date.
        adapter = new WeekViewEventAdapter(allVenues, dayCals.get(position).getTime());
        adapter.configureView(calendarView);
        calendarView.setVisibility(View.VISIBLE);

        boolean hasJustSelectedFakeDate = false;

        //Select the venue we were on when we navigated to a different day
        if (venueIdToSelect != null) {
            selectVenue(venueIdToSelect);
            venueIdToSelect = null;
            hasJustSelectedFakeDate = true;
        }
        //If we have a performance to select then do that now (this takes priority over selecting a venue)
        if (performanceToSelect != null) {
            selectPerformance(performanceToSelect);
            performanceToSelect = null;
            hasJustSelectedFakeDate = true;
        }
        //Select whatever venue was formerly selected
        if (!hasJustSelectedFakeDate) {
            restoreScrollPosition();
        }
    }


    /**
     * Nothing to do; the calendar keeps the last day it showed.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
