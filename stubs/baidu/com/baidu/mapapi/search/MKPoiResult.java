// Stand-in for the map SDK's MKPoiResult: the places MKSearch found, all in one page, with no city list.
package com.baidu.mapapi.search;

import java.util.ArrayList;

public class MKPoiResult {
	private final ArrayList<MKPoiInfo> pois;

	MKPoiResult(ArrayList<MKPoiInfo> pois) {
		this.pois = pois;
	}

	public int getCurrentNumPois() {
		return pois.size();
	}

	public ArrayList<MKPoiInfo> getAllPoi() {
		return pois;
	}

	/**
	 * Always 0; the SDK counts cities holding matches.
	 */
	public int getCityListNum() {
		return 0;
	}

	public MKCityListInfo getCityListInfo(int index) {
		return null;
	}
}
