/*
 * A stored map marker that links one location to one marker set, and derives its name, lock and
 * hidden state, search text and icon from those linked rows. The linked rows load lazily through
 * the DaoSession given to __setDaoSession. Each to-one getter caches the loaded object along with
 * the key it was loaded for, and loads again when the foreign-key field no longer matches that
 * key. setValues fills the fields from a JSON object, taking the two foreign keys from HAL links.
 * Icon lookups fall back step by step, from the marker's own image to its set's image and then to
 * a default drawable.
 */
package com.welledex.qmf.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.welledex.qmf.AssetDecoder;
import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.UserStateManager;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.LocationDao;
import com.welledex.qmf.dao.MapMarkerDao;
import com.welledex.qmf.dao.MapMarkerSetDao;
import com.welledex.util.HALTool;
import com.welledex.util.JSONTool;

import de.greenrobot.dao.DaoException;

import org.json.JSONObject;

/**
 * An entity within the QMF data model.
 */
public class MapMarker extends Model {

    private Long id;
    private String displayIdentifier;
    private String iconImageFileName;
    /**
     * Foreign key of the owning MapMarkerSet; getMapMarkerSet loads by this value.
     */
    private Long markerSetId;
    /**
     * Foreign key of the Location; getName, isUnlocked, isHidden and the search and icon getters
     * all read through it.
     */
    private Long locationId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MapMarkerDao myDao;

    private MapMarkerSet mapMarkerSet;
    /**
     * Key that mapMarkerSet was last loaded for; a mismatch with markerSetId makes the next
     * getMapMarkerSet load again, so changing only the id still invalidates the cached object.
     */
    private Long mapMarkerSet__resolvedKey;

    private Location location;
    private Long location__resolvedKey;


    public MapMarker() {
    }

    public MapMarker(Long id) {
        this.id = id;
    }

