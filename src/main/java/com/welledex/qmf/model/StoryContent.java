/*
 * Links one story to one content item by their ids, and resolves each id lazily into the related
 * object through the DAO session. Each to-one pair of fields caches the object next to the id it
 * was loaded or set for. A getter loads again only when the current id no longer matches that key,
 * so changing an id alone makes the next get reload. __setDaoSession must have been called before
 * a getter has to load, or the getter throws DaoException.
 */
package com.welledex.qmf.model;

import com.welledex.qmf.dao.DaoSession;
import de.greenrobot.dao.DaoException;

import com.welledex.qmf.dao.ContentItemDao;
import com.welledex.qmf.dao.StoryDao;

/**
 * Entity mapped to table "STORY_CONTENT".
 */
public class StoryContent {

    private Long storyId;
    private Long contentItemId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private Story story;
    /**
     * The storyId the cached story belongs to; null means nothing is cached, so while storyId is
     * null every getStory call goes to the DAO.
     */
    private Long story__resolvedKey;

    private ContentItem contentItem;
    private Long contentItem__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public StoryContent() {
    }

    public StoryContent(Long storyId, Long contentItemId) {
        this.storyId = storyId;
        this.contentItemId = contentItemId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public Long getStoryId() {
        return storyId;
    }

    public void setStoryId(Long storyId) {
        this.storyId = storyId;
    }

    public Long getContentItemId() {
        return contentItemId;
    }

    public void setContentItemId(Long contentItemId) {
        this.contentItemId = contentItemId;
    }

    /** To-one relationship, resolved on first access. */
    public Story getStory() {
        // The id is read once so that the load and the cached key use the same value.
        Long __key = this.storyId;
        // For example, with the story cached for id 7, after setStoryId(9) the keys differ and
        // story 9 is loaded.
        if (story__resolvedKey == null || !story__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StoryDao targetDao = daoSession.getStoryDao();
            Story storyNew = targetDao.load(__key);
            // The load runs outside the lock; only the object and its key are swapped together.
            synchronized (this) {
                story = storyNew;
            	story__resolvedKey = __key;
            }
        }
        return story;
    }

    public void setStory(Story story) {
        synchronized (this) {
            this.story = story;
            // The id and the cached key are taken from the given story, so a following getStory
            // returns it without loading, as long as its id is not null.
            storyId = story == null ? null : story.getId();
            story__resolvedKey = storyId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public ContentItem getContentItem() {
        Long __key = this.contentItemId;
        if (contentItem__resolvedKey == null || !contentItem__resolvedKey.equals(__key)) {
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
            contentItemId = contentItem == null ? null : contentItem.getId();
            contentItem__resolvedKey = contentItemId;
        }
    }

    // KEEP METHODS - put your custom methods here
    // KEEP METHODS END

}
