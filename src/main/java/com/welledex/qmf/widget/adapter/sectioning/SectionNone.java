package com.welledex.qmf.widget.adapter.sectioning;

import com.welledex.qmf.widget.adapter.GroupedModelAdapter;
import com.welledex.qmf.widget.adapter.GroupedModelAdapter.SectionedModelAdapter;

import java.util.List;
import java.util.Map;

/**
 * Do not generate sections.  Place all items supplied at the same time into a single new section.
 */
public class SectionNone implements IGroupedModelSectioning {

	public Map<String, List<SectionedModelAdapter>> generateSectionsForItems(
			Map<String, List<SectionedModelAdapter>> sections, List<SectionedModelAdapter> items) {
		
		// Each call replaces any earlier "None" entry. The items list itself is stored, so later
		// changes to it show in the section.
		sections.put(GroupedModelAdapter.SECTION_TITLE_NONE, items);
		
		return sections;
	}
	
	public void sortSectionTitles(List<String> sectionTitles) {
		//Do nothing
	}
}
