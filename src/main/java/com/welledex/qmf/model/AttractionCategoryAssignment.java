/*
 * Links one attraction to one category by their two ids, as a join row that
 * Attraction.getCategoryRefs and AttractionCategory.getAttractionRefs load in lists. Each side is
 * resolved lazily through the attached DaoSession and cached with the key it was loaded for, so
 * changing an id forces a fresh load. Attraction.getCategories and getSortedCategories walk these
 * rows through getAttractionCategory. Delete, update and refresh go through the row's own DAO and
 * throw DaoException until __setDaoSession has attached one.
 */
package com.welledex.qmf.model;

import com.welledex.qmf.dao.AttractionCategoryAssignmentDao;
import com.welledex.qmf.dao.AttractionCategoryDao;
import com.welledex.qmf.dao.AttractionDao;
import com.welledex.qmf.dao.DaoSession;

import de.greenrobot.dao.DaoException;

public class AttractionCategoryAssignment {

    /**
     * The two ids are the whole row; the cached objects below are derived from them.
     */
    private Long attractionId;
    private Long categoryId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient AttractionCategoryAssignmentDao myDao;

    private Attraction attraction;

    /**
     * The attractionId the cached attraction was loaded or set for; null means unresolved.
     */
    private Long attraction__resolvedKey;

    private AttractionCategory attractionCategory;

    private Long attractionCategory__resolvedKey;

    public AttractionCategoryAssignment() {
    }

    /**
     * Only the ids are set; both related objects load on first access after a session is attached.
     */
    public AttractionCategoryAssignment(Long attractionId, Long categoryId) {
        this.attractionId = attractionId;
        this.categoryId = categoryId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session clears both fields, so relation loads and DAO calls then throw.
        myDao = daoSession != null ? daoSession.getAttractionCategoryAssignmentDao() : null;
    }

    public Long getAttractionId() {
        return attractionId;
    }

    public void setAttractionId(Long attractionId) {
        this.attractionId = attractionId;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    /** To-one relationship, resolved on first access. */
    public Attraction getAttraction() {
        Long __key = this.attractionId;
        // Reloads when unresolved or when attractionId changed; with a null attractionId the
        // resolved key stays null, so each call queries again.
        if (attraction__resolvedKey == null || !attraction__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AttractionDao targetDao = daoSession.getAttractionDao();
            // Loaded outside the lock; the lock only keeps object and resolved key assigned
            // together.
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
            // Setting the object rewrites attractionId and marks it resolved, so no query follows;
            // null clears the id.
            attractionId = attraction == null ? null : attraction.getId();
            attraction__resolvedKey = attractionId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public AttractionCategory getAttractionCategory() {
        Long __key = this.categoryId;
        // Same pattern keyed on categoryId; Attraction.getCategories makes this call for every
        // row.
        if (attractionCategory__resolvedKey == null || !attractionCategory__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AttractionCategoryDao targetDao = daoSession.getAttractionCategoryDao();
            AttractionCategory attractionCategoryNew = targetDao.load(__key);
            synchronized (this) {
                attractionCategory = attractionCategoryNew;
            	attractionCategory__resolvedKey = __key;
            }
        }
        return attractionCategory;
    }

    public void setAttractionCategory(AttractionCategory attractionCategory) {
        synchronized (this) {
            this.attractionCategory = attractionCategory;
            // Keeps categoryId and the cached category paired, so a later getAttractionCategory
            // returns this object directly.
            categoryId = attractionCategory == null ? null : attractionCategory.getId();
            attractionCategory__resolvedKey = categoryId;
        }
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must be attached to an entity context. */
    public void delete() {
        // myDao comes only from __setDaoSession.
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
