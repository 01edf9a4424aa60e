package com.welledex.qmf.model;

import java.util.List;
import com.welledex.qmf.dao.DaoSession;
import de.greenrobot.dao.DaoException;

import com.welledex.qmf.dao.ArtistCategoryAssignmentDao;
import com.welledex.qmf.dao.ArtistContentDao;
import com.welledex.qmf.dao.ArtistDao;
import com.welledex.qmf.dao.ArtistPerformanceDao;
import com.welledex.qmf.dao.ArtistTagDao;
import com.welledex.qmf.dao.GenreDao;

import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.util.HALTool;
import com.welledex.util.JSONTool;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;

/**
 * Entity mapped to table "ARTIST".
 */
public class Artist extends Model implements Comparable<Artist>, Orderable {

    private Long id;
    private String name;
    private String sortKey;
    private String bioHtml;
    private String sharingUrl;
    private Integer displayOrder;
    private Boolean unlisted;
    private Long genreId;
    private Long groupingId;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ArtistDao myDao;

    private Genre genre;
    private Long genre__resolvedKey;

    private List<ArtistTag> tags;
    private List<ArtistCategoryAssignment> categoryRefs;
    private List<ArtistContent> contentItemRefs;
    private List<ArtistPerformance> performanceRefs;

    // KEEP FIELDS - put your custom fields here
    // KEEP FIELDS END

    public Artist() {
    }

    public Artist(Long id) {
        this.id = id;
    }

    public Artist(Long id, String name, String sortKey, String bioHtml, String sharingUrl, Integer displayOrder, Boolean unlisted, Long genreId, Long groupingId) {
        this.id = id;
        this.name = name;
        this.sortKey = sortKey;
        this.bioHtml = bioHtml;
        this.sharingUrl = sharingUrl;
        this.displayOrder = displayOrder;
        this.unlisted = unlisted;
        this.genreId = genreId;
        this.groupingId = groupingId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getArtistDao() : null;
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

    public String getBioHtml() {
        return bioHtml;
    }

    public void setBioHtml(String bioHtml) {
        this.bioHtml = bioHtml;
    }

    public String getSharingUrl() {
        return sharingUrl;
    }

    public void setSharingUrl(String sharingUrl) {
        this.sharingUrl = sharingUrl;
    }

    public Integer getDisplayOrder() {
        return displayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public Boolean getUnlisted() {
        return unlisted;
    }

    public void setUnlisted(Boolean unlisted) {
        this.unlisted = unlisted;
    }

    public Long getGenreId() {
        return genreId;
    }

    public void setGenreId(Long genreId) {
        this.genreId = genreId;
    }

    public Long getGroupingId() {
        return groupingId;
    }

    public void setGroupingId(Long groupingId) {
        this.groupingId = groupingId;
    }

    /** To-one relationship, resolved on first access. */
    public Genre getGenre() {
        Long __key = this.genreId;
        if (genre__resolvedKey == null || !genre__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GenreDao targetDao = daoSession.getGenreDao();
            Genre genreNew = targetDao.load(__key);
            synchronized (this) {
                genre = genreNew;
            	genre__resolvedKey = __key;
            }
        }
        return genre;
    }

    public void setGenre(Genre genre) {
        synchronized (this) {
            this.genre = genre;
            genreId = genre == null ? null : genre.getId();
            genre__resolvedKey = genreId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ArtistTag> getTags() {
        if (tags == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ArtistTagDao targetDao = daoSession.getArtistTagDao();
            List<ArtistTag> tagsNew = targetDao._queryArtist_Tags(id);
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
        tags = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ArtistCategoryAssignment> getCategoryRefs() {
        if (categoryRefs == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ArtistCategoryAssignmentDao targetDao = daoSession.getArtistCategoryAssignmentDao();
            List<ArtistCategoryAssignment> categoryRefsNew = targetDao._queryArtist_CategoryRefs(id);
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

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<ArtistContent> getContentItemRefs() {
        if (contentItemRefs == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ArtistContentDao targetDao = daoSession.getArtistContentDao();
            List<ArtistContent> contentItemRefsNew = targetDao._queryArtist_ContentItemRefs(id);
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
    public List<ArtistPerformance> getPerformanceRefs() {
        if (performanceRefs == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ArtistPerformanceDao targetDao = daoSession.getArtistPerformanceDao();
            List<ArtistPerformance> performanceRefsNew = targetDao._queryArtist_PerformanceRefs(id);
            synchronized (this) {
                if(performanceRefs == null) {
                    performanceRefs = performanceRefsNew;
                }
            }
        }
        return performanceRefs;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetPerformanceRefs() {
        performanceRefs = null;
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

    // KEEP METHODS - put your custom methods here

    @Override
    public void setValues(JSONObject json) {
        if (json.has("id")) {
            setId(JSONTool.getLongValue(json, "id"));
        }
        if (json.has("name")) {
            setName(JSONTool.getStringValue(json, "name"));
        }
        if (json.has("sortKey")) {
            setSortKey(JSONTool.getStringValue(json, "sortKey"));
        }
        if (json.has("bioHtml")) {
            setBioHtml(JSONTool.getStringValue(json, "bioHtml"));
        }
        if (json.has("sharingUrl")) {
            setSharingUrl(JSONTool.getStringValue(json, "sharingUrl"));
        }
        if (json.has("displayOrder")) {
            setDisplayOrder(JSONTool.getIntegerValue(json, "displayOrder"));
        }
        if (json.has("unlisted")) {
            setUnlisted(JSONTool.getBooleanValue(json, "unlisted"));
        }
        // Like Performance, the genre link is applied on every call; groupingId is never set here.
        setGenreId(HALTool.getLinkId(json, "genre"));
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int compareTo(Artist another) {
        return compareDisplayOrders(getDisplayOrder(), another.getDisplayOrder());
    }

    public List<ArtistCategory> getSortedCategories() {
        List<ArtistCategory> list = new ArrayList<ArtistCategory>();
        for (ArtistCategoryAssignment assignment : getCategoryRefs()) {
            list.add(assignment.getArtistCategory());
        }
        Collections.sort(list);
        return list;
    }

    public List<ContentItem> getSortedContentItems() {
        List<ContentItem> list = new ArrayList<ContentItem>();
        for (ArtistContent content : getContentItemRefs()) {
            list.add(content.getContentItem());
        }
        Collections.sort(list);
        return list;
    }

    /** The first "image" item, in sorted order, that has at least one image, or null. */
    public ContentItem getPrimaryImageSet() {
        for (ContentItem item : getSortedContentItems()) {
            if (item.getType().equals("image") && item.getImages().size() > 0) {
                return item;
            }
        }
        return null;
    }

    public Image getPrimaryImage() {
        ContentItem imageSet = getPrimaryImageSet();
        if (imageSet != null) {
            return imageSet.getSortedImages().get(0);
        }
        return null;
    }

    @Override
    public String getIconAssetFileName() {
        Image img = getPrimaryImage();
        return img != null ? img.getThumbnailFileName() : null;
    }

    @Override
    public String getIconFileName() {
        return String.valueOf(R.drawable.thumb_generic);
    }

    @Override
    public String getSearchableText() {
        return getName();
    }

    @Override
    public String getSearchLinkUrl() {
        return UriResolver.getUriForArtistId(getId()).toString();
    }

    // KEEP METHODS END

}
