package com.welledex.qmf.model;

import android.net.Uri;

import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.MapDao;
import com.welledex.qmf.dao.MapRegionDao;
import com.welledex.util.JSONTool;

import de.greenrobot.dao.DaoException;

import org.json.JSONObject;

/**
 * An entity within the QMF data model.
 */
public class MapRegion extends Model {

    private Long id;
    private String name;
    private String vertices;
    private String url;
    private Long mapId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MapRegionDao myDao;

    private Map map;
    private Long map__resolvedKey;


    public MapRegion() {
    }

    public MapRegion(Long id) {
        this.id = id;
    }

    public MapRegion(Long id, String name, String vertices, String url, Long mapId) {
        this.id = id;
        this.name = name;
        this.vertices = vertices;
        this.url = url;
        this.mapId = mapId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getMapRegionDao() : null;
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

    public String getVertices() {
        return vertices;
    }

    public void setVertices(String vertices) {
        this.vertices = vertices;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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
        // The cached map is reused only while its resolved key equals mapId. A null mapId is
        // looked up again on each call.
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
            // Map, mapId and resolved key change together, so getMap skips the DAO.
            map__resolvedKey = mapId;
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
     * Unlike the other entities, the map id here comes from a plain "mapId" field rather than a
     * HAL link, and is set only when present.
     */
    @Override
    public void setValues(JSONObject obj) {
        if (obj.has("id"))
            setId(JSONTool.getLongValue(obj, "id"));
        if (obj.has("name"))
            setName(JSONTool.getStringValue(obj, "name"));
        if (obj.has("vertices"))
            setVertices(JSONTool.getStringValue(obj, "vertices"));
        if (obj.has("url"))
            setUrl(JSONTool.getStringValue(obj, "url"));
        if (obj.has("mapId"))
            setMapId(JSONTool.getLongValue(obj, "mapId"));
    }

    /**
     * Parses the vertex coordinates for this map region
     *
     * @return Even-numbered coordinate series expressed in lat/lng pairs
     */
    public double[] getCoordinates() {
        String vertexInput = getVertices();
        // Null or empty vertices give null, not an empty array, and getRegion passes that on.
        if (vertexInput == null || vertexInput.length() == 0)
            return null;

        // Vertices are space-separated "lng,lat" pairs, and each is stored as lat, lng. Example:
        // "10,20 30,40" gives {20, 10, 40, 30}.
        String[] pairs = vertexInput.split(" ");
        // Sized from the pair count, so the array always has an even length.
        double[] lls = new double[pairs.length * 2];
        for (int i = 0; i < pairs.length; ++i) {
            String[] split = pairs[i].split(",");
            // A pair without a comma, including the empty piece left by a double space, is skipped
            // and leaves 0.0 in both of its slots. A non-numeric part makes parseDouble throw
            // NumberFormatException.
            if (split.length < 2)
                continue;
            String lng = split[0];
            String lat = split[1];
            lls[i * 2] = Double.parseDouble(lat);
            lls[i * 2 + 1] = Double.parseDouble(lng);
        }

        return lls;
    }

    /**
     * Wraps the parsed coordinates of this map region in a MapRegion object
     */
    public com.welledex.util.MapRegion getRegion() {
        double[] coords = getCoordinates();
        if (coords == null)
            return null;
        return new com.welledex.util.MapRegion(coords);
    }

    /**
     * Parses the click-through URL for this map region
     */
    public Uri getUri() {
        String urlInput = getUrl();
        // A null or empty URL yields null rather than an empty Uri.
        if (urlInput != null && urlInput.length() != 0) {
            return Uri.parse(urlInput);
        }
        return null;
    }

}
