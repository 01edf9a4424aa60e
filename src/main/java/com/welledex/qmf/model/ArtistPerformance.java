/*
 * Link entity that joins one performance to one artist through their two id fields, stored through
 * a greenDAO session. Once __setDaoSession attaches a session, getPerformance and getArtist load
 * their targets lazily and cache each one against the key it was loaded for. The setters keep the
 * cached object, the id field and that key in step. delete, update and refresh pass through to the
 * attached DAO and throw DaoException while the entity is detached.
 */
package com.welledex.qmf.model;

import com.welledex.qmf.dao.ArtistDao;
import com.welledex.qmf.dao.ArtistPerformanceDao;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.PerformanceDao;

import de.greenrobot.dao.DaoException;

/**
 * Associates an artist with a performance that they are involved in.
 * 
 */
public class ArtistPerformance {

    /**
     * The relation getters load by these values, so changing one through its plain setter makes
     * the next getter call reload.
     */
    private Long performanceId;
    private Long artistId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ArtistPerformanceDao myDao;

    private Performance performance;
    /**
     * Holds the performanceId the cached performance was loaded for; the getter compares it with
     * the current id to decide whether to reload.
     */
    private Long performance__resolvedKey;

    private Artist artist;
    private Long artist__resolvedKey;

    public ArtistPerformance() {
    }

    public ArtistPerformance(Long performanceId, Long artistId) {
        this.performanceId = performanceId;
        this.artistId = artistId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getArtistPerformanceDao() : null;
    }

    public Long getPerformanceId() {
        return performanceId;
    }

    public void setPerformanceId(Long performanceId) {
        this.performanceId = performanceId;
    }

    public Long getArtistId() {
        return artistId;
    }

    public void setArtistId(Long artistId) {
        this.artistId = artistId;
    }

    /** To-one relationship, resolved on first access. */
    public Performance getPerformance() {
        Long __key = this.performanceId;
        // Reloads when nothing was resolved yet or the id has changed, e.g. cached for id 7, then
        // setPerformanceId(9): the next call loads id 9.
        if (performance__resolvedKey == null || !performance__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            PerformanceDao targetDao = daoSession.getPerformanceDao();
            Performance performanceNew = targetDao.load(__key);
            // The load runs outside the lock; only the paired assignment is synchronized, so the
            // cached object and its key are updated together.
            synchronized (this) {
                performance = performanceNew;
                performance__resolvedKey = __key;
            }
        }
        return performance;
    }

    public void setPerformance(Performance performance) {
        synchronized (this) {
            this.performance = performance;
            // The key is set to the new id so the getter returns the object just passed in rather
            // than reloading it; if that object has no id, the key is null and the next getter
            // call reloads.
            performanceId = performance == null ? null : performance.getId();
            performance__resolvedKey = performanceId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Artist getArtist() {
        Long __key = this.artistId;
        // Same rule as getPerformance, keyed on artistId.
        if (artist__resolvedKey == null || !artist__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ArtistDao targetDao = daoSession.getArtistDao();
            Artist artistNew = targetDao.load(__key);
            synchronized (this) {
                artist = artistNew;
                artist__resolvedKey = __key;
            }
        }
        return artist;
    }

    public void setArtist(Artist artist) {
        synchronized (this) {
            this.artist = artist;
            artistId = artist == null ? null : artist.getId();
            artist__resolvedKey = artistId;
        }
    }

    /** Convenient call for {@link AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Entities built with the constructors and never attached have no DAO, so this fails
        // instead of doing nothing.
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

}
