package com.welledex.qmf.model;

import android.graphics.Color;

import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.VenueDao;
import com.welledex.util.DateTool;
import com.welledex.util.JSONTool;

import de.greenrobot.dao.DaoException;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Persisted venue that owns tags, schedule days, performances and attractions. Each relation list
 * loads separately on first access and resets on its own, and sorting follows displayOrder.
 */
public class Venue extends Model implements Comparable<Venue>, Orderable {

    private Long id;
    private String name;
    private Integer displayOrder;
    private Boolean unlisted;
    private String tintColor;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient VenueDao myDao;

    /**
     * Each list stays null until it is first read and again after its reset. Null means "load on
     * next access", not "empty".
     */
    private List<VenueTag> tags;
    private List<ScheduleDay> scheduleDays;
    private List<Performance> performances;
    private List<Attraction> attractions;

    public Venue() {
    }

    public Venue(Long id) {
        this.id = id;
    }

    public Venue(Long id, String name, Integer displayOrder, Boolean unlisted, String tintColor) {
        this.id = id;
        this.name = name;
        this.displayOrder = displayOrder;
        this.unlisted = unlisted;
        this.tintColor = tintColor;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // With a null session myDao is null too, so delete, update and refresh throw DaoException.
        myDao = daoSession != null ? daoSession.getVenueDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public Boolean getUnlisted() {
        return unlisted;
    }

    public void setUnlisted(Boolean unlisted) {
        this.unlisted = unlisted;
    }

    public String getTintColor() {
        return tintColor;
    }

    public void setTintColor(String tintColor) {
        this.tintColor = tintColor;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<VenueTag> getTags() {
        if (tags == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock; racing threads may each query, and only the first
            // list stored is kept.
            List<VenueTag> venueTagList = daoSession.getVenueTagDao()._queryVenue_Tags(id);
            synchronized (this) {
                if(tags == null) {
                    tags = venueTagList;
                }
            }
        }
        return tags;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTags() {
        tags = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ScheduleDay> getScheduleDays() {
        if (scheduleDays == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // Same pattern as the other relations: in a concurrent duplicate query the later
            // result is dropped.
            List<ScheduleDay> scheduleDayList = daoSession.getScheduleDayDao()._queryVenue_ScheduleDays(id);
            synchronized (this) {
                if(scheduleDays == null) {
                    scheduleDays = scheduleDayList;
                }
            }
        }
        return scheduleDays;
    }    

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetScheduleDays() {
        // getScheduleDayByDate reads this list, so reset it after schedule days change, or lookups
        // keep matching the cached set.
        scheduleDays = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Performance> getPerformances() {
        if (performances == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<Performance> performanceList = daoSession.getPerformanceDao()._queryVenue_Performances(id);
            synchronized (this) {
                if(performances == null) {
                    performances = performanceList;
                }
            }
        }
        return performances;
    }    

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPerformances() {
        performances = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Attraction> getAttractions() {
        if (attractions == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<Attraction> attractionList = daoSession.getAttractionDao()._queryVenue_Attractions(id);
            synchronized (this) {
                if(attractions == null) {
                    attractions = attractionList;
                }
            }
        }
        return attractions;
    }    

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetAttractions() {
        attractions = null;
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    @Override
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }		
        myDao.delete(this);
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    @Override
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }		
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    @Override
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }		
        myDao.refresh(this);
    }

    @Override
    public void setValues(JSONObject json) {
      // Keys absent from the JSON keep their current values.
      if(json.has("id")) {
          setId(JSONTool.getLongValue(json, "id"));
      }
      if(json.has("name")) {
          setName(JSONTool.getStringValue(json, "name"));
      }
      if(json.has("displayOrder")) {
          setDisplayOrder(JSONTool.getIntegerValue(json, "displayOrder"));
      }
      if(json.has("unlisted")) {
        setUnlisted(JSONTool.getBooleanValue(json, "unlisted"));
      }
      if(json.has("tintColor")) {
        setTintColor(JSONTool.getStringValue(json, "tintColor"));
      }
    }

    /**
     * Unlike the grouping and category variants, this returns an Integer that is null when the
     * tint is missing or not a valid color. Callers can tell "no tint" apart from any real color.
     * The value is prefixed with '#', so "FF0000" is parsed as "#FF0000".
     */
    public Integer getTintColorInt() {
        Integer c = null;
        if(getTintColor() != null) {
            try {
                c = Color.parseColor("#"+getTintColor());
            }
            catch (IllegalArgumentException iae) {c = null;}
        }
        return c;
    }

    @Override
    public String toString() {
        return getName();
    }

    public int compareTo(Venue another) {
        // Orders 2 and 7 place this venue first; a venue without an order sorts last.
        return compareDisplayOrders(getDisplayOrder(), another.getDisplayOrder());
    }

    /**
     * Return the ScheduleDay record for this venue whose day field matches the
     * provided date, or null if none exists.
     * @param date A date to match on; the time of day is ignored
     * @return The matching record, or null if none is found
     */
    public ScheduleDay getScheduleDayByDate(Date date){
        // Both sides are compared by calendar day only, so any time of day on the same day matches
        // that day's record.
        Calendar c1 = ScheduleDay.makeCalendar(date);
        // This loads the relation lazily, so a detached venue throws DaoException here. If several
        // records share a day, the first in list order is returned.
        for(ScheduleDay day : getScheduleDays()){
            Calendar c2 = ScheduleDay.makeCalendar(day.getDay());
            if(DateTool.isSameCalendarDay(c1, c2))
                return day;
        }
        return null;
    }

    @Override
    public String getSearchableText() {
        // A name of "Main Stage" gives "Main Stage - Schedule", and a null name yields "null -
        // Schedule".
        return getName() + " - Schedule";
    }

    @Override
    public String getSearchLinkUrl() {
        return UriResolver.getUriForVenueId(getId()).toString();
    }

    @Override
    public String getIconFileName() {
        // Returns the drawable resource id as a decimal string, not an asset file name.
        return String.valueOf(R.drawable.ic_menu_schedule_color_1);
    }
}
