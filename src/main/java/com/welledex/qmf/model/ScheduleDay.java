package com.welledex.qmf.model;

import com.welledex.qmf.App;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.ScheduleDayDao;
import com.welledex.qmf.dao.VenueDao;
import com.welledex.util.DateTool;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Entity mapped to table SCHEDULE_DAY.
 */
public class ScheduleDay extends Model implements Comparable<ScheduleDay> {
    public static final int FIRST_HOUR = 0;
    /**
     * 30 * 60 * 1000 = 1,800,000, which fits in int before widening to long.
     */
    public static final long MIN_EVENT_DISPLAY_DURATION = 30*60*1000; // 30 minutes, in milliseconds

    private Long id;
    private java.util.Date day;
    private java.util.Date startTime;
    private java.util.Date endTime;
    private Long venueId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ScheduleDayDao myDao;

    private Venue venue;
    private Long venue__resolvedKey;

    public ScheduleDay() {
    }

    public ScheduleDay(Long id) {
        this.id = id;
    }

    public ScheduleDay(Long id, java.util.Date day, java.util.Date startTime, java.util.Date endTime, Long venueId) {
        this.id = id;
        this.day = day;
        this.startTime = startTime;
        this.endTime = endTime;
        this.venueId = venueId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity, so delete, update, refresh and getVenue then throw
        // DaoException.
        myDao = daoSession != null ? daoSession.getScheduleDayDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public java.util.Date getDay() {
        return day;
    }

    public void setDay(java.util.Date day) {
        this.day = day;
    }

    public java.util.Date getStartTime() {
        return startTime;
    }

    public void setStartTime(java.util.Date startTime) {
        this.startTime = startTime;
    }

    public java.util.Date getEndTime() {
        return endTime;
    }

    public void setEndTime(java.util.Date endTime) {
        this.endTime = endTime;
    }

    public Long getVenueId() {
        return venueId;
    }

    public void setVenueId(Long venueId) {
        this.venueId = venueId;
    }

    /** To-one relationship, resolved on first access. */
    public Venue getVenue() {
        Long __key = this.venueId;
        // The cached venue is valid only for the key it was loaded with, so calling setVenueId
        // makes the next call reload. While venueId is null the cached key is null too, so every
        // call goes back to the DAO.
        if (venue__resolvedKey == null || !venue__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            VenueDao targetDao = daoSession.getVenueDao();
            Venue venueNew = targetDao.load(__key);
            synchronized (this) {
                venue = venueNew;
            	venue__resolvedKey = __key;
            }
        }
        return venue;
    }

    public void setVenue(Venue venue) {
        synchronized (this) {
            this.venue = venue;
            // Sets the id and the cache key together, so the next getVenue returns this object
            // without a query.
            venueId = venue == null ? null : venue.getId();
            venue__resolvedKey = venueId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    @Override
    public ScheduleDay clone()
    {
        // The id is not copied, so the copy has no row yet. It has no DAO session, so getVenue on
        // it throws until it is attached. The Date objects are shared with this instance, not
        // duplicated.
        ScheduleDay clone = new ScheduleDay();
        clone.setDay(getDay());
        clone.setStartTime(getStartTime());
        clone.setEndTime(getEndTime());
        clone.setVenueId(getVenueId());
        return clone;
    }

    /**
     * Left empty on purpose: schedule days are never filled from JSON.
     */
    @Override
    public void setValues(JSONObject jsonObj)
    {
        // Not populated from JSON
    }

    /**
     * Creates and returns a calendar object pre-configured for the standard timezone used in this app.
     */
    public static Calendar makeCalendar()
    {
        return new GregorianCalendar(App.DEFAULT_TIMEZONE);
    }

    /**
     * Creates and returns a calendar object pre-configured for the standard timezone used in this app,
     * and set to the specified date/time.
     */
    public static Calendar makeCalendar(Date dt)
    {
        Calendar cal = makeCalendar();
        cal.setTime(dt);
        return cal;
    }

    /**
     * Returns the Performance objects that are held on this day, at this ScheduleDay's venue.
     */
    public List<Performance> getPerformances()
    {
        List<Performance> performances = new ArrayList<Performance>();

        // Performance.getDay is compared with equals, which needs the exact same millisecond. A
        // performance matches only if its day holds the same midnight in App.DEFAULT_TIMEZONE.
        Calendar cal = makeCalendar(getDay());
        DateTool.setMidnight(cal);
        // Throws DaoException when detached, and a NullPointerException when no venue loads for
        // venueId.
        for(Performance p : getVenue().getPerformances()){
            if(p.getDay().equals(cal.getTime()))
                performances.add(p);
        }

        return performances;
    }

    /**
     * Returns an integer between 1 and 7 representing the day of the week for this day, according to
     * Calendar.MONDAY, etc.
     */
    public int getWeekDayIndex()
    {
        // In the app's time zone, like the day itself. Calendar.SUNDAY is 1 and Calendar.SATURDAY
        // is 7.
        Calendar cal = makeCalendar(getDay());
        return cal.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * Returns an integer hash code for this day, based on its date.
     */
    public int getDayHash()
    {
        // Date.hashCode comes from the millisecond value, so two days hash alike only when they
        // hold the same instant.
        return getDay().hashCode();
    }

    @Override
    public int compareTo(ScheduleDay other)
    {
        // Orders by day alone, so two rows on the same day at different venues compare as 0. A
        // null day on either side throws.
        return getDay().compareTo(other.getDay());
    }

}
