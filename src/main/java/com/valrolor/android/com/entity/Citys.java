/*
 * Plain data holder for one area row: an id, a display name and the id of its parent area, so
 * provinces, cities and districts form a tree through parentId.
 */
package com.valrolor.android.com.entity;

/**
 * 地区: one row of the local area table (省/市/区), queried by parentid and areaname.
 */
public class Citys {

	private String areaId;
	private String areaName;
	/** "0" for a province. */
	private String parentId;

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public String getAreaName() {
		return areaName;
	}

	public void setAreaName(String areaName) {
		this.areaName = areaName;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
}
