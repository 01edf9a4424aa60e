package com.welledex.qmf.model;

import android.text.format.DateFormat;

import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.PerformanceDao;
import com.welledex.util.DateTool;
import com.welledex.util.HALTool;
import com.welledex.util.JSONTool;

import de.greenrobot.dao.DaoException;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * A performance in the schedule. Venue, grouping and genre are stored as ids and loaded on first
 * access, as are the tag, category and artist lists. Every lazy getter throws DaoException unless
 * a DaoSession has been attached.
 */
public class Performance extends Model {
  /**
   * default.css is a relative link, resolved against whatever base URL the document is loaded
   * with.
   */
  private static final String HTML_DOCUMENT_TEMPLATE =
      "<html><head>"+
      "<link href=\"default.css\" rel=\"stylesheet\" type=\"text/css\" >"+
      "</head><body class=\"platform-android\">"+
      "<h2>%s</h2>"+
      "<div class=\"justified\">%s</div>"+
      "</body></html>";
  
  private Long id;
  private Date startDate;
  private Date endDate;
  private String name;
  private String displayName;
  private String descriptionHtml;
  private String descriptionText;
  private String notes;
  
  /**
   * The venue at which the performance will take place.
   */
  private Long venueId;
  private Venue venue;
  private Long venue__resolvedKey;
  
  /**
   * The grouping under which this performance runs.
   */
  private Long groupingId;
  private PerformanceGrouping performanceGrouping;
  private Long performanceGrouping__resolvedKey;
  
  /**
   * The musical genre of the performance, if applicable.
   */
  private Long genreId;
  private Genre genre;
  private Long genre__resolvedKey;
  
  private List<PerformanceTag> tags;
  
  private List<PerformanceCategoryAssignment> categoryRefs;
  
  private List<ArtistPerformance> artistRefs;

  /** Used for active entity operations. */
  private transient PerformanceDao myDao;
  private transient DaoSession daoSession;


  public Performance() {
  }

  public Performance(Long id) {
    this.id = id;
  }

  /**
   * Relations are given only as ids; the related objects load on first access.
   */
  public Performance(Long id, Date startDate, Date endDate, String name, String displayName,
          String descriptionHtml, String descriptionText, String notes, Long venueId, Long groupingId,
          Long genreId) {
      this.id = id;
      this.startDate = startDate;
      this.endDate = endDate;
      this.name = name;
      this.displayName = displayName;
      this.descriptionHtml = descriptionHtml;
      this.descriptionText = descriptionText;
      this.notes = notes;
      this.venueId = venueId;
      this.groupingId = groupingId;
      this.genreId = genreId;
  }

  /** called by internal mechanisms, do not call yourself. */
  public void __setDaoSession(DaoSession daoSession) {
    this.daoSession = daoSession;
    // Passing null detaches the entity, and delete, update and refresh then throw.
    myDao = daoSession != null ? daoSession.getPerformanceDao() : null;
  }
  
