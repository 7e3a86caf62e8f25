// Stand-in for the map SDK's PopupOverlay: keeps the popup shown (view, point, offset) or that it is hidden.
package com.baidu.mapapi.map;

import android.view.View;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class PopupOverlay {
	public final PopupClickListener listener;
	public View view;
	public GeoPoint point;
	public int offset;
	public boolean shown;

	public PopupOverlay(MapView mapView, PopupClickListener listener) {
		this.listener = listener;
	}

	public void showPopup(View view, GeoPoint point, int offset) {
		this.view = view;
		this.point = point;
		this.offset = offset;
		shown = true;
	}

	public void hidePop() {
		shown = false;
	}
}
