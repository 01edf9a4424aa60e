package com.welledex.qmf.model;

import java.util.List;
import com.welledex.qmf.dao.DaoSession;
import de.greenrobot.dao.DaoException;

import com.welledex.qmf.dao.AttractionDao;
import com.welledex.qmf.dao.LocationDao;
import com.welledex.qmf.dao.LocationTagDao;
import com.welledex.qmf.dao.MapMarkerDao;

import android.net.Uri;

import com.welledex.util.JSONTool;

import org.json.JSONObject;

/**
 * Entity mapped to table "LOCATION".
 */
public class Location extends Model {

    private Long id;
    private String name;
    private Double latitude;
    private Double longitude;
    private String geofenceAction;
    private Double geofenceRadius;
    private String linkUrl;
    private String linkTitle;
    private String contentHtml;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient LocationDao myDao;

    private List<LocationTag> tags;
    private List<Attraction> attractions;
    private List<MapMarker> mapMarkers;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public Location() {
    }

    public Location(Long id) {
        this.id = id;
    }

    public Location(Long id, String name, Double latitude, Double longitude, String geofenceAction, Double geofenceRadius, String linkUrl, String linkTitle, String contentHtml) {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.geofenceAction = geofenceAction;
        this.geofenceRadius = geofenceRadius;
        this.linkUrl = linkUrl;
        this.linkTitle = linkTitle;
        this.contentHtml = contentHtml;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getLocationDao() : null;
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

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public String getGeofenceAction() {
        return geofenceAction;
    }

    public void setGeofenceAction(String geofenceAction) {
        this.geofenceAction = geofenceAction;
    }

    public Double getGeofenceRadius() {
        return geofenceRadius;
    }

    public void setGeofenceRadius(Double geofenceRadius) {
        this.geofenceRadius = geofenceRadius;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    public String getContentHtml() {
        return contentHtml;
    }

    public void setContentHtml(String contentHtml) {
        this.contentHtml = contentHtml;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<LocationTag> getTags() {
        if (tags == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LocationTagDao targetDao = daoSession.getLocationTagDao();
            List<LocationTag> tagsNew = targetDao._queryLocation_Tags(id);
            synchronized (this) {
                if(tags == null) {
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

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Attraction> getAttractions() {
        if (attractions == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AttractionDao targetDao = daoSession.getAttractionDao();
            List<Attraction> attractionsNew = targetDao._queryLocation_Attractions(id);
            synchronized (this) {
                if(attractions == null) {
                    attractions = attractionsNew;
                }
            }
        }
        return attractions;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetAttractions() {
        attractions = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<MapMarker> getMapMarkers() {
        if (mapMarkers == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MapMarkerDao targetDao = daoSession.getMapMarkerDao();
            List<MapMarker> mapMarkersNew = targetDao._queryLocation_MapMarkers(id);
            synchronized (this) {
                if(mapMarkers == null) {
                    mapMarkers = mapMarkersNew;
                }
            }
        }
        return mapMarkers;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetMapMarkers() {
        mapMarkers = null;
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

    /** default.css is a relative link, resolved against the base URL the document is loaded with. */
    private static final String HTML_DOCUMENT_TEMPLATE =
        "<html><head>" +
        "<link href=\"default.css\" rel=\"stylesheet\" type=\"text/css\" >" +
        "</head><body class=\"platform-android\">" +
        "%s" +
        "</body></html>";

    @Override
    public void setValues(JSONObject json) {
        if (json.has("id")) {
            setId(JSONTool.getLongValue(json, "id"));
        }
        if (json.has("name")) {
            setName(JSONTool.getStringValue(json, "name"));
        }
        if (json.has("latitude")) {
            setLatitude(JSONTool.getDoubleValue(json, "latitude"));
        }
        if (json.has("longitude")) {
            setLongitude(JSONTool.getDoubleValue(json, "longitude"));
        }
        if (json.has("geofenceAction")) {
            setGeofenceAction(JSONTool.getStringValue(json, "geofenceAction"));
        }
        if (json.has("geofenceRadius")) {
            setGeofenceRadius(JSONTool.getDoubleValue(json, "geofenceRadius"));
        }
        if (json.has("linkUrl")) {
            setLinkUrl(JSONTool.getStringValue(json, "linkUrl"));
        }
        if (json.has("linkTitle")) {
            setLinkTitle(JSONTool.getStringValue(json, "linkTitle"));
        }
        if (json.has("contentHtml")) {
            setContentHtml(JSONTool.getStringValue(json, "contentHtml"));
        }
    }

    /** This location as a platform location, e.g. for distances; no provider is named. */
    public android.location.Location getGeoLocation() {
        android.location.Location geoLocation = new android.location.Location("");
        geoLocation.setLatitude(getLatitude());
        geoLocation.setLongitude(getLongitude());
        return geoLocation;
    }

    /** A distance for display: "850 m" below one kilometre, "1.2 km" from there on. */
    public static String formatDistance(float meters) {
        if (meters < 1000) {
            return String.format("%d m", Math.round(meters));
        }
        return String.format("%.1f km", meters / 1000);
    }

    public Uri getLinkUri() {
        String linkUrl = getLinkUrl();
        if ((linkUrl != null) && (linkUrl.length() != 0)) {
            return Uri.parse(linkUrl);
        }
        return null;
    }

    /** @return An HTML document containing the location's content. */
    public String getContentHtmlDocument() {
        return String.format(HTML_DOCUMENT_TEMPLATE, getContentHtml());
    }

    @Override
    public String toString() {
        return getName();
    }

    // KEEP METHODS END

}
