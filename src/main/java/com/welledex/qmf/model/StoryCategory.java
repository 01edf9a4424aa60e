package com.welledex.qmf.model;

import android.graphics.Color;

import com.welledex.qmf.App;
import com.welledex.qmf.R;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.StoryCategoryDao;
import com.welledex.util.JSONTool;

import de.greenrobot.dao.DaoException;

import java.util.List;

import org.json.JSONObject;

/**
 * Persisted category entity. Relation and active-entity calls need a DaoSession attached through
 * __setDaoSession, and sorting follows displayOrder.
 */
public class StoryCategory extends Model implements ModelCategoryInterface, Comparable<StoryCategory>{

    private Long id;
    private String name;
    private Integer displayOrder;
    private String iconImageFileName;
    private String tintColor;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient StoryCategoryDao myDao;

    private List<StoryCategoryAssignment> storyRefs;

    public StoryCategory() {
    }

    public StoryCategory(Long id) {
        this.id = id;
    }

    public StoryCategory(Long id, String name, Integer displayOrder, String iconImageFileName, String tintColor) {
        this.id = id;
        this.name = name;
        this.displayOrder = displayOrder;
        this.iconImageFileName = iconImageFileName;
        this.tintColor = tintColor;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, update and refresh then throw DaoException
        // instead of touching the database.
        myDao = daoSession != null ? daoSession.getStoryCategoryDao() : null;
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
    public List<StoryCategoryAssignment> getStoryRefs() {
        if (storyRefs == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock, so two threads may both query; the first to enter
            // the block keeps its list and the other result is discarded.
            List<StoryCategoryAssignment> storyCategoryAssignmentList = daoSession.getStoryCategoryAssignmentDao()._queryStoryCategory_StoryRefs(id);
            synchronized (this) {
                if(storyRefs == null) {
                    storyRefs = storyCategoryAssignmentList;
                }
            }
        }
        return storyRefs;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetStoryRefs() {
        // This is the only way to see assignments added after the first load, since the cached
        // list is otherwise kept as is.
        storyRefs = null;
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
      // Only keys present in the JSON are applied, so a partial object leaves the other fields
      // unchanged.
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
        return getName();
    }

    public String getBrowseIconAssetFileName() {
        return getIconImageFileName();
    }

    public int compareTo(StoryCategory another) {
        // Orders 3 and 5 sort this category first; a category without an order sorts last.
        return compareDisplayOrders(getDisplayOrder(), another.getDisplayOrder());
    }

    @Override
    public int getTintColorInt() {
        if(getTintColor() != null) {
            try {
                // The stored value has no leading '#', so "FF8800" is parsed as "#FF8800"; eight
                // hex digits are read as alpha plus RGB.
                return Color.parseColor("#"+getTintColor());
            }
            catch (IllegalArgumentException iae) {
                //Invalid color string; fall through to the default
            }
        }

        //Default to the basic gray color if no valid tint is specified
        return App.getContext().getResources().getColor(R.color.dark_gray);
    }
}
