package com.welledex.qmf.model;

/**
 * An object that has a display order relative to other similar objects.
 */
public interface Orderable {

    /**
     * Get the relative position of this object in the list of its peers.
     */
    public Integer getDisplayOrder();

    /**
     * Set the relative position of this object in the list of its peers.
     */
    public void setDisplayOrder(Integer order);
}
