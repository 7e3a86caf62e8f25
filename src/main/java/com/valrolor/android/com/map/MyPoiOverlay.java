/*
 * Map overlay that turns a list of found places into markers, each drawn with the same icon and
 * carrying the place's name as title and its address as snippet.
 */
package com.valrolor.android.com.map;

import android.app.Activity;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKSearch;
import com.valrolor.android.activity.R;

import java.util.ArrayList;

/**
 * POI搜索结果图层: one icon_marka marker per place found, titled with its name.
 */
public class MyPoiOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * @param search the search that found the places (not used by the overlay)
	 */
	public MyPoiOverlay(Activity activity, MapView mapView, MKSearch search) {
		// The drawable becomes the default marker for every item, and mapView ties the overlay to
		// that map.
		super(activity.getResources().getDrawable(R.drawable.icon_marka), mapView);
	}

	/** Adds the places; those without coordinates are skipped. */
	public void setData(ArrayList<MKPoiInfo> pois) {
		// Each call appends to the items already on the overlay and nothing here removes earlier
		// ones; a null list throws NullPointerException.
		for (MKPoiInfo info : pois) {
			if (info.pt != null) {
				addItem(new OverlayItem(info.pt, info.name, info.address));
			}
		}
	}
}
