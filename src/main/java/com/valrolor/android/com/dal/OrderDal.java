/*
 * Supplies order-status choices built locally, and sends order-list, status-change and
 * user-profile requests through the inherited post, get and upload. The cached user, read once
 * when the object is built, provides the id for the list, owner-update and profile calls. The
 * status change sends only order fields and files.
 */
package com.valrolor.android.com.dal;

import android.content.Context;

import com.valrolor.android.activity.CacheData;
import com.valrolor.android.com.entity.User;
import com.jalnedex.nox.android.http.BaseDAL;
import com.jalnedex.nox.android.http.entity.FormFile;
import com.jalnedex.nox.android.http.http.AjaxCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 订单
 */
public class OrderDal extends BaseDAL{
	
	private User user;
	
	public OrderDal(Context context) {
		super(context);
		user = CacheData.getUser(context);
	}
	
	/**
	 * 订单状态列表
	 */
	public List<Map<String,String>> initZtData(String searchTypeId){
		// Built locally, with no request; each entry is a new map with id and title. searchTypeId
		// "1" yields two entries and any other value five, and id "291" appears in both lists. A
		// null searchTypeId throws.
		List<Map<String,String>> ztList = new ArrayList<Map<String,String>>();
		Map<String,String> data = new HashMap<String,String>();
		if(searchTypeId.equals("1")){
			
			data =  new HashMap<String,String>();
			data.put("id", "285");
			data.put("title", "已确认");
			ztList.add(data);
			data =  new HashMap<String,String>();
			data.put("id", "291");
			data.put("title", "已到达");
			ztList.add(data);
		}else{
			 data =  new HashMap<String,String>();
			 data.put("id", "287");
			 data.put("title", "装货中");
			 ztList.add(data);
			 data =  new HashMap<String,String>();
			 data.put("id", "289");
			 data.put("title", "运输中");
			 ztList.add(data);
			 data =  new HashMap<String,String>();
			 data.put("id", "291");
			 data.put("title", "已到达");
			 ztList.add(data);
			 data =  new HashMap<String,String>();
			 data.put("id", "293");
			 data.put("title", "已结束");
			 ztList.add(data);
			 data =  new HashMap<String,String>();
			 data.put("id", "295");
			 data.put("title", "无效订单");
			 ztList.add(data);
		}
		return ztList;
	}
	
	
	/**
	 * 获得货主订单
	 * @param page
	 * @param starDate
	 * @param endDate
	 * @param DDZT
	 * @param callback
	 */
	public void listMyOrderByHZ(int page,String starDate,String endDate,String DDZT,AjaxCallBack callback){
		// The owner and carrier order lists send identical fields and differ only by endpoint; the
		// page int is sent as text.
		String url = "http://www.freight.example/android/iwly/listMyOrdersHz";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		params.put("USERID", user.getUserId());
		params.put("page", page+"");
		params.put("starDate", starDate);
		params.put("endDate", endDate);
		params.put("DDZT", DDZT);
		post(url,callback,params);
	}
	
	/**
	 * 获得车主订单
	 * @param page
	 * @param starDate
	 * @param endDate
	 * @param DDZT
	 * @param callback
	 */
	public void listMyOrderByCz(int page,String starDate,String endDate,String DDZT,AjaxCallBack callback){
		String url = "http://www.freight.example/android/iwly/listMyOrdersCz";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		params.put("USERID", user.getUserId());
		params.put("page", page+"");
		params.put("starDate", starDate);
		params.put("endDate", endDate);
		params.put("DDZT", DDZT);
		post(url,callback,params);
	}
	
	/**
	 * 修改订单状态
	 * @param orderId
	 * @param CLZB
	 * @param DDZT
	 * @param PSDD
	 * @param WZMS
	 * @param callback
	 */
	public void doModifyOrderStatu(AjaxCallBack callback,List<FormFile> files,String orderId,String CLZB,String DDZT,String PSDD,String WZMS){
		// No user id is sent. The order is named by DDBH, and any files go through upload.
		String url = "http://www.freight.example/android/iwly/doModifyOrderStatu";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		params.put("DDBH", orderId);
		params.put("CLZB", CLZB);
		params.put("DDZT", DDZT);
		params.put("PSDD", PSDD);
		params.put("WZMS", WZMS);
		upload(url,callback,params,files);
	}
	
	/**
	 * 货主修改订单
	 * @param IS_IMP
	 */
	public void updateOrderByHz(String orderId,String HYBH,String IS_IMP,AjaxCallBack callback){
		String url = "http://www.freight.example/android/iwly/doModifyOrderforHz";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		// The cached user id is sent as USERID, and IS_IMP is passed on unchanged.
		params.put("USERID", user.getUserId());
		params.put("DDBH", orderId);
		params.put("HYBH", HYBH);
		params.put("IS_IMP", IS_IMP);
		post(url,callback,params);
	}
	
	/**
	 * 查询个人资料
	 */
	public void findUserById(AjaxCallBack callback){
		String url = "http://www.freight.example/android/iwly/userInfo";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		params.put("userId",  user.getUserId());
		get(url,callback,params);
	}
	
	/**
	 * 查询用户信息
	 * */
	public void getUserInfo(AjaxCallBack<?> callback){
		String url = "http://www.freight.example/android/iwly/userInfo4Com";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		// findUserById sends the same cached id under userId, while this method sends it under id.
		params.put("id",  user.getUserId());
		get(url,callback,params);
	}
}
