package com.welledex.qmf.model;

/**
 * A tag object pairing a model with a string tag for search purposes. The same tag may exist in
 * different rows, tagging a different type of entity. For instance, one row may tag a Vendor
 * object and another row may tag a Map object, and both of them may share the same string tag.
 * Together the set of tag objects for a particular tag string constitute the complete set of tags
 * for that string.
 */
public interface ModelTagInterface {

    /**
     * Gets the string tag for this object
     */
    public String getTag();

    /**
     * Sets the string tag for this object
     */
    public void setTag(String tag);

    /**
     * Gets the ID of the entity being tagged
     */
    public Long getEntityId();

    /**
     * Sets the ID of the entity being tagged
     */
    public void setEntityId(Long id);

    /**
     * Gets the model object of the entity being tagged
     */
    public Model getTaggedEntity();
}
