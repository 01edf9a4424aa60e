package com.welledex.qmf.model;

/**
 * What every grouping and category of model objects has: an id, a name, a display order, an icon
 * and a tint colour.
 */
public interface AbstractModelGroupingInterface {

    public Long getId();

    public void setId(Long id);

    public String getName();

    public void setName(String name);

    public Integer getDisplayOrder();

    public void setDisplayOrder(Integer displayOrder);

    public String getIconImageFileName();

    public void setIconImageFileName(String iconImageFileName);

    public String getTintColor();

    public void setTintColor(String tintColor);

    /**
     * Get the tint colour as a colour value
     */
    public int getTintColorInt();
}
