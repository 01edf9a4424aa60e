/*
 * Join-table entity linking an artist id to a content item id, with lazy resolution of both ends
 * through the DAOs of an attached DaoSession. Each getter compares the current id with the key its
 * cached object was loaded for, and queries only when they differ or nothing is resolved yet. The
 * object setters keep the id, the cache and the resolved key in step. Artist.getSortedContentItems
 * maps each of its rows through getContentItem before sorting.
 */
package com.welledex.qmf.model;

import com.welledex.qmf.dao.DaoSession;
import de.greenrobot.dao.DaoException;

import com.welledex.qmf.dao.ArtistDao;
import com.welledex.qmf.dao.ContentItemDao;

/**
 * Entity mapped to table "ARTIST_CONTENT".
 */
public class ArtistContent {

    private Long artistId;
    private Long contentItemId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private Artist artist;
    private Long artist__resolvedKey;

    private ContentItem contentItem;
    /**
     * Stays null until a content item is loaded or set, which is why the first getContentItem call
     * queries.
     */
    private Long contentItem__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public ArtistContent() {
    }

    public ArtistContent(Long artistId, Long contentItemId) {
        this.artistId = artistId;
        this.contentItemId = contentItemId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getArtistId() {
        return artistId;
    }

    public void setArtistId(Long artistId) {
        this.artistId = artistId;
    }

    public Long getContentItemId() {
        return contentItemId;
    }

    /**
     * Only the id changes here; the stale cached item is replaced on the next getContentItem
     * because its key no longer matches.
     */
    public void setContentItemId(Long contentItemId) {
        this.contentItemId = contentItemId;
    }

    /** To-one relationship, resolved on first access. */
    public Artist getArtist() {
        Long __key = this.artistId;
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

    /** To-one relationship, resolved on first access. */
    public ContentItem getContentItem() {
        Long __key = this.contentItemId;
        if (contentItem__resolvedKey == null || !contentItem__resolvedKey.equals(__key)) {
            // The detached check is reached only when a load is needed, so a cached or directly
            // set item is still returned without a session.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ContentItemDao targetDao = daoSession.getContentItemDao();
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
            // Passing null clears both the id and the resolved key, so the null is not treated as
            // resolved and the next getContentItem goes to the DAO.
            contentItemId = contentItem == null ? null : contentItem.getId();
            contentItem__resolvedKey = contentItemId;
        }
    }

    // KEEP METHODS - put your custom methods here
    // KEEP METHODS END

}
