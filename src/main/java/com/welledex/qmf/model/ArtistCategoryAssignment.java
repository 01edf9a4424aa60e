/*
 * Join-table entity pairing one artist id with one category id, each of which can be turned lazily
 * into its full entity. A DaoSession attached through __setDaoSession supplies the DAOs. Each
 * getter loads its target on first use, or after its id changes, and caches it together with the
 * key it was loaded for. Setting a related object writes its id back and marks it resolved, so no
 * load follows. Artist.getSortedCategories walks these rows and calls getArtistCategory on each
 * one.
 */
package com.welledex.qmf.model;

import com.welledex.qmf.dao.DaoSession;
import de.greenrobot.dao.DaoException;

import com.welledex.qmf.dao.ArtistCategoryDao;
import com.welledex.qmf.dao.ArtistDao;

/**
 * Entity mapped to table "ARTIST_CATEGORY_ASSIGNMENT".
 */
public class ArtistCategoryAssignment {

    private Long artistId;
    private Long categoryId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private Artist artist;
    /**
     * Key the cached artist was loaded or set for; any mismatch with artistId forces getArtist to
     * reload.
     */
    private Long artist__resolvedKey;

    private ArtistCategory artistCategory;
    private Long artistCategory__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public ArtistCategoryAssignment() {
    }

    public ArtistCategoryAssignment(Long artistId, Long categoryId) {
        this.artistId = artistId;
        this.categoryId = categoryId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getArtistId() {
        return artistId;
    }

    /**
     * Changing the id leaves the old cached artist in place, but getArtist sees the key mismatch
     * and reloads.
     */
    public void setArtistId(Long artistId) {
        this.artistId = artistId;
    }

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    /** To-one relationship, resolved on first access. */
    public Artist getArtist() {
        Long __key = this.artistId;
        // Example: the artist was loaded for id 7, then setArtistId(9) is called; 7 does not equal
        // 9, so the DAO is asked again. A null artistId leaves the resolved key null, so every
        // call goes back to the DAO.
        if (artist__resolvedKey == null || !artist__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ArtistDao targetDao = daoSession.getArtistDao();
            Artist artistNew = targetDao.load(__key);
            // The load runs outside the lock; only the update of the object and its key is
            // synchronized, so the two are written together.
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

    /** To-one relationship, resolved on first access. */
    public ArtistCategory getArtistCategory() {
        Long __key = this.categoryId;
        if (artistCategory__resolvedKey == null || !artistCategory__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ArtistCategoryDao targetDao = daoSession.getArtistCategoryDao();
            ArtistCategory artistCategoryNew = targetDao.load(__key);
            synchronized (this) {
                artistCategory = artistCategoryNew;
            	artistCategory__resolvedKey = __key;
            }
        }
        return artistCategory;
    }

    public void setArtistCategory(ArtistCategory artistCategory) {
        synchronized (this) {
            this.artistCategory = artistCategory;
            categoryId = artistCategory == null ? null : artistCategory.getId();
            artistCategory__resolvedKey = categoryId;
        }
    }

    // KEEP METHODS - put your custom methods here
    // KEEP METHODS END

}
