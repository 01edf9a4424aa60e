package com.welledex.qmf.model;

import android.graphics.Color;

import com.welledex.qmf.dao.AttractionDao;
import com.welledex.qmf.dao.AttractionGroupingDao;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.util.JSONTool;

import de.greenrobot.dao.DaoException;

import java.util.List;

import org.json.JSONObject;

/**
 * Attraction group entity with a lazily loaded list of its attractions, plus helpers that give the
 * browse icon and the tint as a color int.
 */
public class AttractionGrouping extends Model implements ModelGroupingInterface
{
	private Long id;
	private String iconImageFileName;
	private String name;
	private Integer displayOrder;
	private String tintColor;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient AttractionGroupingDao myDao;

	private List<Attraction> attractions;

	public AttractionGrouping()
	{
	}

	public AttractionGrouping(Long id)
	{
		this.id = id;
	}

	public AttractionGrouping(Long id, String name, Integer displayOrder, String iconImageFileName, String tintColor)
	{
		this.id = id;
		this.name = name;
		this.displayOrder = displayOrder;
		this.iconImageFileName = iconImageFileName;
		this.tintColor = tintColor;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession)
	{
		this.daoSession = daoSession;
		// A null session detaches the entity: myDao becomes null, so delete, update and refresh
		// then throw DaoException.
		myDao = daoSession != null ? daoSession.getAttractionGroupingDao() : null;
	}

	public Long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getIconImageFileName()
	{
		return iconImageFileName;
	}

	public void setIconImageFileName(String iconImageFileName)
	{
		this.iconImageFileName = iconImageFileName;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public Integer getDisplayOrder()
	{
		return displayOrder;
	}

	public void setDisplayOrder(Integer displayOrder)
	{
		this.displayOrder = displayOrder;
	}

	public String getTintColor()
	{
		return tintColor;
	}

	public void setTintColor(String tintColor)
	{
		this.tintColor = tintColor;
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<Attraction> getAttractions()
	{
		if (attractions == null)
		{
			if (daoSession == null)
				throw new DaoException("Entity is detached from DAO context");
			AttractionDao targetDao = daoSession.getAttractionDao();
			// The query runs outside the lock. If two threads race, the re-check below keeps
			// whichever list was stored first and drops the other.
			List<Attraction> attractionsNew = targetDao._queryAttractionGrouping_Attractions(id);
			synchronized (this)
			{
				if (attractions == null)
					attractions = attractionsNew;
			}
		}
		return attractions;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetAttractions()
	{
		attractions = null;
	}

	/** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
	@Override
	public void delete()
	{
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

	@Override
	public void setValues(JSONObject inputData)
	{
		// Only keys present in the JSON overwrite fields; absent keys leave the current values
		// unchanged.
		if(inputData.has("id"))
		{
			setId(JSONTool.getLongValue(inputData, "id"));
		}
		if(inputData.has("name"))
		{
			setName(JSONTool.getStringValue(inputData, "name"));
		}
		if(inputData.has("displayOrder"))
		{
			setDisplayOrder(JSONTool.getIntegerValue(inputData, "displayOrder"));
		}
		if(inputData.has("iconImageFileName"))
		{
			setIconImageFileName(JSONTool.getStringValue(inputData, "iconImageFileName"));
		}
		if(inputData.has("tintColor"))
		{
			setTintColor(JSONTool.getStringValue(inputData, "tintColor"));
		}
	}

	// KEEP METHODS - put your custom methods here
	@Override
	public String toString()
	{
		return getName();
	}

    @Override
    public String getBrowseIconAssetFileName()
    {
        return getIconImageFileName();
    }

    @Override
    public int getTintColorInt()
    {
        // 0 is fully transparent black, returned when no tint is stored or the stored text cannot
        // be parsed.
        int color = 0;

        if(getTintColor() != null)
        {
            try
            {
                // The stored value carries no leading hash, so "FF8800" becomes "#FF8800", parsed
                // as opaque 0xFFFF8800; an eight-digit value supplies its own alpha.
                color = Color.parseColor("#" + getTintColor());
            } catch(IllegalArgumentException iae) {}
        }

        return color;
    }
	// KEEP METHODS END

}
