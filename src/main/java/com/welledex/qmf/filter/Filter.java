/*
 * Contract for list filters: allows tests one item, and filter removes the items that fail from
 * the given collection in place.
 */
package com.welledex.qmf.filter;

import java.util.Collection;

public interface Filter<T> {
    boolean allows(T item);
    void filter(Collection<T> source);
}
