package com.welledex.qmf.model;

/**
 * A grouping that a model object can belong to for the purposes of browsing and searching. Each
 * object can belong to multiple categories.
 */
public interface ModelCategoryInterface extends AbstractModelGroupingInterface {
}
