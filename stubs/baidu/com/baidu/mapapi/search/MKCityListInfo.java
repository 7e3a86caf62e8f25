// Stand-in for the map SDK's MKCityListInfo: a city named in a POI result.
package com.baidu.mapapi.search;

public class MKCityListInfo {
	public String city;
}
