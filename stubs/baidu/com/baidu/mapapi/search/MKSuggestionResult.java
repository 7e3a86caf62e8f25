// Stand-in for the map SDK's MKSuggestionResult: never produced here, only named by MKSearchListener.
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKSuggestionResult {
	/**
	 * Always null in this stub; the SDK returns the result's suggestions.
	 */
	public ArrayList<Object> getAllSuggestions() {
		return null;
	}
}
