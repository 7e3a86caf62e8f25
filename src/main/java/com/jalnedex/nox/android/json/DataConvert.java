/*
 * Parses the whole JSON text with org.json on every call. putValues then flattens one object, or
 * each object of one array, into a Map. Any JSONException yields null, never a partial result.
 * Causes include text that is not a JSON object, a missing key, or a value of the wrong type.
 */
package com.jalnedex.nox.android.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 把服务器返回的JSON文本转成Map/List。值一律转成字符串(嵌套的对象/数组为其JSON文本)，
 * JSON的null为null。文本不是JSON或没有所要的key时返回null。
 */
public class DataConvert {

	/** 顶层的各个值 */
	public static Map<String, String> toMap(String json) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			// Text whose top level is not an object, such as "[1]", throws here and gives null.
			putValues(new JSONObject(json), map);
			return map;
		} catch (JSONException e) {
			return null;
		}
	}

	/** key下嵌套对象的各个值 */
	public static Map<String, String> toConvertStringMap(String json, String key) {
		try {
			Map<String, String> map = new HashMap<String, String>();
			// Gives null if the key is absent or its value is not an object.
			putValues(new JSONObject(json).getJSONObject(key), map);
			return map;
		} catch (JSONException e) {
			return null;
		}
	}

	/** key下数组的各行，Map可再放别的对象(如列表的选中标记) */
	public static List<Map<String, Object>> toConvertObjectList(String json, String key) {
		try {
			// Gives null if the key is absent or its value is not an array.
			JSONArray array = new JSONObject(json).getJSONArray(key);
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			// An empty array gives an empty list, not null.
			for (int i = 0; i < array.length(); i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				// A single element that is not an object, such as a number, fails the whole
				// conversion to null.
				putValues(array.getJSONObject(i), map);
				list.add(map);
			}
			return list;
		} catch (JSONException e) {
			return null;
		}
	}

	/** key下数组的各行 */
	public static List<Map<String, String>> toConvertStringList(String json, String key) {
		try {
			JSONArray array = new JSONObject(json).getJSONArray(key);
			List<Map<String, String>> list = new ArrayList<Map<String, String>>();
			for (int i = 0; i < array.length(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				putValues(array.getJSONObject(i), map);
				list.add(map);
			}
			return list;
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * The ? super String bound lets one helper fill both Map<String, String> and Map<String,
	 * Object>.
	 */
	private static void putValues(JSONObject obj, Map<String, ? super String> map) throws JSONException {
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String k = keys.next();
			// Example: {"a":1,"b":null,"c":{"d":2}} gives a="1", b=null, and c="{"d":2}".
			map.put(k, obj.isNull(k) ? null : obj.get(k).toString());
		}
	}
}
