// Stand-in for the map SDK's MKAddrInfo: never produced here, only named by MKSearchListener.
package com.baidu.mapapi.search;

public class MKAddrInfo {
}
