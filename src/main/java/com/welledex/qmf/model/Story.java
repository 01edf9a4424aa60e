package com.welledex.qmf.model;

import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.StoryCategoryAssignmentDao;
import com.welledex.qmf.dao.StoryContentDao;
import com.welledex.qmf.dao.StoryDao;
import com.welledex.qmf.dao.StoryGroupingDao;
import com.welledex.qmf.dao.StoryTagDao;
import com.welledex.util.JSONTool;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Entity mapped to table STORY.
 */
public class Story extends Model implements Orderable {

    /**
     * descriptionHtml is inserted at %s without escaping. Because this goes through String.format,
     * any literal percent sign added to the template must be written as %%. The stylesheet link is
     * relative, so default.css has to exist at the base URL the document is loaded with.
     */
    private static final String HTML_DOCUMENT_TEMPLATE =
            "<html>" +
                "<head>" +
                    "<link href=\"default.css\" rel=\"stylesheet\" type=\"text/css\" >" +
                "</head>" +
                "<body class=\"storypage platform-android\">" +
                    "%s" +
                "</body>" +
            "</html>";

    private Long id;
    private String name;
    private String sortKey;
    private String descriptionHtml;
    private String descriptionText;
    private Boolean unlisted;
    private Integer displayOrder;
    private Long groupingId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient StoryDao myDao;

    private List<StoryTag> tags;
    private List<StoryContent> contentItemRefs;
    private List<StoryCategoryAssignment> categoryRefs;
    private StoryGrouping storyGrouping;
    private Long storyGrouping__resolvedKey;

    public Story() {
    }

    public Story(Long id) {
        this.id = id;
    }

    public Story(Long id, String name, String sortKey, String descriptionHtml, String descriptionText, Boolean unlisted, Integer displayOrder, Long groupingId) {
        this.id = id;
        this.name = name;
        this.sortKey = sortKey;
        this.descriptionHtml = descriptionHtml;
        this.descriptionText = descriptionText;
        this.unlisted = unlisted;
        this.displayOrder = displayOrder;
        this.groupingId = groupingId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity: delete, update, refresh and first access to any
        // relation then throw DaoException.
        myDao = daoSession != null ? daoSession.getStoryDao() : null;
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

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }

    public String getDescriptionHtml() {
        return descriptionHtml;
    }

    public void setDescriptionHtml(String descriptionHtml) {
        this.descriptionHtml = descriptionHtml;
    }

    public String getDescriptionText() {
        return descriptionText;
    }

    public void setDescriptionText(String descriptionText) {
        this.descriptionText = descriptionText;
    }

    public Boolean getUnlisted() {
        return unlisted;
    }