  @Override
  public Long getId() {
    return id;
  }
  public void setId(Long id) {
    this.id = id;
  }
  public Date getStartDate() {
    return startDate;
  }
  public void setStartDate(Date startDate) {
    this.startDate = startDate;
  }
  public Date getEndDate() {
    return endDate;
  }
  public void setEndDate(Date endDate) {
    this.endDate = endDate;
  }
  @Override
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  @Override
  public String getDisplayName() {
    return displayName;
  }
  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }
  public String getDescriptionHtml() {
    return descriptionHtml;
  }
  public void setDescriptionHtml(String descriptionHtml) {
    this.descriptionHtml = descriptionHtml;
  }
  public String getDescriptionText() {
    return descriptionText;
  }
  public void setDescriptionText(String descriptionText) {
    this.descriptionText = descriptionText;
  }
  public String getNotes() {
    return notes;
  }
  public void setNotes(String notes) {
    this.notes = notes;
  }
  public Long getVenueId() {
    return venueId;
  }
  public void setVenueId(Long venueId) {
    this.venueId = venueId;
  }
  public Long getGroupingId() {
    return groupingId;
  }
  public void setGroupingId(Long groupingId) {
    this.groupingId = groupingId;
  }
  public Long getGenreId() {
    return genreId;
  }
  public void setGenreId(Long genreId) {
    this.genreId = genreId;
  }
  /** To-one relationship, resolved on first access. */
  public Venue getVenue() {
      Long __key = this.venueId;
      // The cached venue is reused only while venue__resolvedKey equals venueId, so setVenueId
      // forces a reload on the next call. When both are null, the condition is still true and a
      // load runs on every call.
      if (venue__resolvedKey == null || !venue__resolvedKey.equals(__key)) {
          final DaoSession daoSession = this.daoSession;
          if (daoSession == null) {
              throw new DaoException("Entity is detached from DAO context");
          }
          // The load runs outside the lock, so two threads may both load it and the last write
          // wins. Value and key are written together under the lock so they stay paired.
          Venue venueNew = daoSession.getVenueDao().load(__key);
          synchronized (this) {
              venue = venueNew;
              venue__resolvedKey = __key;
          }
      }
      return venue;
  }

  /** called by internal mechanisms, do not call yourself. */
  public void setVenue(Venue venue) {
      // Also rewrites venueId and the resolved key, so the next getVenue returns this object
      // without a load.
      synchronized (this) {
          this.venue = venue;
          venueId = venue == null ? null : venue.getId();
          venue__resolvedKey = venueId;
      }
  }

  /** To-one relationship, resolved on first access. */
  public PerformanceGrouping getPerformanceGrouping() {
      Long __key = this.groupingId;
      if (performanceGrouping__resolvedKey == null
              || !performanceGrouping__resolvedKey.equals(__key)) {
          final DaoSession daoSession = this.daoSession;
          if (daoSession == null) {
              throw new DaoException("Entity is detached from DAO context");
          }
          PerformanceGrouping performanceGroupingNew = daoSession.getPerformanceGroupingDao().load(__key);
          synchronized (this) {
              performanceGrouping = performanceGroupingNew;
              performanceGrouping__resolvedKey = __key;
          }
      }
      return performanceGrouping;
  }

  /** called by internal mechanisms, do not call yourself. */
  public void setPerformanceGrouping(PerformanceGrouping performanceGrouping) {
      synchronized (this) {
          this.performanceGrouping = performanceGrouping;
          groupingId = performanceGrouping == null ? null : performanceGrouping.getId();
          performanceGrouping__resolvedKey = groupingId;
      }
  }

  /** To-one relationship, resolved on first access. */
  public Genre getGenre() {
      Long __key = this.genreId;
      if (genre__resolvedKey == null || !genre__resolvedKey.equals(__key)) {
          final DaoSession daoSession = this.daoSession;
          if (daoSession == null) {
              throw new DaoException("Entity is detached from DAO context");
          }
          Genre genreNew = daoSession.getGenreDao().load(__key);
          synchronized (this) {
              genre = genreNew;
              genre__resolvedKey = __key;
          }
      }
      return genre;
  }

  /** called by internal mechanisms, do not call yourself. */
  public void setGenre(Genre genre) {
      synchronized (this) {
          this.genre = genre;
          genreId = genre == null ? null : genre.getId();
          genre__resolvedKey = genreId;
      }
  }

  /**
   * To-many relationship, resolved on first access (and after reset).
   * Changes to to-many relations are not persisted, make changes to the target entity.
   */
  public List<PerformanceTag> getTags() {
      // The query runs outside the lock. The second null check below keeps whichever list was
      // stored first, so concurrent callers share one list until resetTags clears it.
      if (tags == null) {
          final DaoSession daoSession = this.daoSession;
          if (daoSession == null) {
              throw new DaoException("Entity is detached from DAO context");
          }
          List<PerformanceTag> tagsNew = daoSession.getPerformanceTagDao()._queryPerformance_Tags(id);
          synchronized (this) {
              if (tags == null) {
                  tags = tagsNew;
              }
          }
      }
      return tags;
  }

  /** Resets a to-many relationship, making the next get call to query for a fresh result. */
  public synchronized void resetTags() {
      tags = null;
  }

  /**
   * To-many relationship, resolved on first access (and after reset).
   * Changes to to-many relations are not persisted, make changes to the target entity.
   */
  public List<PerformanceCategoryAssignment> getCategoryRefs() {
      if (categoryRefs == null) {
          final DaoSession daoSession = this.daoSession;
          if (daoSession == null) {
              throw new DaoException("Entity is detached from DAO context");
          }
          List<PerformanceCategoryAssignment> categoryRefsNew = daoSession.getPerformanceCategoryAssignmentDao()
                  ._queryPerformance_CategoryRefs(id);
          synchronized (this) {
              if (categoryRefs == null) {
                  categoryRefs = categoryRefsNew;
              }
          }
      }
      return categoryRefs;
  }

  /** Resets a to-many relationship, making the next get call to query for a fresh result. */
  public synchronized void resetCategoryRefs() {
      categoryRefs = null;
  }

  /**
   * To-many relationship, resolved on first access (and after reset).
   * Changes to to-many relations are not persisted, make changes to the target entity.
   */
  public List<ArtistPerformance> getArtistRefs() {
      if (artistRefs == null) {
          final DaoSession daoSession = this.daoSession;
          if (daoSession == null) {
              throw new DaoException("Entity is detached from DAO context");
          }
          List<ArtistPerformance> artistRefsNew = daoSession.getArtistPerformanceDao()._queryPerformance_ArtistRefs(id);
          synchronized (this) {
              if (artistRefs == null) {
                  artistRefs = artistRefsNew;
              }
          }
      }
      return artistRefs;
  }

  /** Resets a to-many relationship, making the next get call to query for a fresh result. */
  public synchronized void resetArtistRefs() {
      artistRefs = null;
  }
  
  /** Convenience method to perform a database delete. */
  @Override
  public void delete() {
    // Needs an attached session, as do update and refresh below.
    if (myDao == null) {
        throw new DaoException("Entity is detached from DAO context");
    }
    myDao.delete(this);
  }

  /** Convenience method to perform a database update. */
  @Override
  public void update() {
    if (myDao == null) {
        throw new DaoException("Entity is detached from DAO context");
    }
    myDao.update(this);
  }

  /** Convenience method to perform a database refresh. */
  @Override
  public void refresh() {
    if (myDao == null) {
        throw new DaoException("Entity is detached from DAO context");
    }
    myDao.refresh(this);
  }
  
  @Override
  public void setValues(JSONObject obj) {
    if (obj.has("id"))
      this.setId(JSONTool.getLongValue(obj, "id"));
    if (obj.has("startDate"))
      this.setStartDate(JSONTool.getDateValue(obj, "startDate"));
    if (obj.has("endDate"))
      this.setEndDate(JSONTool.getDateValue(obj, "endDate"));
    if (obj.has("name"))
      this.setName(JSONTool.getStringValue(obj, "name"));
    if (obj.has("displayName"))
      this.setDisplayName(JSONTool.getStringValue(obj, "displayName"));
    if (obj.has("descriptionHtml"))
      this.setDescriptionHtml(JSONTool.getStringValue(obj, "descriptionHtml"));
    if (obj.has("descriptionText"))
      this.setDescriptionText(JSONTool.getStringValue(obj, "descriptionText"));
    if (obj.has("notes"))
      this.setNotes(JSONTool.getStringValue(obj, "notes"));
    
    // Unlike the fields above, which change only when their key is present, genre and venue ids
    // are overwritten on every call. groupingId is never touched here.
    this.setGenreId(HALTool.getLinkId(obj, "genre"));
    this.setVenueId(HALTool.getLinkId(obj, "venue"));
  }
  
  /**
   * @return An HTML document containing the performance description.
   */
  public String getDescriptionHtmlDocument() {
    String html = this.getDescriptionHtml();
    // Without an HTML description, the body becomes the start and end times plus the venue name.
    // This needs both dates and an attached session, and it reads the venue's name.
    if(html == null || html.length() == 0) {
      html = DateFormat.format("h:mmAA", this.getStartDate()) + " - " +
             DateFormat.format("h:mmAA", this.getEndDate()) + ", " + this.getVenue().getName();
    }
    // The first %s takes the display name and the second takes the body. Both are inserted as-is,
    // so any markup in them becomes part of the page.
    return String.format(HTML_DOCUMENT_TEMPLATE, this.getDisplayName(), html);
  }
  
  /**
   * @return The integer color value from the associated venue, if one is available.
   */
  public Integer getDisplayColor() {
    // A detached entity throws here. A performance without a venue yields null instead of a color.
    Venue v = this.getVenue();
    if(v != null)
      return v.getTintColorInt();
    else
      return null;
  }
  
  /**
   * @return The end date of the performance, with the requirement that it is a minimum of 30
   *         minutes after the start date.
   */
  public Date getEndDateForCalendarLayout() {
    // 30 * 60 * 1000 = 1,800,000 ms. A 20:00–20:10 show is laid out as 20:00–20:30. An end before
    // the start gives a negative difference and is stretched the same way. Both dates must be
    // non-null.
    if(this.getEndDate().getTime() - this.getStartDate().getTime() < ScheduleDay.MIN_EVENT_DISPLAY_DURATION)
      return new Date(this.getStartDate().getTime() + ScheduleDay.MIN_EVENT_DISPLAY_DURATION);
    else
      return this.getEndDate();
  }
  
  /**
   * @return True if this performance will appear on the same "day" in the calendar view as 
   *         another.
   */
  public boolean appearsOnSameCalendarDayAs(Performance other)
  {
    //Get calendar dates
    Calendar thisCal = this.getStartCalendarDate();
    Calendar thatCal = other.getStartCalendarDate();
    
    if(thisCal.get(Calendar.HOUR_OF_DAY) < ScheduleDay.FIRST_HOUR)
      thisCal.add(Calendar.HOUR_OF_DAY, 0);
    if(thatCal.get(Calendar.HOUR_OF_DAY) < ScheduleDay.FIRST_HOUR)
      thatCal.add(Calendar.HOUR_OF_DAY, 0);
    
    // Day-of-year alone repeats every year, so the year must match too. Day 32 of two different
    // years is not the same day.
    boolean sameDay = thisCal.get(Calendar.DAY_OF_YEAR) == thatCal.get(Calendar.DAY_OF_YEAR);
    boolean sameYear = thisCal.get(Calendar.YEAR) == thatCal.get(Calendar.YEAR);
    return (sameDay && sameYear);
  }

  /**
   * @return The schedule day (if any) corresponding to the day of the week this performance takes
   *         place on.
   */
  public ScheduleDay getScheduleDay() {
    // Without a venue, there is no schedule to look the day up in.
    Venue venue = this.getVenue();
    if(venue == null)
      return null;
    else
      return venue.getScheduleDayByDate(this.getDay());
  }
  
  /**
   * @return A date set to the performance's day and with 00:00:00.000.
   */
  public Date getDay() {
    // The result is the start day at midnight, used as the key for the venue's schedule-day
    // lookup.
    Calendar cal = this.getStartCalendarDate();
    if(cal.get(Calendar.HOUR_OF_DAY) < ScheduleDay.FIRST_HOUR)
      cal.add(Calendar.HOUR_OF_DAY, 0);
    DateTool.setMidnight(cal);
    return cal.getTime();
  }
  
  /**
   * @return A calendar containing the start date.
   */
  public Calendar getStartCalendarDate() {
    return ScheduleDay.makeCalendar(this.getStartDate());
  }
  
  /**
   * @return A calendar containing the end date.
   */
  public Calendar getEndCalendarDate() {
    return ScheduleDay.makeCalendar(this.getEndDate());
  }
  
  @Override
  public String getSearchableText() {
    String name = this.getName();
    String descrip = this.getDescriptionText();
    // Name and description are joined by one space. If the name is empty, the description is
    // returned as-is, which may be empty or null.
    if(name != null && name.length() > 0 && descrip != null && descrip.length() > 0)
      return name + " " + descrip;
    else if(name != null && name.length() > 0)
      return name;
    else
      return descrip;
  }
  
  @Override
  public String getSearchLinkUrl() {
    return UriResolver.getUriForPerformanceId(this.getId()).toString();
  }
  
  @Override
  public String getIconFileName() {
    // This is the drawable resource id as a decimal string, not a file name, and it is the same
    // for every performance.
    return String.valueOf(R.drawable.ic_menu_schedule_color_1);
  }

  @Override
  public String toString() {
    // Never returns null, so adapters can display it directly.
    return this.displayName != null ? this.displayName : ""; 
  }
  
  /**
   * Comparator for performances.
   * 
   * 1. Sort by start time.
   * 2. If start times are equal, the one ending later goes first.
   * 3. If start and end times are equal, sort by name.
   */
  public static class PerformanceComparator implements Comparator<Performance> {

    @Override
    public int compare(Performance p1, Performance p2) {
      // Sort by start time ascending, then end time descending, so the longer of two shows
      // starting together comes first. For example, with both at 20:00, the show ending at 22:00
      // sorts before the one ending at 21:00. Null dates or display names throw
      // NullPointerException.
      int result = p1.getStartDate().compareTo(p2.getStartDate());
      if(result == 0) {
        result = p2.getEndDate().compareTo(p1.getEndDate());
      }
      if(result == 0) {
        result = p1.getDisplayName().compareTo(p2.getDisplayName());
      }
      return result;
    }
    
  }
}
