// Stand-in for the map SDK's MKBusLineResult: never produced here, only named by MKSearchListener.
package com.baidu.mapapi.search;

public class MKBusLineResult {
}
