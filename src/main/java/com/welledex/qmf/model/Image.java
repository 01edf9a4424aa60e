package com.welledex.qmf.model;

import android.net.Uri;

import com.welledex.qmf.DataStoreManager;
import com.welledex.qmf.dao.ContentItemDao;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.ImageDao;
import com.welledex.qmf.dao.ImageTagDao;
import com.welledex.util.HALTool;
import com.welledex.util.JSONTool;

import de.greenrobot.dao.DaoException;

import java.io.File;
import java.util.List;

import org.json.JSONObject;

/**
 * Entity mapped to table IMAGE.
 */
public class Image extends Model implements Comparable<Image>, Orderable
{
	private Long id;
	private String fileName;
	private String thumbnailFileName;
	private Integer displayOrder;
	private String description;
	private String copyright;
	private String linkUrl;
	private Long contentItemId;

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	/** Used for active entity operations. */
	private transient ImageDao myDao;

	private ContentItem contentItem;
	/**
	 * Id that contentItem was last loaded or set for; getContentItem reloads whenever
	 * contentItemId no longer matches it.
	 */
	private Long contentItem__resolvedKey;

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	private List<ImageTag> tags;

	public Image()
	{
	}

	public Image(Long id)
	{
		this.id = id;
	}

	public Image(Long id, String fileName, String thumbnailFileName, Integer displayOrder, String description,
			String copyright, String linkUrl, Long contentItemId)
	{
		this.id = id;
		this.fileName = fileName;
		this.thumbnailFileName = thumbnailFileName;
		this.displayOrder = displayOrder;
		this.description = description;
		this.copyright = copyright;
		this.linkUrl = linkUrl;
		this.contentItemId = contentItemId;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession)
	{
		this.daoSession = daoSession;
		myDao = daoSession != null ? daoSession.getImageDao() : null;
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

	public String getFileName()
	{
		return fileName;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getThumbnailFileName()
	{
		return thumbnailFileName;
	}

	public void setThumbnailFileName(String thumbnailFileName)
	{
		this.thumbnailFileName = thumbnailFileName;
	}

	public Integer getDisplayOrder()
	{
		return displayOrder;
	}

	public void setDisplayOrder(Integer displayOrder)
	{
		this.displayOrder = displayOrder;
	}

	public String getDescriptionText()
	{
		return description;
	}

	public void setDescriptionText(String description)
	{
		this.description = description;
	}

	public String getCopyright()
	{
		return copyright;
	}

	public void setCopyright(String copyright)
	{
		this.copyright = copyright;
	}

	public String getLinkUrl()
	{
		return linkUrl;
	}

	public void setLinkUrl(String linkUrl)
	{
		this.linkUrl = linkUrl;
	}

	public Long getContentItemId()
	{
		return contentItemId;
	}

	public void setContentItemId(Long contentItemId)
	{
		this.contentItemId = contentItemId;
	}

	/** To-one relationship, resolved on first access. */
	public ContentItem getContentItem()
	{
		Long __key = this.contentItemId;
		// Reloads on first access and whenever contentItemId has changed, for example through
		// setContentItemId or setValues, so a cached ContentItem is not returned for a different
		// id.
		if (contentItem__resolvedKey == null || !contentItem__resolvedKey.equals(__key))
		{
			if (daoSession == null)
				throw new DaoException("Entity is detached from DAO context");
			ContentItemDao targetDao = daoSession.getContentItemDao();
			ContentItem contentItemNew = targetDao.load(__key);
			// The load runs outside the lock; the object and its key are then assigned together
			// under it.
			synchronized (this)
			{
				contentItem = contentItemNew;
				contentItem__resolvedKey = __key;
			}
		}
		return contentItem;
	}

	public void setContentItem(ContentItem contentItem)
	{
		synchronized (this)
		{
			this.contentItem = contentItem;
			contentItemId = contentItem == null ? null : contentItem.getId();
			// Recording the new id as resolved stops the next getContentItem from reloading the
			// object just set.
			contentItem__resolvedKey = contentItemId;
		}
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<ImageTag> getTags()
	{
		if (tags == null)
		{
			if (daoSession == null)
				throw new DaoException("Entity is detached from DAO context");
			ImageTagDao targetDao = daoSession.getImageTagDao();
			// Same race handling as the other to-many getters: the query runs unlocked and the
			// first list stored wins.
			List<ImageTag> tagsNew = targetDao._queryImage_Tags(id);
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
		if(inputData.has("id"))
		{
			setId(JSONTool.getLongValue(inputData, "id"));
		}
		if(inputData.has("displayOrder"))
		{
			setDisplayOrder(JSONTool.getIntegerValue(inputData, "displayOrder"));
		}
		if(inputData.has("descriptionText"))
		{
			setDescriptionText(JSONTool.getStringValue(inputData, "descriptionText"));
		}
		if(inputData.has("copyright"))
		{
			setCopyright(JSONTool.getStringValue(inputData, "copyright"));
		}
		if(inputData.has("linkUrl"))
		{
			setLinkUrl(JSONTool.getStringValue(inputData, "linkUrl"));
		}
		// Unlike the fields above, contentItemId is overwritten on every call, whether or not the
		// JSON carries a contentItem link.
		setContentItemId(HALTool.getLinkId(inputData, "contentItem"));
	}

	// KEEP METHODS - put your custom methods here
	@Override
	public int compareTo(Image other) //To make sorting easier when used in collections
	{
		// Orders ascending by displayOrder, e.g. 2 sorts before 5; an image without one sorts last.
		return compareDisplayOrders(getDisplayOrder(), other.getDisplayOrder());
	}

	public Uri getLinkUri()
	{
		String linkUrl = getLinkUrl();
		// Null or empty link text yields null rather than a Uri built from an empty string.
		if((linkUrl != null) && (linkUrl.length() != 0))
		{
			return Uri.parse(getLinkUrl());
		}
		return null;
	}

	public File getAssetFile()
	{
		String fileName = getFileName();
		// Null or empty file names yield null; only non-empty names are resolved through
		// DataStoreManager.
		if((fileName != null) && (fileName.length() != 0))
		{
			return DataStoreManager.getInstance().getAssetFile(fileName);
		}
		return null;
	}
	// KEEP METHODS END

}
