package com.welledex.qmf.widget.adapter.sectioning;

import com.welledex.qmf.widget.adapter.GroupedModelAdapter.SectionedModelAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Generate sections named by each data item's grouping, placing items without a grouping into a
 * final "Other" section.
 */
public class SectionGrouping implements IGroupedModelSectioning {
	//
	// Constants
	//
	private final static String SECTION_TITLE_UNGROUPED = "Other";
	
	//
	// Public methods
	//
	
	public Map<String, List<SectionedModelAdapter>> generateSectionsForItems(
			Map<String, List<SectionedModelAdapter>> sections, List<SectionedModelAdapter> items) {
		for (SectionedModelAdapter item : items) {
			String key;
			// An item whose grouping is named "Other" lands in the same section as ungrouped
			// items.
			if (item.getGrouping() != null)
				key = item.getGrouping().getName();
			else
				key = SECTION_TITLE_UNGROUPED;
			// Sections from earlier calls are reused, so later batches append to existing groups.
			List<SectionedModelAdapter> sectionItems = sections.get(key);
			if (sectionItems == null) {
				sectionItems = new ArrayList<SectionedModelAdapter>();
				sections.put(key, sectionItems);
			}
			sectionItems.add(item);
		}
		
		return sections;
	}
	
	public void sortSectionTitles(List<String> sectionTitles) {
		Collections.sort(sectionTitles, new Comparator<String>() {
			public int compare(String lhs, String rhs) {
				// Pins "Other" after every other title. The remaining titles compare
				// case-insensitively.
				if (lhs.equals(SECTION_TITLE_UNGROUPED))
					return 1;//Send ungrouped to end of list
				if (rhs.equals(SECTION_TITLE_UNGROUPED))
					return -1;//Send ungrouped to end of list
				return lhs.compareToIgnoreCase(rhs);
			}
		});
	}
}
