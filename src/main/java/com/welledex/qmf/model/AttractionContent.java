/*
 * Links one attraction to one content item by their two ids, as a join row that
 * Attraction.getContentItemRefs loads in lists. Both ends load lazily through the attached
 * DaoSession and are cached with the key they were loaded for, so a changed id forces a reload.
 * Attraction.getSortedContentItems resolves every row through getContentItem, which feeds its
 * image, icon and search helpers. Delete, update and refresh throw DaoException until
 * __setDaoSession has supplied a DAO.
 */
package com.welledex.qmf.model;

import com.welledex.qmf.dao.AttractionContentDao;
import com.welledex.qmf.dao.AttractionDao;
import com.welledex.qmf.dao.ContentItemDao;
import com.welledex.qmf.dao.DaoSession;

import de.greenrobot.dao.DaoException;

public class AttractionContent {

    /**
     * The two ids are the whole row; the cached objects below are derived from them.
     */
    private Long attractionId;
    private Long contentItemId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient AttractionContentDao myDao;

    private Attraction attraction;

    private Long attraction__resolvedKey;

    private ContentItem contentItem;

    private Long contentItem__resolvedKey;

    public AttractionContent() {
    }

    /**
     * Only the ids are stored; the attraction and the content item load on first access once a
     * session is attached.
     */
    public AttractionContent(Long attractionId, Long contentItemId) {
        this.attractionId = attractionId;
        this.contentItemId = contentItemId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session clears both fields, so relation loads and DAO calls then throw.
        myDao = daoSession != null ? daoSession.getAttractionContentDao() : null;
    }

    public Long getAttractionId() {
        return attractionId;
    }

    public void setAttractionId(Long attractionId) {
        this.attractionId = attractionId;
    }

    public Long getContentItemId() {
        return contentItemId;
    }

    public void setContentItemId(Long contentItemId) {
        this.contentItemId = contentItemId;
    }

    /** To-one relationship, resolved on first access. */
    public Attraction getAttraction() {
        Long __key = this.attractionId;
        // Reloads only when unresolved or the key changed; a null attractionId leaves the resolved
        // key null, so every call queries again.
        if (attraction__resolvedKey == null || !attraction__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AttractionDao targetDao = daoSession.getAttractionDao();
            Attraction attractionNew = targetDao.load(__key);
            synchronized (this) {
                attraction = attractionNew;
            	attraction__resolvedKey = __key;
            }
        }
        return attraction;
    }

    public void setAttraction(Attraction attraction) {
        synchronized (this) {
            this.attraction = attraction;
            attractionId = attraction == null ? null : attraction.getId();
            attraction__resolvedKey = attractionId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public ContentItem getContentItem() {
        Long __key = this.contentItemId;
        // Called once per row by Attraction.getSortedContentItems, so a list of n rows can make up
        // to n loads on first use.
        if (contentItem__resolvedKey == null || !contentItem__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ContentItemDao targetDao = daoSession.getContentItemDao();
            // Loaded outside the lock; if two threads load at once the later assignment wins.
            ContentItem contentItemNew = targetDao.load(__key);
            synchronized (this) {
                contentItem = contentItemNew;
            	contentItem__resolvedKey = __key;
            }
        }
        return contentItem;
    }

    public void setContentItem(ContentItem contentItem) {
        synchronized (this) {
            this.contentItem = contentItem;
            // Rewrites contentItemId and marks it resolved, so a following getContentItem returns
            // this object without a query.
            contentItemId = contentItem == null ? null : contentItem.getId();
            contentItem__resolvedKey = contentItemId;
        }
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must be attached to an entity context. */
    public void delete() {
        // myDao is set only by __setDaoSession.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must be attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Data changes made in the database will be reflected in this entity. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

}
