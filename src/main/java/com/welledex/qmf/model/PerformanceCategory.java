/*
 * Holds a performance category that is filled from JSON, persisted through a DAO and sorted by
 * display order. Database work (delete, update, refresh and loading the linked performance
 * assignments) needs __setDaoSession to attach a session first, or it throws DaoException.
 * getTintColorInt turns the stored hex string into a color int and falls back to a resource color
 * when the string is missing or unusable.
 */
package com.welledex.qmf.model;

import android.graphics.Color;

import com.welledex.qmf.App;
import com.welledex.qmf.R;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.PerformanceCategoryDao;
import com.welledex.util.JSONTool;

import de.greenrobot.dao.DaoException;

import java.util.List;

import org.json.JSONObject;

public class PerformanceCategory extends Model implements ModelCategoryInterface, 
                                                          Comparable<PerformanceCategory> {
  private Long id;
  private String name;
  private Integer displayOrder;
  private String iconImageFileName;
  private String tintColor;
  
  /**
   * A null value means "not loaded yet": the getter queries on the next call, and
   * resetPerformanceRefs sets it back to null to force a new query.
   */
  private List<PerformanceCategoryAssignment> performanceRefs;

  /** Used for active entity operations. */
  private transient PerformanceCategoryDao myDao;
  /**
   * Both transient fields are set only through __setDaoSession; a null session leaves myDao null
   * as well, which detaches the entity.
   */
  private transient DaoSession daoSession;


  public PerformanceCategory() {
  }

  public PerformanceCategory(Long id) {
    this.id = id;
  }

  public PerformanceCategory(Long id, String name, Integer displayOrder,
          String iconImageFileName, String tintColor) {
      this.id = id;
      this.name = name;
      this.displayOrder = displayOrder;
      this.iconImageFileName = iconImageFileName;
      this.tintColor = tintColor;
  }

  /** called by internal mechanisms, do not call yourself. */
  public void __setDaoSession(DaoSession daoSession) {
    this.daoSession = daoSession;
    myDao = daoSession != null ? daoSession.getPerformanceCategoryDao() : null;
  }

  @Override
  public Long getId() {
    return this.id;
  }

  @Override
  public void setId(Long id) {
    this.id = id;
  }

  @Override
  public String getName() {
    return this.name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public Integer getDisplayOrder() {
    return this.displayOrder;
  }

  @Override
  public void setDisplayOrder(Integer displayOrder) {
    this.displayOrder = displayOrder;
  }

  @Override
  public String getIconImageFileName() {
    return this.iconImageFileName;
  }

  @Override
  public void setIconImageFileName(String iconImageFileName) {
    this.iconImageFileName = iconImageFileName;
  }

  @Override
  public String getTintColor() {
    return this.tintColor;
  }

  @Override
  public void setTintColor(String tintColor) {
    this.tintColor = tintColor;
  }

  /**
   * To-many relationship, resolved on first access (and after reset).
   * Changes to to-many relations are not persisted, make changes to the target entity.
   */
  public List<PerformanceCategoryAssignment> getPerformanceRefs() {
      // The null check, session check and query all run outside the lock, so two threads may both
      // query. The second null check inside the lock keeps the first list stored, and a later
      // result is discarded instead of replacing a list callers may already hold.
      if (performanceRefs == null) {
          final DaoSession daoSession = this.daoSession;
          if (daoSession == null) {
              throw new DaoException("Entity is detached from DAO context");
          }
          // The query is keyed on this entity's own id, so the id must be set before the first
          // call.
          List<PerformanceCategoryAssignment> performanceRefsNew = daoSession.getPerformanceCategoryAssignmentDao()
                  ._queryPerformanceCategory_PerformanceRefs(id);
          synchronized (this) {
              if (performanceRefs == null) {
                  performanceRefs = performanceRefsNew;
              }
          }
      }
      return performanceRefs;
  }

  /** Resets a to-many relationship, making the next get call to query for a fresh result. */
  public synchronized void resetPerformanceRefs() {
      performanceRefs = null;
  }
  
  /** Convenience method to perform a database delete. */
  @Override
  public void delete() {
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
    // Only keys present in the object overwrite fields; absent keys keep their current values, so
    // a partial object only updates what it contains.
    if (obj.has("id"))
      this.setId(JSONTool.getLongValue(obj, "id"));
    if (obj.has("name"))
      this.setName(JSONTool.getStringValue(obj, "name"));
    if (obj.has("displayOrder"))
      this.setDisplayOrder(JSONTool.getIntegerValue(obj, "displayOrder"));
    if (obj.has("iconImageFileName"))
      this.setIconImageFileName(JSONTool.getStringValue(obj, "iconImageFileName"));
    if (obj.has("tintColor"))
      this.setTintColor(JSONTool.getStringValue(obj, "tintColor"));
  }
  
  @Override
  public String toString() {
    // Returns the name unchanged, so it is null when no name was set.
    return this.getName();
  }

  @Override
  public String getBrowseIconAssetFileName() {
    return this.getIconImageFileName();
  }

  @Override
  public int compareTo(PerformanceCategory other) {
    // displayOrder 3 sorts before 5; a category without one sorts last.
    return compareDisplayOrders(this.getDisplayOrder(), other.getDisplayOrder());
  }

  @Override
  public int getTintColorInt() {
    if(this.getTintColor() != null) {
      try {
        // The stored string carries no leading '#'. For example, "FF8800" becomes "#FF8800" and
        // parses to 0xFFFF8800. A malformed string makes parseColor throw
        // IllegalArgumentException, which is caught here so the method falls through to the
        // default below.
        return Color.parseColor("#" + this.getTintColor());
      } catch(IllegalArgumentException e) { /* ignore */ }
    }
    // Reached when tintColor is null or could not be parsed. It reads the color from the
    // application context's resources.
    return App.getContext().getResources().getColor(R.color.dark_gray);
  }
}