    public MapMarker(Long id, String displayIdentifier, String iconImageFileName, Long markerSetId, Long locationId) {
        this.id = id;
        this.displayIdentifier = displayIdentifier;
        this.iconImageFileName = iconImageFileName;
        this.markerSetId = markerSetId;
        this.locationId = locationId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Clearing the session also clears myDao, which makes delete, update and refresh throw.
        myDao = daoSession != null ? daoSession.getMapMarkerDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDisplayIdentifier() {
        return displayIdentifier;
    }

    /** A name to be displayed in place of default map marker labels. */
    public void setDisplayIdentifier(String displayIdentifier) {
        this.displayIdentifier = displayIdentifier;
    }

    public String getIconImageFileName() {
        return iconImageFileName;
    }

    public void setIconImageFileName(String iconImageFileName) {
        this.iconImageFileName = iconImageFileName;
    }

    public Long getMarkerSetId() {
        return markerSetId;
    }

    public void setMarkerSetId(Long markerSetId) {
        this.markerSetId = markerSetId;
    }

    public Long getLocationId() {
        return locationId;
    }

    public void setLocationId(Long locationId) {
        this.locationId = locationId;
    }

    /** To-one relationship, resolved on first access. */
    public MapMarkerSet getMapMarkerSet() {
        Long __key = this.markerSetId;
        // A null cached key always counts as unresolved, so until a non-null key has been cached
        // the lookup runs on every call.
        if (mapMarkerSet__resolvedKey == null || !mapMarkerSet__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MapMarkerSetDao targetDao = daoSession.getMapMarkerSetDao();
            // The load runs outside the lock; only the object and key assignments are paired under
            // it, so readers never see an object cached against a different key.
            MapMarkerSet mapMarkerSetNew = targetDao.load(__key);
            synchronized (this) {
                mapMarkerSet = mapMarkerSetNew;
            	mapMarkerSet__resolvedKey = __key;
            }
        }
        return mapMarkerSet;
    }

    public void setMapMarkerSet(MapMarkerSet mapMarkerSet) {
        synchronized (this) {
            this.mapMarkerSet = mapMarkerSet;
            // Setting the object also rewrites the foreign key and marks it as resolved, so the
            // next get returns this object without a query.
            markerSetId = mapMarkerSet == null ? null : mapMarkerSet.getId();
            mapMarkerSet__resolvedKey = markerSetId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Location getLocation() {
        Long __key = this.locationId;
        if (location__resolvedKey == null || !location__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LocationDao targetDao = daoSession.getLocationDao();
            Location locationNew = targetDao.load(__key);
            synchronized (this) {
                location = locationNew;
            	location__resolvedKey = __key;
            }
        }
        return location;
    }

    public void setLocation(Location location) {
        synchronized (this) {
            this.location = location;
            locationId = location == null ? null : location.getId();
            location__resolvedKey = locationId;
        }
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
        // Only keys that are present overwrite fields, so a partial JSON object leaves the other
        // values as they were.
        if (obj.has("id"))
            setId(JSONTool.getLongValue(obj, "id"));
        if (obj.has("displayIdentifier"))
            setDisplayIdentifier(JSONTool.getStringValue(obj, "displayIdentifier"));
        if (obj.has("iconImageFileName"))
            setIconImageFileName(JSONTool.getStringValue(obj, "iconImageFileName"));
        // Unlike the plain fields, both link ids are set on every call, whether or not the JSON
        // carries the link.
        setMarkerSetId(HALTool.getLinkId(obj, "markerSet"));
        setLocationId(HALTool.getLinkId(obj, "location"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        // The marker has no name of its own, so it borrows its location's name; this needs an
        // attached session.
        return getLocation().getName();
    }

    /**
     * Determines whether or not this user is currently unlocked for this marker (if applicable)
     */
    public boolean isUnlocked() {
        // A null action or any action other than "unlock" or "unhide" means the marker is always
        // unlocked; for those two actions the answer comes from the per-user state.
        String geofenceAction = getLocation().getGeofenceAction();
        if (geofenceAction == null) {
            return true;
        }
        if (geofenceAction.equals("unlock") || geofenceAction.equals("unhide")) {
            return UserStateManager.getInstance().getUnlockStateForMapMarker(this);
        }
        else {
            return true;
        }
    }

    /**
     * Determines whether or not this map marker should be hidden from view
     */
    public boolean isHidden() {
        // Only "unhide" can hide a marker, and only while it is locked; a locked "unlock" marker
        // is still shown even though isUnlocked returns false.
        String geofenceAction = getLocation().getGeofenceAction();
        if (geofenceAction == null) {
            return false;
        }
        if (geofenceAction.equals("unhide")) {
            return !isUnlocked();
        }
        else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSearchableText() {
        // A location with attractions takes its search text from the first attraction; otherwise
        // the text is built, e.g. location "Gate A" on map "Main" gives "Gate A - Main Map".
        if (getLocation().getAttractions().size() > 0)
            return getLocation().getAttractions().get(0).getSearchableText();
        return getName() + " - " + getMapMarkerSet().getMap().getName() + " Map";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getSearchLinkUrl() {
        return UriResolver.getUriForMapMarkerId(getId()).toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIconFileName() {
        if (getLocation().getAttractions().size() > 0)
            return getLocation().getAttractions().get(0).getIconFileName();
        // Without attractions this returns the default marker's resource id in decimal form, not a
        // file name.
        return String.valueOf(R.drawable.marker_default);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getIconAssetFileName() {
        // Fallback order is first attraction, then the marker's own file name, then the set's file
        // name; empty strings count as absent, and null comes back when none applies.
        if (getLocation().getAttractions().size() > 0)
            return getLocation().getAttractions().get(0).getIconAssetFileName();
        String fileName = getIconImageFileName();
        if (fileName != null && fileName.length() > 0) {
            return fileName;
        }
        if (getMapMarkerSet() != null) {
            String setFileName = getMapMarkerSet().getIconImageFileName();
            if (setFileName != null && setFileName.length() > 0) {
                return setFileName;
            }
        }
        return null;
    }

    /**
     * Decodes an icon image asset for this map marker
     */
    public Drawable decodeImageDrawable(Context context) {
        // Unlike getIconAssetFileName, attractions are not consulted here; the marker's own asset
        // is tried first, then the set's icon, then the default.
        Resources r = context.getResources();

        AssetDecoder assetDecoder = new AssetDecoder(context);

        String fileName = getIconImageFileName();
        if (fileName != null && fileName.length() > 0) {
            // A null bitmap drops through to the set's icon instead of returning.
            Bitmap bitmap = assetDecoder.loadImageAssetBitmapWithDensity(fileName);
            if (bitmap != null) {
                return new BitmapDrawable(r, bitmap);
            }
        }

        if (getMapMarkerSet() != null) {
            String setFileName = getMapMarkerSet().getIconImageFileName();
            if (setFileName != null && setFileName.length() > 0) {
                if (setFileName.startsWith("drawable://")) {
                    String imageIdentifier = setFileName.substring(setFileName.indexOf("drawable://") + 11);
                    // The remaining name is looked up as a drawable resource in this app's
                    // package.
                    int resId = context.getResources().getIdentifier(imageIdentifier, "drawable", context.getPackageName());
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                    return new BitmapDrawable(r, bitmap);
                }
                else {
                    // Names without the prefix load as image assets; a null bitmap drops through
                    // to the default.
                    Bitmap bitmap = assetDecoder.loadImageAssetBitmapWithDensity(setFileName);
                    if (bitmap != null) {
                        return new BitmapDrawable(r, bitmap);
                    }
                }
            }
        }

        // Reached when neither the marker nor its set yields an image.
        return r.getDrawable(R.drawable.marker_default);
    }
}
