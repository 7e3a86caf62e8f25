// Stand-in for the map SDK's POI search: searches stubs/baidu/pois.txt and answers on the main looper.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class MKSearch {
	/**
	 * The POI data, read from the project directory: one place a line, tab-separated name, address,
	 * city, keyword, latitude, longitude (degrees).
	 */
	public static final String POI_FILE = "stubs/baidu/pois.txt";
	/** Error code sent with a null result when no place matches. */
	public static final int ERROR_RESULT_NOT_FOUND = 100;
	/** Result type given with each POI answer. */
	private static final int TYPE_POI_LIST = 11;

	private MKSearchListener listener;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		return true;
	}

	/** Finds the places whose city contains the given one and whose keyword equals the given one. */
	public int poiSearchInCity(String city, String keyword) {
		final ArrayList<MKPoiInfo> pois = new ArrayList<MKPoiInfo>();
		try {
			for (String line : Files.readAllLines(Paths.get(POI_FILE), StandardCharsets.UTF_8)) {
				String[] f = line.split("\t");
				if (f[2].contains(city) && f[3].equals(keyword)) {
					MKPoiInfo info = new MKPoiInfo();
					info.name = f[0];
					info.address = f[1];
					info.city = f[2];
					info.pt = new GeoPoint((int) Math.round(Double.parseDouble(f[4]) * 1E6),
							(int) Math.round(Double.parseDouble(f[5]) * 1E6));
					pois.add(info);
				}
			}
		} catch (IOException e) {
			return -1;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (pois.isEmpty())
					listener.onGetPoiResult(null, TYPE_POI_LIST, ERROR_RESULT_NOT_FOUND);
				else
					listener.onGetPoiResult(new MKPoiResult(pois), TYPE_POI_LIST, 0);
			}
		});
		return 0;
	}

	/** Every match is in the first page, so there is no other page to go to. */
	public int goToPoiPage(int index) {
		// The SDK instead fetches that page and answers through onGetPoiResult; this stub posts
		// nothing.
		return -1;
	}

	/**
	 * Empty in this stub, unlike the SDK, whose destory frees the search's resources.
	 */
	public void destory() {
	}
}
