package com.welledex.qmf.model;

import java.util.List;
import com.welledex.qmf.dao.DaoSession;
import de.greenrobot.dao.DaoException;

import com.welledex.qmf.dao.ArtistDao;
import com.welledex.qmf.dao.GenreDao;
import com.welledex.qmf.dao.PerformanceDao;

import android.graphics.Color;

import com.welledex.qmf.App;
import com.welledex.qmf.R;
import com.welledex.util.JSONTool;

import org.json.JSONObject;

/**
 * Entity mapped to table "GENRE".
 */
public class Genre extends Model implements ModelGroupingInterface, Comparable<Genre> {

    private Long id;
    private String name;
    private Integer displayOrder;
    private String iconImageFileName;
    private String tintColor;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient GenreDao myDao;

    private List<Artist> artists;
    private List<Performance> performances;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public Genre() {
    }

    public Genre(Long id) {
        this.id = id;
    }

    public Genre(Long id, String name, Integer displayOrder, String iconImageFileName, String tintColor) {
        this.id = id;
        this.name = name;
        this.displayOrder = displayOrder;
        this.iconImageFileName = iconImageFileName;
        this.tintColor = tintColor;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getGenreDao() : null;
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
    public List<Artist> getArtists() {
        if (artists == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ArtistDao targetDao = daoSession.getArtistDao();
            List<Artist> artistsNew = targetDao._queryGenre_Artists(id);
            synchronized (this) {
                if(artists == null) {
                    artists = artistsNew;
                }
            }
        }
        return artists;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetArtists() {
        artists = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Performance> getPerformances() {
        if (performances == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PerformanceDao targetDao = daoSession.getPerformanceDao();
            List<Performance> performancesNew = targetDao._queryGenre_Performances(id);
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

    // KEEP METHODS - put your custom methods here

    @Override
    public void setValues(JSONObject json) {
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

    @Override
    public int compareTo(Genre another) {
        return compareDisplayOrders(getDisplayOrder(), another.getDisplayOrder());
    }

    public int getTintColorInt() {
        if (getTintColor() != null) {
            try {
                return Color.parseColor("#" + getTintColor());
            } catch (IllegalArgumentException iae) {}
        }
        return App.getContext().getResources().getColor(R.color.dark_gray);
    }

    // KEEP METHODS END

}
