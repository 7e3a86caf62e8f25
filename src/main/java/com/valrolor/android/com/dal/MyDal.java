/*
 * Wraps the current user's own goods-source records: one paged list call and three per-record
 * actions that each send only hybh with get. The user is read from the cache once, when the object
 * is built, and only the list call uses it.
 */
package com.valrolor.android.com.dal;

import android.content.Context;

import com.valrolor.android.activity.CacheData;
import com.valrolor.android.com.entity.User;
import com.jalnedex.nox.android.http.BaseDAL;
import com.jalnedex.nox.android.http.http.AjaxCallBack;

import java.util.HashMap;
import java.util.Map;

public class MyDal extends BaseDAL{
	
	private User user;
	
	public MyDal(Context context) {
		super(context);
		user = CacheData.getUser(context);
	}
	
	
	public void getShipInfoList(int page,AjaxCallBack<?> callback){
		Map<String,String> params = new HashMap<String,String>();
		params.put("userId", user.getUserId());
		params.put("page", page+"");
		// All search filters are sent blank, so only the user id and page carry values.
		params.put("startCityNames", "");
		params.put("endCityNames", "");
		params.put("endCity1Names", "");
		params.put("transType", "");
		params.put("goodsType", "");
		params.put("goodsName", "");
		params.put("carlong", "");
		params.put("keyWord", "");	
		get("http://www.freight.example/android/iwly/listMyHyxx4Android",callback,params);
	}
	

	/**
	 * This method and the two after it build the same one-field map and differ only in endpoint.
	 */
	public void doRemoveHyxx(String hybh,AjaxCallBack<?> callback){
		Map<String,String> params = new HashMap<String,String>();
		params.put("hybh", hybh);
		get("http://www.freight.example/android/iwly/doRemoveHyxx4Android",callback,params);
	}
	
	
	public void doSubmitHyxx(String hybh,AjaxCallBack<?> callback){
		Map<String,String> params = new HashMap<String,String>();
		params.put("hybh", hybh);
		get("http://www.freight.example/android/iwly/doSubmitHyxx4Android",callback,params);
	}
	
	public void doReCreateHyxx(String hybh,AjaxCallBack<?> callback){
		Map<String,String> params = new HashMap<String,String>();
		params.put("hybh", hybh);
		get("http://www.freight.example/android/iwly/doReCreateHyxx4Android",callback,params);
	}
	
}
