/*
 * Stores one attraction as an entity with plain columns, four to-one links held as foreign-key
 * ids, and three to-many lists of join rows, all resolved through a DaoSession handed in by
 * __setDaoSession. Each relation getter loads lazily and caches its result: to-one links remember
 * the key they were loaded for, and lists stay until their reset method clears them. setValues
 * copies a JSON object onto the columns. The display helpers walk the join rows to content items,
 * categories and images to build sorted lists, the primary image, search text and a link. A
 * relation getter that needs to load, or delete, update or refresh, throws DaoException while no
 * session is attached.
 */
package com.welledex.qmf.model;

import com.welledex.qmf.R;
import com.welledex.qmf.UriResolver;
import com.welledex.qmf.dao.AddressDao;
import com.welledex.qmf.dao.AttractionCategoryAssignmentDao;
import com.welledex.qmf.dao.AttractionContentDao;
import com.welledex.qmf.dao.AttractionDao;
import com.welledex.qmf.dao.AttractionGroupingDao;
import com.welledex.qmf.dao.AttractionTagDao;
import com.welledex.qmf.dao.DaoSession;
import com.welledex.qmf.dao.LocationDao;
import com.welledex.qmf.dao.VenueDao;
import com.welledex.util.HALTool;
import com.welledex.util.JSONTool;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class Attraction extends Model implements Comparable<Attraction>,Orderable {
    private Long id;
    private String name;

    private String sortKey;
    private String descriptionHtml;
    private String descriptionText;

    /**
     * Boxed, so it may be null when neither the constructor nor setValues supplied a value.
     */
    private Boolean unlisted;

    /**
     * Boxed and may be null; compareTo passes it unchanged to compareDisplayOrders.
     */
    private Integer displayOrder;

    /**
     * Cached result of the category-assignment query for this id; null means not loaded yet or
     * cleared by resetCategoryRefs.
     */
    private List<AttractionCategoryAssignment> categoryRefs;

    private Long groupingId;
    private AttractionGrouping attractionGrouping;
    /**
     * The groupingId value that attractionGrouping was last loaded or set for;
     * getAttractionGrouping reloads whenever this is null or differs from groupingId.
     */
    private Long attractionGrouping__resolvedKey;

    private Long addressId;
    private Address address;
    /**
     * Key the cached address belongs to, following the same rule as
     * attractionGrouping__resolvedKey.
     */
    private Long address__resolvedKey;

    private Long locationId;
    private Location location;
    /**
     * Key the cached location belongs to, following the same rule.
     */
    private Long location__resolvedKey;

    private Long venueId;
    private Venue venue;
    /**
     * Key the cached venue belongs to, following the same rule.
     */
    private Long venue__resolvedKey;
    
    /**
     * Cached tag rows for this id, loaded by getTags and cleared by resetTags.
     */
    private List<AttractionTag> tags;


    /**
     * Cached join rows to content items; the image, icon and search helpers all start from this
     * list.
     */
    private List<AttractionContent> contentItemRefs;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient AttractionDao myDao;

    public Attraction() {
    }

    public Attraction(Long id) {
        this.id = id;
    }

    /**
     * Fills only the column fields; relation objects and lists stay null and are resolved on first
     * access once a session is attached.
     */
    public Attraction(Long id, String name, String sortKey, String descriptionHtml, String descriptionText, Boolean unlisted, Integer displayOrder, Long groupingId, Long addressId, Long locationId, Long venueId) {
        this.id = id;
        this.name = name;
        this.sortKey = sortKey;
        this.descriptionHtml = descriptionHtml;
        this.descriptionText = descriptionText;
        this.unlisted = unlisted;
        this.displayOrder = displayOrder;
        this.groupingId = groupingId;
        this.addressId = addressId;
        this.locationId = locationId;        
        this.venueId = venueId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Passing null detaches the entity: both fields become null, so later loads and delete,
        // update and refresh throw.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getAttractionDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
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

    @Override
    public Integer getDisplayOrder() {
        return displayOrder;
    }

    @Override
    public void setDisplayOrder(Integer displayOrder) {
        this.displayOrder = displayOrder;
    }

    public Long getGroupingId() {
        return groupingId;
    }

    public void setGroupingId(Long groupingId) {
        this.groupingId = groupingId;
    }

    public Long getAddressId() {
        return addressId;
    }

    public void setAddressId(Long addressId) {
        this.addressId = addressId;
    }

    public Long getLocationId() {
        return locationId;
    }

    public void setLocationId(Long locationId) {
        this.locationId = locationId;
    }

    public Long getVenueId() {
        return venueId;
    }

    public void setVenueId(Long venueId) {
        this.venueId = venueId;
    }

    /** To-one relationship, resolved on first access. */
    public AttractionGrouping getAttractionGrouping() {
        // The key is read once so that the load and the stored resolved key agree even if
        // groupingId changes meanwhile.
        Long __key = this.groupingId;
        // Reloads when nothing was resolved yet or groupingId changed since; with a null
        // groupingId the resolved key is stored as null, so every call goes back to the DAO.
        if (attractionGrouping__resolvedKey == null || !attractionGrouping__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AttractionGroupingDao targetDao = daoSession.getAttractionGroupingDao();
            // The load runs outside the lock; if two threads load at once the later assignment
            // wins, and the lock only keeps object and key set together.
            AttractionGrouping attractionGroupingNew = targetDao.load(__key);
            synchronized (this) {
                attractionGrouping = attractionGroupingNew;
            	attractionGrouping__resolvedKey = __key;
            }
        }
        return attractionGrouping;
    }

    public void setAttractionGrouping(AttractionGrouping attractionGrouping) {
        synchronized (this) {
            this.attractionGrouping = attractionGrouping;
            // Setting the object also rewrites the foreign key and marks it resolved, so the next
            // getAttractionGrouping returns this object without a query; null clears groupingId.
            groupingId = attractionGrouping == null ? null : attractionGrouping.getId();
            attractionGrouping__resolvedKey = groupingId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Address getAddress() {
        Long __key = this.addressId;
        // Same lazy pattern keyed on addressId; setValues rewrites addressId, so a changed address
        // link leads to a fresh load on the next call.
        if (address__resolvedKey == null || !address__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AddressDao targetDao = daoSession.getAddressDao();
            Address addressNew = targetDao.load(__key);
            synchronized (this) {
                address = addressNew;
            	address__resolvedKey = __key;
            }
        }
        return address;
    }

    public void setAddress(Address address) {
        synchronized (this) {
            this.address = address;
            // Keeps addressId in step with the object, so the id column and the cached address
            // never point at different rows.
            addressId = address == null ? null : address.getId();
            address__resolvedKey = addressId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Location getLocation() {
        Long __key = this.locationId;
        // Keyed on locationId, which setValues overwrites from the HAL link, so a changed link
        // leads to a fresh load here.
        if (location__resolvedKey == null || !location__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            LocationDao targetDao = daoSession.getLocationDao();
            Location locationNew = targetDao.load(__key);
            synchronized (this) {
                location = locationNew;
            	location__resolvedKey = __key;
            }
        }
        return location;
    }

    public void setLocation(Location location) {
        synchronized (this) {
            this.location = location;
            locationId = location == null ? null : location.getId();
            location__resolvedKey = locationId;
        }
    }

    /** To-one relationship, resolved on first access. */
    public Venue getVenue() {
        Long __key = this.venueId;
        // Keyed on venueId; setValues never changes venueId, so only setVenueId or setVenue moves
        // this relation.
        if (venue__resolvedKey == null || !venue__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            VenueDao targetDao = daoSession.getVenueDao();
            Venue venueNew = targetDao.load(__key);
            synchronized (this) {
                venue = venueNew;
            	venue__resolvedKey = __key;
            }
        }
        return venue;
    }

    public void setVenue(Venue venue) {
        synchronized (this) {
            this.venue = venue;
            venueId = venue == null ? null : venue.getId();
            venue__resolvedKey = venueId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<AttractionTag> getTags() {
        // The list is loaded once, by this entity's id at that moment; changing id later keeps the
        // old list until resetTags is called.
        if (tags == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AttractionTagDao targetDao = daoSession.getAttractionTagDao();
            List<AttractionTag> tagsNew = targetDao._queryAttraction_Tags(id);
            synchronized (this) {
                // Rechecked under the lock so that when two threads query at once, the first
                // stored list is kept and the other result is dropped.
                if(tags == null) {
                    tags = tagsNew;
                }
            }
        }
        return tags;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetTags() {
        // Synchronized so it cannot interleave with the store in getTags; the next getTags queries
        // again.
        tags = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<AttractionCategoryAssignment> getCategoryRefs() {
        // Same load-once pattern as getTags; getCategories and getSortedCategories both start
        // here, so on a detached entity with no cached list they throw.
        if (categoryRefs == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AttractionCategoryAssignmentDao targetDao = daoSession.getAttractionCategoryAssignmentDao();
            List<AttractionCategoryAssignment> categoryRefsNew = targetDao._queryAttraction_CategoryRefs(id);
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
    public List<AttractionContent> getContentItemRefs() {
        // Feeds getSortedContentItems and, through it, the image, icon and search helpers; the
        // list stays cached until resetContentItemRefs.
        if (contentItemRefs == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            AttractionContentDao targetDao = daoSession.getAttractionContentDao();
            List<AttractionContent> contentItemRefsNew = targetDao._queryAttraction_ContentItemRefs(id);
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

    @Override
    public void delete() {
        // myDao is set only by __setDaoSession; without it there is no DAO to delete through.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    @Override
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Data changes made in the database will be reflected in this entity. */
    @Override
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }
    
    @Override
    public void setValues(JSONObject jsonObj) {
        // Each key overwrites its field only when present, so a partial JSON object leaves the
        // other columns as they were.
        if (jsonObj.has("id")) { 
            setId(JSONTool.getLongValue(jsonObj, "id")); 
        }
        if (jsonObj.has("name")) { 
            setName(JSONTool.getStringValue(jsonObj, "name")); 
        }
        if (jsonObj.has("sortKey")) { 
            setSortKey(JSONTool.getStringValue(jsonObj, "sortKey")); 
        }
        if (jsonObj.has("descriptionHtml")) { 
            setDescriptionHtml(JSONTool.getStringValue(jsonObj, "descriptionHtml")); 
        }
        if (jsonObj.has("descriptionText")) { 
            setDescriptionText(JSONTool.getStringValue(jsonObj, "descriptionText")); 
        }
        if (jsonObj.has("unlisted")) { 
            setUnlisted(JSONTool.getBooleanValue(jsonObj, "unlisted")); 
        }
        if (jsonObj.has("displayOrder")) { 
            setDisplayOrder(JSONTool.getIntegerValue(jsonObj, "displayOrder")); 
        }

        // Unlike the fields above, these two ids are assigned on every call from the object's HAL
        // links, whether or not the link is present; groupingId and venueId are not touched.
        setLocationId( HALTool.getLinkId(jsonObj, "location") );
        setAddressId( HALTool.getLinkId(jsonObj, "address") );
    }

    @Override
    public List<ModelCategoryInterface> getCategories() {
        List<ModelCategoryInterface> list = new ArrayList<ModelCategoryInterface>();
        // One lookup per assignment row, in query order; each getAttractionCategory may query the
        // DAO on first use.
        for(AttractionCategoryAssignment assignment : getCategoryRefs()) {
            list.add(assignment.getAttractionCategory());
        }
        return list;
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public int compareTo(Attraction another) {
        // Smallest displayOrder first, also for values far apart such as 2000000000 and
        // -2000000000; an attraction without one sorts last.
        return compareDisplayOrders(getDisplayOrder(), another.getDisplayOrder());
    }

    public List<ContentItem> getSortedContentItems() {
        List<ContentItem> list = new ArrayList<ContentItem>();
        for(AttractionContent content : getContentItemRefs()) {
            list.add(content.getContentItem());
        }
        // Sorted by ContentItem's own ordering, which decides which image set getPrimaryImageSet
        // picks.
        Collections.sort(list);
        return list;
    }

    public List<AttractionCategory> getSortedCategories() {
        List<AttractionCategory> list = new ArrayList<AttractionCategory>();
        for(AttractionCategoryAssignment assignment : getCategoryRefs()) {
            list.add(assignment.getAttractionCategory());
        }
        // Uses AttractionCategory.compareTo, so categories come out by displayOrder, smallest
        // first.
        Collections.sort(list);
        return list;
    }

    public ContentItem getPrimaryImageSet() {
        List<ContentItem> items = getSortedContentItems();
        for(int i = 0; i < items.size(); i++) {
            ContentItem item = items.get(i);
            // Returns the first sorted item of type "image" that holds at least one image. For
            // example, sorted items text, image with 0 images and image with 3 images give the
            // third.
            if((item.getType().equals("image"))&&(item.getImages().size() > 0))
                return item;
        }
        return null;
    }

    public Image getPrimaryImage() {
        ContentItem imageSet = getPrimaryImageSet();
        if(imageSet != null) {
            // Takes the first image in the set's sorted order; the result is null when the
            // attraction has no usable image set.
            List<Image> images = imageSet.getSortedImages();
            if(images.size() > 0)
                return images.get(0);
        }

        return null;
    }

    @Override
    public String getIconAssetFileName() {
        // Null when no image content item with images exists, so callers must handle a missing
        // icon.
        Image img = getPrimaryImage();
        if(img != null)
            return img.getThumbnailFileName();
        else
            return null;
    }

    @Override
    public String getIconFileName() {
        // Returns the drawable resource id written as a decimal string, the same for every
        // attraction, not a file path.
        return String.valueOf(R.drawable.thumb_generic);
    }

    @Override
    public String getSearchableText() {
        // A missing name or body text adds nothing, rather than the word "null".
        String str = getName() != null ? getName() : "";
        // Worked example: name "Fort", description "Old walls" and one text item "Open daily" give
        // "Fort Old walls Open daily"; with a null name the result starts with a space, " Old
        // walls".
        if(getDescriptionText() != null)
            str += " " + getDescriptionText();

        // Items are appended in sorted order, so the text order follows getSortedContentItems.
        for(ContentItem item : getSortedContentItems()) {
            // Only "text" items contribute.
            if(item.getType().equals("text") && item.getBodyText() != null) {
                str += " " + item.getBodyText();
            }
        }

        return str;
    }

    @Override
    public String getSearchLinkUrl() {
        // The link depends only on the id, which is passed as is to UriResolver.
        return UriResolver.getUriForAttractionId(getId()).toString();
    }
}
