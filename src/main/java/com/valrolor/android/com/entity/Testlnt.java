/*
 * Plain data holder for one recorded position, with latitude, longitude and creation time all kept
 * as text; FinalDbTest orders these rows by create_time, so ordering is by text.
 */
package com.valrolor.android.com.entity;

/**
 * 本地GPS记录: one stored position, latitude and longitude in degrees as text.
 */
public class Testlnt {

	private String latitude;
	private String longitude;
	private String create_time;

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getCreate_time() {
		return create_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}
}
