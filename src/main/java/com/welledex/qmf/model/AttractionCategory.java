package com.welledex.qmf.model;

import android.graphics.Color;

import com.welledex.qmf.App;
import com.welledex.qmf.R;
import com.welledex.qmf.dao.AttractionCategoryAssignmentDao;
import com.welledex.qmf.dao.AttractionCategoryDao;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.util.JSONTool;

import de.greenrobot.dao.DaoException;

import java.util.List;

import org.json.JSONObject;

/**
 * Category entity. Attractions link to it through AttractionCategoryAssignment rows, and its
 * natural order is by displayOrder.
 */
public class AttractionCategory extends Model implements ModelCategoryInterface,Comparable<AttractionCategory> {
    private Long id;
    private String name;

    private Integer displayOrder;

    private String iconImageFileName;
    private String tintColor;

    private List<AttractionCategoryAssignment> attractionRefs;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient AttractionCategoryDao myDao;

    public AttractionCategory() {
    }

    public AttractionCategory(Long id) {
        this.id = id;
    }

    public AttractionCategory(Long id, String name, Integer displayOrder, String iconImageFileName, String tintColor) {
        this.id = id;
        this.name = name;
        this.displayOrder = displayOrder;
        this.iconImageFileName = iconImageFileName;
        this.tintColor = tintColor;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getAttractionCategoryDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Integer getDisplayOrder() {
        return displayOrder;
    }

    @Override
    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    @Override
    public String getIconImageFileName() {
        return iconImageFileName;
    }

    @Override
    public void setIconImageFileName(String iconImageFileName) {
        this.iconImageFileName = iconImageFileName;
    }

    @Override
    public String getTintColor() {
        return tintColor;
    }

    @Override
    public void setTintColor(String tintColor) {
        this.tintColor = tintColor;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<AttractionCategoryAssignment> getAttractionRefs() {
        if (attractionRefs == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AttractionCategoryAssignmentDao targetDao = daoSession.getAttractionCategoryAssignmentDao();
            // Loads the assignment rows that reference this category's id, not the attractions
            // themselves; call getAttraction() on each to reach them.
            List<AttractionCategoryAssignment> attractionRefsNew = targetDao._queryAttractionCategory_AttractionRefs(id);
            synchronized (this) {
                if(attractionRefs == null) {
                    attractionRefs = attractionRefsNew;
                }
            }
        }
        return attractionRefs;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetAttractionRefs() {
        attractionRefs = null;
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must be attached to an entity context. */
    @Override
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must be attached to an entity context. */
    @Override
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Data changes made in the database will be reflected in this entity. */
    @Override
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    @Override
    public void setValues(JSONObject jsonObj) {
        // As in Attraction, only keys present in the payload overwrite fields.
        if (jsonObj.has("id")) { 
            setId(JSONTool.getLongValue(jsonObj, "id")); 
        }
        if (jsonObj.has("name")) { 
            setName(JSONTool.getStringValue(jsonObj, "name")); 
        }
        if (jsonObj.has("displayOrder")) { 
            setDisplayOrder(JSONTool.getIntegerValue(jsonObj, "displayOrder")); 
        }
        if (jsonObj.has("iconImageFileName")) { 
            setIconImageFileName(JSONTool.getStringValue(jsonObj, "iconImageFileName")); 
        }
        if (jsonObj.has("tintColor")) { 
            setTintColor(JSONTool.getStringValue(jsonObj, "tintColor")); 
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public String getBrowseIconAssetFileName() {
        return getIconImageFileName();
    }

    @Override
    public int compareTo(AttractionCategory another) {
        // Smallest displayOrder first; a category without one sorts last.
        return compareDisplayOrders(getDisplayOrder(), another.getDisplayOrder());
    }

    @Override
    public int getTintColorInt() {
        // tintColor is stored without a leading '#', so "FF8800" becomes "#FF8800".
        // Color.parseColor accepts six or eight hex digits; anything else throws
        // IllegalArgumentException and falls through to the default.
        String color = getTintColor();
        if(color != null) {
            try {
                return Color.parseColor("#" + color);
            }
            catch (IllegalArgumentException ex) {
                //Default color will do
            }
        }
        // Default for a null or unparsable tint. This needs the application context to be
        // available.
        return App.getContext().getResources().getColor(R.color.dark_gray);
    }
}
