/*
 * Stand-in for com.paour.NaturalOrderComparator, which no registry serves under that name:
 * it hands on to org.padler:natorder's comparator, which does the same work ("a2" before "a10").
 */
package com.paour;

import java.util.Comparator;

public class NaturalOrderComparator implements Comparator<Object> {
    private final org.padler.natorder.NaturalOrderComparator comparator = new org.padler.natorder.NaturalOrderComparator();

    @Override
    public int compare(Object a, Object b) {
        return comparator.compare(String.valueOf(a), String.valueOf(b));
    }
}
