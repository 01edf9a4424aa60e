/*
 * Tag row that names one Performance by entityId and can fetch it. The Performance is read through
 * the PerformanceDao of the attached DaoSession on first use and cached together with the key it
 * was read for. Later calls reuse it until entityId differs, and setTaggedEntity replaces object,
 * id and key in one locked step.
 */
package com.welledex.qmf.model;

import com.welledex.qmf.dao.DaoSession;
import de.greenrobot.dao.DaoException;

import com.welledex.qmf.dao.PerformanceDao;

/**
 * Entity mapped to table "PERFORMANCE_TAG".
 */
public class PerformanceTag implements ModelTagInterface {

    private Long id;
    private String tag;
    private Long entityId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private Performance taggedEntity;
    private Long taggedEntity__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public PerformanceTag() {
    }

    public PerformanceTag(Long id) {
        this.id = id;
    }

    public PerformanceTag(Long id, String tag, Long entityId) {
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
    public Performance getTaggedEntity() {
        // Read once, so the check, the load and the stored key all use the same value even if
        // entityId changes meanwhile.
        Long __key = this.entityId;
        if (taggedEntity__resolvedKey == null || !taggedEntity__resolvedKey.equals(__key)) {
            // Checked only when a load is needed, so an already resolved Performance is still
            // returned after the session is cleared.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PerformanceDao targetDao = daoSession.getPerformanceDao();
            Performance taggedEntityNew = targetDao.load(__key);
            synchronized (this) {
                taggedEntity = taggedEntityNew;
            	taggedEntity__resolvedKey = __key;
            }
        }
        return taggedEntity;
    }

    public void setTaggedEntity(Performance taggedEntity) {
        synchronized (this) {
            this.taggedEntity = taggedEntity;
            // A null Performance gives a null entityId. An unsaved Performance with a null id
            // makes the next get reload instead of reusing it.
            entityId = taggedEntity == null ? null : taggedEntity.getId();
            taggedEntity__resolvedKey = entityId;
        }
    }

    // KEEP METHODS - put your custom methods here
    // KEEP METHODS END

}
