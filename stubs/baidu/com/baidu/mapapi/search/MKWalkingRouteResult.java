// Stand-in for the map SDK's MKWalkingRouteResult: never produced here, only named by MKSearchListener.
package com.baidu.mapapi.search;

public class MKWalkingRouteResult {
}
