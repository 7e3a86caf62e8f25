// Stand-in for the map SDK's MKShareUrlResult: never produced here, only named by MKSearchListener.
package com.baidu.mapapi.search;

public class MKShareUrlResult {
}
