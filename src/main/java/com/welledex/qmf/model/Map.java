/*
 * Describes one map for the app: its metadata, four edge coordinates and description text are
 * filled from JSON by setValues, and its tags, regions and marker sets are loaded lazily through a
 * DaoSession. The relation getters and delete, update and refresh need __setDaoSession to have
 * been called with a live session first; until then they throw DaoException. Separately, an
 * in-memory DisplayState holds a center point and zoom scale that can be turned into JSON under
 * the keys x, y and s and read back from it. The constructors and setValues never fill that state.
 */
package com.welledex.qmf.model;

import android.graphics.Point;

import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.MapDao;
import com.welledex.qmf.dao.MapMarkerSetDao;
import com.welledex.qmf.dao.MapRegionDao;
import com.welledex.qmf.dao.MapTagDao;
import com.welledex.util.JSONTool;

import de.greenrobot.dao.DaoException;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Map extends Model implements Orderable
{
	private Long id;
	private String name;
	private String mapFileName;
	private String packageFileName;
	private String placeholderImageFileName;
	private String iconImageFileName;
	private Double topCoordinate;
	private Double leftCoordinate;
	private Double bottomCoordinate;
	private Double rightCoordinate;
	private Integer displayOrder;
	private Boolean unlisted;
	private String descriptionHtml;
	private String descriptionText;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient MapDao myDao;

	private List<MapTag> tags;
	private List<MapRegion> regions;
	private List<MapMarkerSet> markerSets;

    /**
     * Starts as an empty DisplayState, so getStoredCenterPoint returns null and getStoredZoomScale
     * returns 0.0 until they are set.
     */
    private DisplayState storedState = new DisplayState();

	public Map()
	{
	}

	public Map(Long id)
	{
		this.id = id;
	}

	public Map(Long id, String name, String mapFileName, String packageFileName, String placeholderImageFileName,
			String iconImageFileName, Double topCoordinate, Double leftCoordinate, Double bottomCoordinate,
			Double rightCoordinate, Integer displayOrder, Boolean unlisted, String descriptionHtml,
			String descriptionText)
	{
		this.id = id;
		this.name = name;
		this.mapFileName = mapFileName;
		this.packageFileName = packageFileName;
		this.placeholderImageFileName = placeholderImageFileName;
		this.iconImageFileName = iconImageFileName;
		this.topCoordinate = topCoordinate;
		this.leftCoordinate = leftCoordinate;
		this.bottomCoordinate = bottomCoordinate;
		this.rightCoordinate = rightCoordinate;
		this.displayOrder = displayOrder;
		this.unlisted = unlisted;
		this.descriptionHtml = descriptionHtml;
		this.descriptionText = descriptionText;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession)
	{
		this.daoSession = daoSession;
		// Clearing the session also clears myDao, so delete, update and refresh throw DaoException
		// afterwards.
		myDao = daoSession != null ? daoSession.getMapDao() : null;
	}

	@Override
	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getMapFileName()
	{
		return mapFileName;
	}

	public void setMapFileName(String mapFileName)
	{
		this.mapFileName = mapFileName;
	}

	public String getPackageFileName()
	{
        // Only the exact, case-sensitive names "Town" and "Festival" give fixed bundled paths;
        // they override whatever packageFileName holds. Any other name, or a null one, returns the
        // stored value, which may be null. Calling equals on the literal is what lets a null name
        // reach the fallback.
        if("Town".equals(name))
        {
            return "maps/town.tilepkg";
        }
        else if("Festival".equals(name))
        {
            return "maps/festival.tilepkg";
        }
		return packageFileName;
	}

	public void setPackageFileName(String packageFileName)
	{
		this.packageFileName = packageFileName;
	}

	public String getPlaceholderImageFileName()
	{
        // Same name-based override as getPackageFileName, so a map named "Festival" always reports
        // "/festival.jpg" even after setPlaceholderImageFileName.
        if("Town".equals(name))
        {
            return "/town.jpg";
        }
        else if("Festival".equals(name))
        {
            return "/festival.jpg";
        }
		return placeholderImageFileName;
	}

	public void setPlaceholderImageFileName(String placeholderImageFileName)
	{
		this.placeholderImageFileName = placeholderImageFileName;
	}

	public String getIconImageFileName()
	{
		return iconImageFileName;
	}

	public void setIconImageFileName(String iconImageFileName)
	{
		this.iconImageFileName = iconImageFileName;
	}

	public Double getTopCoordinate()
	{
		return topCoordinate;
	}

	public void setTopCoordinate(Double topCoordinate)
	{
		this.topCoordinate = topCoordinate;
	}

	public Double getLeftCoordinate()
	{
		return leftCoordinate;
	}

	public void setLeftCoordinate(Double leftCoordinate)
	{
		this.leftCoordinate = leftCoordinate;
	}

	public Double getBottomCoordinate()
	{
		return bottomCoordinate;
	}

	public void setBottomCoordinate(Double bottomCoordinate)
	{
		this.bottomCoordinate = bottomCoordinate;
	}

	public Double getRightCoordinate()
	{
		return rightCoordinate;
	}

	public void setRightCoordinate(Double rightCoordinate)
	{
		this.rightCoordinate = rightCoordinate;
	}

	@Override
	public Integer getDisplayOrder()
	{
		return displayOrder;
	}

	@Override
	public void setDisplayOrder(Integer displayOrder)
	{
		this.displayOrder = displayOrder;
	}

	public Boolean getUnlisted()
	{
		return unlisted;
	}

	public void setUnlisted(Boolean unlisted)
	{
		this.unlisted = unlisted;
	}

	public String getDescriptionHtml()
	{
		return descriptionHtml;
	}

	public void setDescriptionHtml(String descriptionHtml)
	{
		this.descriptionHtml = descriptionHtml;
	}

	public String getDescriptionText()
	{
		return descriptionText;
	}

	public void setDescriptionText(String descriptionText)
	{
		this.descriptionText = descriptionText;
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<MapTag> getTags()
	{
		// The query runs outside the lock, and only the first result to arrive is kept, so callers
		// that race here all get the same list. Later calls return that cached list until
		// resetTags sets it back to null.
		if (tags == null)
		{
			if (daoSession == null)
				throw new DaoException("Entity is detached from DAO context");
			MapTagDao targetDao = daoSession.getMapTagDao();
			// Fetches the MapTag rows that point at this map's id; changing that list does not
			// write anything back.
			List<MapTag> tagsNew = targetDao._queryMap_Tags(id);
			synchronized (this)
			{
				if (tags == null)
					tags = tagsNew;
			}
		}
		return tags;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetTags()
	{
		tags = null;
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<MapRegion> getRegions()
	{
		if (regions == null)
		{
			if (daoSession == null)
				throw new DaoException("Entity is detached from DAO context");
			MapRegionDao targetDao = daoSession.getMapRegionDao();
			// Loaded and cached the same way as tags; call resetRegions to force a fresh query.
			List<MapRegion> regionsNew = targetDao._queryMap_Regions(id);
			synchronized (this)
			{
				if (regions == null)
					regions = regionsNew;
			}
		}
		return regions;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetRegions()
	{
		regions = null;
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<MapMarkerSet> getMarkerSets()
	{
		if (markerSets == null)
		{
			if (daoSession == null)
				throw new DaoException("Entity is detached from DAO context");
			MapMarkerSetDao targetDao = daoSession.getMapMarkerSetDao();
			// Loaded and cached the same way as tags. findMarkerById depends on this list, so a
			// detached map fails there too.
			List<MapMarkerSet> markerSetsNew = targetDao._queryMap_MarkerSets(id);
			synchronized (this)
			{
				if (markerSets == null)
					markerSets = markerSetsNew;
			}
		}
		return markerSets;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetMarkerSets()
	{
		markerSets = null;
	}

	/** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
	@Override
	public void delete()
	{
		// Needs an attached session; a Map made with a constructor and never attached throws here.
		if (myDao == null)
			throw new DaoException("Entity is detached from DAO context");
		myDao.delete(this);
	}

	/** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
	@Override
	public void update()
	{
		if (myDao == null)
			throw new DaoException("Entity is detached from DAO context");
		myDao.update(this);
	}

	/** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
	@Override
	public void refresh()
	{
		if (myDao == null)
			throw new DaoException("Entity is detached from DAO context");
		myDao.refresh(this);
	}

	/**
	 * Only keys present in the JSON overwrite fields; absent keys leave the current values. For
	 * example, {"name":"Town"} changes only the name, yet it also switches getPackageFileName to
	 * "maps/town.tilepkg".
	 */
	@Override
	public void setValues(JSONObject inputData)
	{
		if(inputData.has("id"))
		{
			setId(JSONTool.getLongValue(inputData, "id"));
		}
		if(inputData.has("name"))
		{
			setName(JSONTool.getStringValue(inputData, "name"));
		}
		if(inputData.has("mapFileName"))
		{
			setMapFileName(JSONTool.getStringValue(inputData, "mapFileName"));
		}
		if(inputData.has("packageFileName"))
		{
			setPackageFileName(JSONTool.getStringValue(inputData, "packageFileName"));
		}
		if(inputData.has("placeholderImageFileName"))
		{
			setPlaceholderImageFileName(JSONTool.getStringValue(inputData, "placeholderImageFileName"));
		}
		if(inputData.has("iconImageFileName"))
		{
			setIconImageFileName(JSONTool.getStringValue(inputData, "iconImageFileName"));
		}
		if(inputData.has("topCoordinate"))
		{
			setTopCoordinate(JSONTool.getDoubleValue(inputData, "topCoordinate"));
		}
		if(inputData.has("leftCoordinate"))
		{
			setLeftCoordinate(JSONTool.getDoubleValue(inputData, "leftCoordinate"));
		}
		if(inputData.has("bottomCoordinate"))
		{
			setBottomCoordinate(JSONTool.getDoubleValue(inputData, "bottomCoordinate"));
		}
		if(inputData.has("rightCoordinate"))
		{
			setRightCoordinate(JSONTool.getDoubleValue(inputData, "rightCoordinate"));
		}
		if(inputData.has("displayOrder"))
		{
			setDisplayOrder(JSONTool.getIntegerValue(inputData, "displayOrder"));
		}
		if(inputData.has("unlisted"))
		{
			setUnlisted(JSONTool.getBooleanValue(inputData, "unlisted"));
		}
		if(inputData.has("descriptionHtml"))
		{
			setDescriptionHtml(JSONTool.getStringValue(inputData, "descriptionHtml"));
		}
		if(inputData.has("descriptionText"))
		{
			setDescriptionText(JSONTool.getStringValue(inputData, "descriptionText"));
		}
	}

    public Point getStoredCenterPoint()
    {
        return storedState.centerPoint;
    }

    /**
     * Changes the current storedState object in place, so a DisplayState taken earlier from
     * getStoredState sees the new point.
     */
    public void setStoredCenterPoint(Point p)
    {
        storedState.centerPoint = p;
    }

    public double getStoredZoomScale()
    {
        return storedState.zoomScale;
    }

    public void setStoredZoomScale(double zoom)
    {
        storedState.zoomScale = zoom;
    }

    public DisplayState getStoredState()
    {
        return storedState;
    }

    /**
     * Replaces the whole state object; later setStoredCenterPoint and setStoredZoomScale calls act
     * on this new object, not on any earlier one.
     */
    public void setStoredState(DisplayState state)
    {
        this.storedState = state;
    }

    @Override
    public String toString()
    {
        // String concatenation turns a null name into "null Map".
        return getName() + " Map";
    }

    /**
     * Searches every marker set in list order and returns the first marker whose id matches; it
     * returns null if none matches. It triggers the lazy load of marker sets and their markers, so
     * it throws DaoException if the map is detached.
     */
    public MapMarker findMarkerById(long markerId)
    {
        for(MapMarkerSet thisMarkerSet : getMarkerSets())
        {
            for(MapMarker thisMarker : thisMarkerSet.getMarkers())
            {
                if(thisMarker.getId() == markerId) return thisMarker;
            }
        }
        return null;
    }

    /**
     * Holds the map view's center point and zoom scale separately from the stored map fields; the
     * package-private fields are reached only through Map's stored-state accessors or this class.
     */
    public static class DisplayState
    {
        Point centerPoint;
        double zoomScale;

        public DisplayState()
        {

        }

        /**
         * Always creates a center point, then reads x, y and s in that order. A missing or
         * non-numeric key throws JSONException, which is swallowed, so values read before the
         * failure are kept and the rest stay at their defaults. For example, {"x":10} gives center
         * (10, 0) and zoom 0.0.
         */
        public DisplayState(JSONObject json)
        {
            centerPoint = new Point();
            try
            {
                centerPoint.x = json.getInt("x");
                centerPoint.y = json.getInt("y");

                zoomScale = json.getDouble("s");
            } catch(JSONException je) {}
        }

        /**
         * Writes the same three keys the JSON constructor reads, so its output round-trips.
         * centerPoint must be non-null here, which a state built with the no-argument constructor
         * only has after setStoredCenterPoint.
         */
        public JSONObject serialize() throws JSONException
        {
            JSONObject json = new JSONObject();
            json.put("x",centerPoint.x);
            json.put("y",centerPoint.y);

            json.put("s",zoomScale);

            return json;
        }
    }
}
