package com.welledex.qmf.model;

import android.graphics.Color;

import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.StoryGroupingDao;
import com.welledex.util.JSONTool;

import de.greenrobot.dao.DaoException;

import java.util.List;

import org.json.JSONObject;

/**
 * Persisted grouping that owns stories through a to-many relation. Relation and active-entity
 * calls need an attached DaoSession.
 */
public class StoryGrouping extends Model implements ModelGroupingInterface {

    private Long id;
    private String name;
    private Integer displayOrder;
    private String iconImageFileName;
    private String tintColor;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient StoryGroupingDao myDao;

    private List<Story> stories;

    public StoryGrouping() {
    }

    public StoryGrouping(Long id) {
        this.id = id;
    }

    public StoryGrouping(Long id, String name, Integer displayOrder, String iconImageFileName, String tintColor) {
        this.id = id;
        this.name = name;
        this.displayOrder = displayOrder;
        this.iconImageFileName = iconImageFileName;
        this.tintColor = tintColor;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Detaching with null also clears myDao, which makes delete, update and refresh throw.
        myDao = daoSession != null ? daoSession.getStoryGroupingDao() : null;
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

    public String getIconImageFileName() {
        return iconImageFileName;
    }

    public void setIconImageFileName(String iconImageFileName) {
        this.iconImageFileName = iconImageFileName;
    }

    public String getTintColor() {
        return tintColor;
    }

    public void setTintColor(String tintColor) {
        this.tintColor = tintColor;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Story> getStories() {
        if (stories == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock; when threads race, each runs the query and only the
            // first list stored is kept.
            List<Story> storyList = daoSession.getStoryDao()._queryStoryGrouping_Stories(id);
            synchronized (this) {
                if(stories == null) {
                    stories = storyList;
                }
            }
        }
        return stories;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetStories() {
        // Stories added after the first load appear only after this reset.
        stories = null;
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
      // Absent keys keep their current value, so the same object can take partial updates.
      if(json.has("id")) {
          setId(JSONTool.getLongValue(json, "id"));
      }
      if(json.has("name")) {
          setName(JSONTool.getStringValue(json, "name"));
      }
      if(json.has("displayOrder")) {
          setDisplayOrder(JSONTool.getIntegerValue(json, "displayOrder"));
      }
      if(json.has("iconImageFileName")) {
          setIconImageFileName(JSONTool.getStringValue(json, "iconImageFileName"));
      }
      if(json.has("tintColor")) {
          setTintColor(JSONTool.getStringValue(json, "tintColor"));
      }
    }

    @Override
    public String toString() {
        // Returns null when no name is set.
        return getName();
    }

    public String getBrowseIconAssetFileName() {
        return getIconImageFileName();
    }

    @Override
    public int getTintColorInt() {
        // 0 is Color.TRANSPARENT, so a missing or unparseable tint yields a transparent color,
        // unlike StoryCategory, which falls back to dark gray.
        int color = 0;
        if(getTintColor() != null) {
            try {
                // The value is stored without '#', so "3366CC" is parsed as "#3366CC".
                color = Color.parseColor("#"+getTintColor());
            }
            catch (IllegalArgumentException iae) {color = 0;}
        }
        return color;
    }
}