    public void setUnlisted(Boolean unlisted) {
        this.unlisted = unlisted;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public Long getGroupingId() {
        return groupingId;
    }

    public void setGroupingId(Long groupingId) {
        this.groupingId = groupingId;
    }

    /** To-one relationship, resolved on first access. */
    public StoryGrouping getStoryGrouping() {
        Long __key = this.groupingId;
        // The cached grouping is valid only for the groupingId it was loaded with. Changing
        // groupingId forces a reload, and while it is null every call queries again.
        if (storyGrouping__resolvedKey == null || !storyGrouping__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StoryGroupingDao targetDao = daoSession.getStoryGroupingDao();
            StoryGrouping storyGroupingNew = targetDao.load(__key);
            synchronized (this) {
                storyGrouping = storyGroupingNew;
            	storyGrouping__resolvedKey = __key;
            }
        }
        return storyGrouping;
    }

    public void setStoryGrouping(StoryGrouping storyGrouping) {
        synchronized (this) {
            this.storyGrouping = storyGrouping;
            // Keeps groupingId and the cache key together, so the next getStoryGrouping call does
            // not query.
            groupingId = (storyGrouping == null) ? null : storyGrouping.getId();
            storyGrouping__resolvedKey = groupingId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<StoryTag> getTags() {
        // Lazily loads once. Concurrent first calls may each query, but only the first result is
        // kept. Editing the returned list does not change the database.
        if (tags == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StoryTagDao targetDao = daoSession.getStoryTagDao();
            List<StoryTag> tagsNew = targetDao._queryStory_Tags(id);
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
        // The next getTags call queries again.
        tags = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<StoryContent> getContentItemRefs() {
        // Same lazy pattern as getTags; the list holds join rows, not content items.
        if (contentItemRefs == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StoryContentDao targetDao = daoSession.getStoryContentDao();
            List<StoryContent> contentItemRefsNew = targetDao._queryStory_ContentItemRefs(id);
            synchronized (this) {
                if(contentItemRefs == null) {
                    contentItemRefs = contentItemRefsNew;
                }
            }
        }
        return contentItemRefs;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetContentItemRefs() {
        contentItemRefs = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<StoryCategoryAssignment> getCategoryRefs() {
        if (categoryRefs == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StoryCategoryAssignmentDao targetDao = daoSession.getStoryCategoryAssignmentDao();
            // Same lazy pattern; each element is an assignment row, not the category itself.
            List<StoryCategoryAssignment> categoryRefsNew = targetDao._queryStory_CategoryRefs(id);
            synchronized (this) {
                if(categoryRefs == null) {
                    categoryRefs = categoryRefsNew;
                }
            }
        }
        return categoryRefs;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetCategoryRefs() {
        categoryRefs = null;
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

    @Override
    public void setValues(JSONObject jsonObj)
    {
        // groupingId and sortKey are never read from JSON. Only keys present in the JSON overwrite
        // fields.
        if(jsonObj.has("id"))
            setId(JSONTool.getLongValue(jsonObj, "id"));
        if(jsonObj.has("name"))
            setName(JSONTool.getStringValue(jsonObj, "name"));
        if(jsonObj.has("displayOrder"))
            setDisplayOrder(JSONTool.getIntegerValue(jsonObj, "displayOrder"));
        if(jsonObj.has("unlisted"))
            setUnlisted(JSONTool.getBooleanValue(jsonObj, "unlisted"));
        if(jsonObj.has("descriptionHtml"))
            setDescriptionHtml(JSONTool.getStringValue(jsonObj, "descriptionHtml"));
        if(jsonObj.has("descriptionText"))
            setDescriptionText(JSONTool.getStringValue(jsonObj, "descriptionText"));
    }

    public String getDescriptionHtmlDocument()
    {
        // A null descriptionHtml is rendered as the text "null". Percent signs inside the HTML
        // need no escaping because it is an argument, not the format.
        return String.format(HTML_DOCUMENT_TEMPLATE, getDescriptionHtml());
    }

    /**
     * Returns a sorted list of all content items directly linked to this story.
     */
    public List<ContentItem> getSortedContentItems()
    {
        List<ContentItem> items = new ArrayList<ContentItem>();
        // Resolves each join row to its item, which may query once per row, then sorts by the
        // natural order of ContentItem.
        for(StoryContent ref : getContentItemRefs())
        {
            items.add(ref.getContentItem());
        }
        Collections.sort(items);
        return items;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    @Override
    public String getSearchableText() {
        // A null name makes the result start with the text "null". String concatenation does the
        // same for a null body text below.
        String searchableText = getName();
        if(getDescriptionText() != null)
            searchableText += " " + getDescriptionText();
        for (ContentItem cItem : getSortedContentItems()) {
            // Only items of type "text" contribute, appended in sorted order. An item with a null
            // type throws here.
            if(!cItem.getType().equals("text"))
                continue;
            searchableText += " " + cItem.getBodyText();
        }
        return searchableText;
    }

    @Override
    public String getSearchLinkUrl() {
        // Builds the deep link from the id, so the story must already have one.
        return UriResolver.getUriForStoryId(getId()).toString();
    }

    @Override
    public String getIconFileName() {
        // Drawable resource id, as a string
        return String.valueOf(R.drawable.ic_menu_info_color_1);
    }

    @Override
    public Integer getBrowseIconResourceId()
    {
        // Every story shows the same browse icon.
        return R.drawable.ic_info;
    }

}
