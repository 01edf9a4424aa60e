package com.welledex.qmf.model;

import com.welledex.qmf.dao.DaoSession;
import de.greenrobot.dao.DaoException;

import com.welledex.qmf.dao.StoryDao;

/**
 * Entity mapped to table "STORY_CATEGORY_ASSIGNMENT".
 */
public class StoryCategoryAssignment {

    private Long storyId;
    private Long categoryId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private Story story;
    private Long story__resolvedKey;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public StoryCategoryAssignment() {
    }

    public StoryCategoryAssignment(Long storyId, Long categoryId) {
        this.storyId = storyId;
        this.categoryId = categoryId;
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

    public Long getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(Long categoryId) {
        this.categoryId = categoryId;
    }

    /** To-one relationship, resolved on first access. */
    public Story getStory() {
        Long __key = this.storyId;
        if (story__resolvedKey == null || !story__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StoryDao targetDao = daoSession.getStoryDao();
            Story storyNew = targetDao.load(__key);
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
            storyId = story == null ? null : story.getId();
            story__resolvedKey = storyId;
        }
    }

    // KEEP METHODS - put your custom methods here
    // KEEP METHODS END

}
