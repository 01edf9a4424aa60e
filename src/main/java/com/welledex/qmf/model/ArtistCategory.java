package com.welledex.qmf.model;

import android.graphics.Color;

import com.welledex.qmf.App;
import com.welledex.qmf.R;
import com.welledex.qmf.dao.ArtistCategoryDao;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.util.JSONTool;

import de.greenrobot.dao.DaoException;

import java.util.List;

import org.json.JSONObject;

/**
 * Groups artists together for easier browsing.
 * 
 */
public class ArtistCategory extends Model implements ModelCategoryInterface, java.lang.Comparable<ArtistCategory> {

    private Long id;
    private String name;
    private Integer displayOrder;
    private String iconImageFileName;
    private String tintColor;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ArtistCategoryDao myDao;

    private List<ArtistCategoryAssignment> artistRefs;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public ArtistCategory() {
    }

    public ArtistCategory(Long id) {
        this.id = id;
    }

    public ArtistCategory(Long id, String name, Integer displayOrder, String iconImageFileName, String tintColor) {
        this.id = id;
        this.name = name;
        this.displayOrder = displayOrder;
        this.iconImageFileName = iconImageFileName;
        this.tintColor = tintColor;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity: myDao becomes null, so delete, update and refresh
        // throw DaoException.
        myDao = daoSession != null ? daoSession.getArtistCategoryDao() : null;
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
    public List<ArtistCategoryAssignment> getArtistRefs() {
        // Once loaded, the cached list is returned even if the entity has since been detached.
        // Only an unloaded list needs a session.
        if (artistRefs == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // The query runs outside the lock. If two threads race, the first list stored wins and
            // the other result is dropped, so every caller sees one instance.
            List<ArtistCategoryAssignment> artistRefsNew = daoSession.getArtistCategoryAssignmentDao()._queryArtistCategory_ArtistRefs(id);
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
        // The next getArtistRefs call queries again, and throws if the entity is detached by then.
        artistRefs = null;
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

    // KEEP METHODS - put your custom methods here

    public void setValues(JSONObject json) {
        // Only keys present in the JSON are applied. A partial object updates just those fields
        // and leaves the rest unchanged.
        if (json.has("id")) {
            setId(JSONTool.getLongValue(json, "id"));
        }
        if (json.has("name")) {
            setName(JSONTool.getStringValue(json, "name"));
        }
        if (json.has("displayOrder")) {
            setDisplayOrder(JSONTool.getIntegerValue(json, "displayOrder"));
        }
        if (json.has("iconImageFileName")) {
            setIconImageFileName(JSONTool.getStringValue(json, "iconImageFileName"));
        }
        if (json.has("tintColor")) {
            setTintColor(JSONTool.getStringValue(json, "tintColor"));
        }
    }

    @Override
    public String toString() {
        return getName();
    }

    /** Returns the file name of the image file that should be displayed alongside this category. */
    public String getBrowseIconAssetFileName() {
        return getIconImageFileName();
    }

    @Override
    public int compareTo(ArtistCategory another) {
        // Orders by displayOrder, smallest first: 3 sorts before 5. A category without one sorts
        // last.
        return compareDisplayOrders(getDisplayOrder(), another.getDisplayOrder());
    }

    public int getTintColorInt() {
        if (getTintColor() != null) {
            try {
                // The stored tint has no leading '#': "FF8800" is parsed as "#FF8800", an opaque
                // orange, and eight digits also carry alpha. A null or unparsable value falls
                // through to the dark gray resource colour.
                return Color.parseColor("#"+getTintColor());
            } catch (IllegalArgumentException iae) {}
        }
        return App.getContext().getResources().getColor(R.color.dark_gray);
    }

    // KEEP METHODS END

}
