package com.welledex.qmf.model;

import com.welledex.qmf.dao.DaoSession;
import de.greenrobot.dao.DaoException;

import com.welledex.qmf.dao.MapDao;

/**
 * Entity mapped to table "MAP_TAG".
 */
public class MapTag implements ModelTagInterface {

    private Long id;
    private String tag;
    private Long entityId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private Map taggedEntity;
    private Long taggedEntity__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public MapTag() {
    }

    public MapTag(Long id) {
        this.id = id;
    }

    public MapTag(Long id, String tag, Long entityId) {
        this.id = id;
        this.tag = tag;
        this.entityId = entityId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public Long getEntityId() {
        return entityId;
    }

    public void setEntityId(Long entityId) {
        this.entityId = entityId;
    }

    /** To-one relationship, resolved on first access. */
    public Map getTaggedEntity() {
        Long __key = this.entityId;
        if (taggedEntity__resolvedKey == null || !taggedEntity__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            MapDao targetDao = daoSession.getMapDao();
            Map taggedEntityNew = targetDao.load(__key);
            synchronized (this) {
                taggedEntity = taggedEntityNew;
            	taggedEntity__resolvedKey = __key;
            }
        }
        return taggedEntity;
    }

    public void setTaggedEntity(Map taggedEntity) {
        synchronized (this) {
            this.taggedEntity = taggedEntity;
            entityId = taggedEntity == null ? null : taggedEntity.getId();
            taggedEntity__resolvedKey = entityId;
        }
    }

    // KEEP METHODS - put your custom methods here
    // KEEP METHODS END

}
