package com.welledex.qmf.model;

import android.graphics.Color;

import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.PerformanceDao;
import com.welledex.qmf.dao.PerformanceGroupingDao;
import com.welledex.util.JSONTool;

import de.greenrobot.dao.DaoException;

import java.util.List;

import org.json.JSONObject;

/**
 * Entity mapped to table PERFORMANCE_GROUPING.
 */
public class PerformanceGrouping extends Model  implements ModelGroupingInterface {

    /**
     * Keys used by the DAO; a null id means the row has not been stored yet.
     */
    private Long id;
    private String name;
    private Integer displayOrder;
    private String iconImageFileName;
    private String tintColor;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient PerformanceGroupingDao myDao;

    private List<Performance> performances;

    public PerformanceGrouping() {
    }

    public PerformanceGrouping(Long id) {
        this.id = id;
    }

    public PerformanceGrouping(Long id, String name, Integer displayOrder, String iconImageFileName, String tintColor) {
        this.id = id;
        this.name = name;
        this.displayOrder = displayOrder;
        this.iconImageFileName = iconImageFileName;
        this.tintColor = tintColor;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity, after which delete, update, refresh and a first
        // getPerformances call all throw DaoException.
        myDao = daoSession != null ? daoSession.getPerformanceGroupingDao() : null;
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
    public List<Performance> getPerformances() {
        // Lazily loads once. The query runs outside the lock, so two threads may both query, but
        // only the first result is kept and both callers get that same list.
        if (performances == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PerformanceDao targetDao = daoSession.getPerformanceDao();
            List<Performance> performancesNew = targetDao._queryPerformanceGrouping_Performances(id);
            synchronized (this) {
                if(performances == null) {
                    performances = performancesNew;
                }
            }
        }
        return performances;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPerformances() {
        // Only clears the cache; the next getPerformances call queries again and needs the entity
        // to still be attached.
        performances = null;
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
    public void setValues(JSONObject jsonObj)
    {
        // Only keys present in the JSON overwrite fields, so a partial object leaves the other
        // fields as they were.
        if(jsonObj.has("id"))
            setId(JSONTool.getLongValue(jsonObj, "id"));
        if(jsonObj.has("name"))
            setName(JSONTool.getStringValue(jsonObj, "name"));
        if(jsonObj.has("displayOrder"))
            setDisplayOrder(JSONTool.getIntegerValue(jsonObj, "displayOrder"));
        if(jsonObj.has("iconImageFileName"))
            setIconImageFileName(JSONTool.getStringValue(jsonObj, "iconImageFileName"));
        if(jsonObj.has("tintColor"))
            setTintColor(JSONTool.getStringValue(jsonObj, "tintColor"));
    }

    @Override
    public String toString()
    {
        // Returns null when no name is set.
        return getName();
    }

    @Override
    public String getBrowseIconAssetFileName() {
        return getIconImageFileName();
    }

    @Override
    public int getTintColorInt()
    {
        // No tint gives 0, which as an Android color int is fully transparent black.
        if(getTintColor() == null)
            return 0;
        try{
            // The stored value has no leading '#', e.g. "FF8800" becomes "#FF8800" and parses to
            // 0xFFFF8800. A value that already starts with '#' or is not six or eight hex digits
            // throws here and falls back to 0.
            return Color.parseColor("#" + getTintColor());
        }catch(IllegalArgumentException ex){
            return 0;
        }
    }

}
