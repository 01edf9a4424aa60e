/*
 * Buckets items into sections keyed by the uppercased first character of each sort key, adding to
 * any sections left by earlier calls, and orders section titles by plain string comparison.
 */
package com.welledex.qmf.widget.adapter.sectioning;

import com.welledex.qmf.widget.adapter.GroupedModelAdapter.SectionedModelAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Generate sections named by the first letter of their data items' sort keys, and order the
 * sections alphabetically.
 */
public class SectionAlphabetical implements IGroupedModelSectioning {

	public Map<String, List<SectionedModelAdapter>> generateSectionsForItems(
			Map<String, List<SectionedModelAdapter>> sections, List<SectionedModelAdapter> items) {
		for (SectionedModelAdapter item : items) {
			// The sort key must be non-empty; for example, "apple" and "Avocado" both map to
			// section "A".
			String key = item.getSortKey().substring(0, 1).toUpperCase(Locale.US);
			List<SectionedModelAdapter> sectionItems = sections.get(key);
			if (sectionItems == null) {
				sectionItems = new ArrayList<SectionedModelAdapter>();
				sections.put(key, sectionItems);
			}
			sectionItems.add(item);
		}
		
		return sections;
	}
	
	/**
	 * Comparison is by character value, so a digit title such as "1" sorts before "A".
	 */
	public void sortSectionTitles(List<String> sectionTitles) {
		Collections.sort(sectionTitles, new Comparator<String>() {
			public int compare(String lhs, String rhs) {
				return lhs.compareTo(rhs);
			}
		});
	}
}
