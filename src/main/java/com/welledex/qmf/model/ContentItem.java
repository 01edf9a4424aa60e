package com.welledex.qmf.model;

import java.util.List;
import com.welledex.qmf.dao.DaoSession;
import de.greenrobot.dao.DaoException;

import com.welledex.qmf.dao.ContentItemDao;
import com.welledex.qmf.dao.ContentItemTagDao;
import com.welledex.qmf.dao.ImageDao;

import android.net.Uri;

import com.welledex.qmf.DataStoreManager;
import com.welledex.util.JSONTool;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Entity mapped to table "CONTENT_ITEM".
 */
public class ContentItem extends Model implements Comparable<ContentItem>, Orderable {

    private Long id;
    private String name;
    private String type;
    private String url;
    private String bodyHtml;
    private String bodyText;
    private Integer displayOrder;
    private String fileName;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ContentItemDao myDao;

    private List<ContentItemTag> tags;
    private List<Image> images;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public ContentItem() {
    }

    public ContentItem(Long id) {
        this.id = id;
    }

    public ContentItem(Long id, String name, String type, String url, String bodyHtml, String bodyText, Integer displayOrder, String fileName) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.url = url;
        this.bodyHtml = bodyHtml;
        this.bodyText = bodyText;
        this.displayOrder = displayOrder;
        this.fileName = fileName;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getContentItemDao() : null;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBodyHtml() {
        return bodyHtml;
    }

    public void setBodyHtml(String bodyHtml) {
        this.bodyHtml = bodyHtml;
    }

    public String getBodyText() {
        return bodyText;
    }

    public void setBodyText(String bodyText) {
        this.bodyText = bodyText;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ContentItemTag> getTags() {
        if (tags == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ContentItemTagDao targetDao = daoSession.getContentItemTagDao();
            List<ContentItemTag> tagsNew = targetDao._queryContentItem_Tags(id);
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
    public List<Image> getImages() {
        if (images == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ImageDao targetDao = daoSession.getImageDao();
            List<Image> imagesNew = targetDao._queryContentItem_Images(id);
            synchronized (this) {
                if(images == null) {
                    images = imagesNew;
                }
            }
        }
        return images;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetImages() {
        images = null;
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
        if (json.has("type")) {
            setType(JSONTool.getStringValue(json, "type"));
        }
        if (json.has("url")) {
            setUrl(JSONTool.getStringValue(json, "url"));
        }
        if (json.has("bodyHtml")) {
            setBodyHtml(JSONTool.getStringValue(json, "bodyHtml"));
        }
        if (json.has("bodyText")) {
            setBodyText(JSONTool.getStringValue(json, "bodyText"));
        }
        if (json.has("displayOrder")) {
            setDisplayOrder(JSONTool.getIntegerValue(json, "displayOrder"));
        }
        if (json.has("fileName")) {
            setFileName(JSONTool.getStringValue(json, "fileName"));
        }
    }

    @Override
    public int compareTo(ContentItem another) {
        return compareDisplayOrders(getDisplayOrder(), another.getDisplayOrder());
    }

    public List<Image> getSortedImages() {
        List<Image> list = new ArrayList<Image>(getImages());
        Collections.sort(list);
        return list;
    }

    /** The URL of this item as a Uri, or null without one. */
    public Uri getContentUri() {
        String url = getUrl();
        if ((url != null) && (url.length() != 0)) {
            return Uri.parse(url);
        }
        return null;
    }

    /** The installed asset file of this item's media, or null without one. */
    public File getAssetFile() {
        String fileName = getFileName();
        if ((fileName != null) && (fileName.length() != 0)) {
            return DataStoreManager.getInstance().getAssetFile(fileName);
        }
        return null;
    }

    @Override
    public String toString() {
        return getName();
    }

    // KEEP METHODS END

}
