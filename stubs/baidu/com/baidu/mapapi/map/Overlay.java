// Stand-in for the map SDK's Overlay: the common type of what MapView.getOverlays() holds.
package com.baidu.mapapi.map;

public class Overlay {
}
