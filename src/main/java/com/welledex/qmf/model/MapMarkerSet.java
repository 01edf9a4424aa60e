package com.welledex.qmf.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.R;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.MapDao;
import com.welledex.qmf.dao.MapMarkerDao;
import com.welledex.qmf.dao.MapMarkerSetDao;
import com.welledex.util.HALTool;
import com.welledex.util.JSONTool;

import de.greenrobot.dao.DaoException;

import java.util.List;

import org.json.JSONObject;

/**
 * An entity within the QMF data model.
 */
public class MapMarkerSet extends Model implements Comparable<MapMarkerSet>, Orderable {

    private Long id;
    private String name;
    private String iconImageFileName;
    /**
     * May be null; compareTo sorts such sets after all ordered ones.
     */
    private Integer displayOrder;
    private Boolean hiddenByDefault;
    private String tintColor;
    /**
     * Foreign key of the owning Map; getMap loads by this value.
     */
    private Long mapId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MapMarkerSetDao myDao;

    private Map map;
    /**
     * Key that map was last loaded for; getMap loads again whenever it differs from mapId.
     */
    private Long map__resolvedKey;

    /**
     * Cached marker list; null means not loaded yet, or cleared by resetMarkers.
     */
    private List<MapMarker> markers;

    public MapMarkerSet() {
    }

    public MapMarkerSet(Long id) {
        this.id = id;
    }

    public MapMarkerSet(Long id, String name, String iconImageFileName, Integer displayOrder, Boolean hiddenByDefault, String tintColor, Long mapId) {
        this.id = id;
        this.name = name;
        this.iconImageFileName = iconImageFileName;
        this.displayOrder = displayOrder;
        this.hiddenByDefault = hiddenByDefault;
        this.tintColor = tintColor;
        this.mapId = mapId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session also clears myDao, so delete, update and refresh throw until a session is
        // set again.
        myDao = daoSession != null ? daoSession.getMapMarkerSetDao() : null;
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

    public String getIconImageFileName() {
        if ("Venues".equals(name))
            return "drawable://marker_venue";
        if ("Food & Drink".equals(name))
            return "drawable://marker_food";
        if ("Information".equals(name))
            return "drawable://marker_info";
        if ("Facilities".equals(name))
            return "drawable://marker_facilities";
        if ("Emergency".equals(name))
            return "drawable://marker_emerg";
        if ("Bars".equals(name))
            return "drawable://marker_bar";
        if ("Toilets".equals(name))
            return "drawable://marker_toilets";
        if ("Water".equals(name))
            return "drawable://marker_drinking_water";
        // Sets with any other name return the stored value, which may be null or empty.
        return iconImageFileName;
    }

    public void setIconImageFileName(String iconImageFileName) {
        this.iconImageFileName = iconImageFileName;
    }

    /**
     * {@inheritDoc}
     */
    public Integer getDisplayOrder() {
        return displayOrder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public Boolean getHiddenByDefault() {
        return hiddenByDefault;
    }

    public void setHiddenByDefault(Boolean hiddenByDefault) {
        this.hiddenByDefault = hiddenByDefault;
    }

    public String getTintColor() {
        return tintColor;
    }

    public void setTintColor(String tintColor) {
        this.tintColor = tintColor;
    }

    public Long getMapId() {
        return mapId;
    }

    public void setMapId(Long mapId) {
        this.mapId = mapId;
    }

    /** To-one relationship, resolved on first access. */
    public Map getMap() {
        Long __key = this.mapId;
        // As in MapMarker, a null cached key counts as unresolved, so the load repeats until a
        // non-null key is cached.
        if (map__resolvedKey == null || !map__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MapDao targetDao = daoSession.getMapDao();
            Map mapNew = targetDao.load(__key);
            synchronized (this) {
                map = mapNew;
            	map__resolvedKey = __key;
            }
        }
        return map;
    }

    public void setMap(Map map) {
        synchronized (this) {
            this.map = map;
            mapId = map == null ? null : map.getId();
            map__resolvedKey = mapId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<MapMarker> getMarkers() {
        // The list is loaded only once; after that, changes to marker rows show up here only after
        // resetMarkers.
        if (markers == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MapMarkerDao targetDao = daoSession.getMapMarkerDao();
            // Markers are queried by this set's id, so an unsaved set with a null id has no stable
            // list.
            List<MapMarker> markersNew = targetDao._queryMapMarkerSet_Markers(id);
            synchronized (this) {
                // The check is repeated inside the lock because another thread may have stored a
                // list meanwhile; the first stored list wins and a later query result is dropped.
                if(markers == null) {
                    markers = markersNew;
                }
            }
        }
        return markers;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMarkers() {
        // The next getMarkers call queries the database again.
        markers = null;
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


    /**
     * {@inheritDoc}
     */
    @Override
    public void setValues(JSONObject obj) {
        // Only keys that are present overwrite fields; absent keys keep their current values.
        if (obj.has("id"))
            setId(JSONTool.getLongValue(obj, "id"));
        if (obj.has("name"))
            setName(JSONTool.getStringValue(obj, "name"));
        if (obj.has("iconImageFileName"))
            setIconImageFileName(JSONTool.getStringValue(obj, "iconImageFileName"));
        if (obj.has("displayOrder"))
            setDisplayOrder(JSONTool.getIntegerValue(obj, "displayOrder"));
        if (obj.has("hiddenByDefault"))
            setHiddenByDefault(JSONTool.getBooleanValue(obj, "hiddenByDefault"));
        if (obj.has("tintColor"))
            setTintColor(JSONTool.getStringValue(obj, "tintColor"));
        // The map link is applied on every call, even when the JSON has no "map" link.
        setMapId(HALTool.getLinkId(obj, "map"));
    }

    /**
     * Orders model objects by display order
     */
    @Override
    public int compareTo(MapMarkerSet another) {
        // Ascending by displayOrder; a set without one sorts last.
        return compareDisplayOrders(getDisplayOrder(), another.getDisplayOrder());
    }

    /**
     * Decodes an icon image asset for this map marker set
     */
    public Drawable decodeImageDrawable(Context context) {
        Resources r = context.getResources();

        AssetDecoder assetDecoder = new AssetDecoder(context);

        // The name comes from getIconImageFileName, so the built-in set names always take the
        // drawable branch.
        String fileName = getIconImageFileName();
        if (fileName != null && fileName.length() > 0) {
            if (fileName.startsWith("drawable://")) {
                String imageIdentifier = fileName.substring(fileName.indexOf("drawable://") + 11);
                int resId = context.getResources().getIdentifier(imageIdentifier, "drawable", context.getPackageName());
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                return new BitmapDrawable(r, bitmap);
            }
            else {
                // Any other name is read as an image asset; a null bitmap falls through to the
                // default.
                Bitmap bitmap = assetDecoder.loadImageAssetBitmapWithDensity(fileName);
                if (bitmap != null) {
                    return new BitmapDrawable(r, bitmap);
                }
            }
        }

        // Reached when there is no icon name, or when the asset could not be loaded.
        return r.getDrawable(R.drawable.marker_default);
    }

}
