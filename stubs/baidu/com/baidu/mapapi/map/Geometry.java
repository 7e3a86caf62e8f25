// Stand-in for the map SDK's Geometry: keeps the shape set on it (circle, polyline or point).
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class Geometry {
	public String shape;
	public GeoPoint[] points;
	/** Circle radius or point width. */
	public int size;

	public void setCircle(GeoPoint centre, int radius) {
		shape = "circle";
		points = new GeoPoint[] { centre };
		size = radius;
	}

	public void setPolyLine(GeoPoint[] points) {
		shape = "polyline";
		this.points = points;
	}

	public void setPoint(GeoPoint point, int width) {
		shape = "point";
		points = new GeoPoint[] { point };
		size = width;
	}
}
