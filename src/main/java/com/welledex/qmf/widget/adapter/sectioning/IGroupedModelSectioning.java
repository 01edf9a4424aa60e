package com.welledex.qmf.widget.adapter.sectioning;

import com.welledex.qmf.widget.adapter.GroupedModelAdapter.SectionedModelAdapter;

import java.util.List;
import java.util.Map;

/**
 * Classes implementing this interface provide customized logic for use in grouping
 * SectionedModelAdapter instances into Sections by applying particular rules.
 */
public interface IGroupedModelSectioning {
	/**
	 * Add the items in the supplied list into one or more delineated Sections, as they are placed 
	 * in the supplied map.
	 * @param sections
	 * 		Map of titles to List of data items, containing any Sections that have been created since
	 * 		the start of the sectioning process.
	 * @param items
	 * 		The list of items supplied during this invocation that are to be added into the map.
	 * @return
	 * 		The supplied map, associating the name of each Section with its contents.
	 */
	public Map<String, List<SectionedModelAdapter>> generateSectionsForItems(
			Map<String, List<SectionedModelAdapter>> sections, List<SectionedModelAdapter> items);
	
	/**
	 * Sort the section titles in the supplied list according to the logic appropriate for this
	 * Sectioning strategy.
	 * @param sectionTitles
	 * 		Dynamic collection of section titles that needs to be sorted.
	 */
	public void sortSectionTitles(List<String> sectionTitles);
}
