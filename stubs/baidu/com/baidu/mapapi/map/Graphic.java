// Stand-in for the map SDK's Graphic: a geometry with its symbol.
package com.baidu.mapapi.map;

public class Graphic {
	public final Geometry geometry;
	public final Symbol symbol;

	public Graphic(Geometry geometry, Symbol symbol) {
		this.geometry = geometry;
		this.symbol = symbol;
	}
}
