// Stand-in for the map SDK's MapController: keeps the centre, the zoom level and the click switch.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	public GeoPoint center;
	public float zoom;
	public boolean clickEnabled;

	public void enableClick(boolean enabled) {
		clickEnabled = enabled;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}

	public void setCenter(GeoPoint point) {
		center = point;
	}

	/** Moves at once: there is no animation. */
	public void animateTo(GeoPoint point) {
		center = point;
	}
}
