package com.welledex.qmf.model;

import com.welledex.qmf.widget.adapter.GroupedModelAdapter;

import java.util.List;

import org.json.JSONObject;

/**
 * A type of entity within the QMF data model.
 */
public abstract class Model implements GroupedModelAdapter.SectionedModelAdapter {

    /**
     * Get the primary ID of this model object. This type should not be assumed to be a Long - it
     * may differ for different model object types.
     */
    public abstract Object getId();

    /**
     * Get the ID of this model object in string form
     */
    public String getIdString() {
        // Throws NullPointerException while the id is not yet set.
        return getId().toString();
    }

    /**
     * Get the sort key that will be used for this item if object-based sorting is enabled. By
     * default this is the object's name.
     */
    @Override
    public String getSortKey() {
        // Defaults to getName, which is null unless a subclass overrides it.
        return getName();
    }

    /**
     * Get the primary text to be displayed for this model object, if any
     */
    @Override
    public String getPrimaryText() {
        // A non-null display name wins over the name, and both may be null.
        return getDisplayName() != null ? getDisplayName() : getName();
    }

    /**
     * Get the string to be displayed as the icon when showing this model on the map
     */
    @Override
    public String getIconAssetFileName() {
        return null;
    }

    /**
     * Get the secondary text to be displayed for this model object, if any
     */
    @Override
    public String getSecondaryText() {
        return null;
    }

    /**
     * Get the default icon image to be used for this model object, if any
     */
    @Override
    public String getIconFileName() {
        return null;
    }

    /**
     * Compares two display orders, smallest first, without overflow. A missing order sorts after
     * every other one.
     */
    protected static int compareDisplayOrders(Integer order, Integer other) {
        return Integer.compare(order != null ? order : Integer.MAX_VALUE, other != null ? other : Integer.MAX_VALUE);
    }

    /**
     * Get the search text to be used to find this model object.
     *
     * @return Search text if the object is searchable; null otherwise
     */
    public String getSearchableText() {
        return null;
    }

    /**
     * Get the URL for this model object, to be displayed as a link when searching for this object,
     * if any
     */
    public String getSearchLinkUrl() {
        return null;
    }

    /**
     * Get the groupings to which this model object belongs, if any
     */
    public List<ModelCategoryInterface> getCategories() {
        return null;
    }

    /**
     * Determines whether this model object is available for indexing and display in search results
     */
    public Boolean isSearchable() {
        // Searchable only when both search text and link URL are non-null. The defaults return
        // null for both, so a subclass must override both to be indexed.
        return getSearchableText() != null && getSearchLinkUrl() != null;
    }

    public abstract void delete();

    public abstract void update();

    public abstract void refresh();

    public abstract void setValues(JSONObject obj);

    /**
     * {@inheritDoc}
     */
    @Override
    public ModelGroupingInterface getGrouping() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getBrowseIconResourceId() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getBrowseIconAssetFileName() {
        return null;
    }

}
