package com.welledex.qmf.model;

/**
 * A grouping that a model object belongs to for the purposes of browsing. Each object belongs to
 * only one grouping.
 */
public interface ModelGroupingInterface extends AbstractModelGroupingInterface {
}
