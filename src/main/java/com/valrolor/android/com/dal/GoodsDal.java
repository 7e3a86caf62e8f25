/*
 * Builds request parameters for the goods-source and vehicle-source server calls and hands each
 * map, with the caller's callback, to the inherited post, get or upload. Every method makes a
 * fresh HashMap, so calls share no request state. The only shared state is the user read once in
 * the constructor, and most methods add its id to their parameters. Methods return nothing;
 * results come back through the AjaxCallBack passed in. A few methods pick between two endpoints
 * from a role or type code, and the publishing and editing methods send files with upload.
 */
package com.valrolor.android.com.dal;

import android.content.Context;

import com.valrolor.android.activity.CacheData;
import com.valrolor.android.com.entity.User;
import com.jalnedex.nox.android.http.BaseDAL;
import com.jalnedex.nox.android.http.entity.FormFile;
import com.jalnedex.nox.android.http.http.AjaxCallBack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 货源
 */
public class GoodsDal extends BaseDAL{
	
	/**
	 * Cached user, read once when the object is built, so a later change to the cached user is not
	 * seen by this instance. Every method that calls getUserId needs it to be non-null.
	 */
	private User user;
	
	public GoodsDal(Context context) {
		super(context);
		user = CacheData.getUser(context);
	}
	
	/**
	 * 获得货源数据
	 * 
	 * @param cfd
	 * 起运地城市
	 * @param ddd
	 * 到达地城市
	 * @param transType
	 * 运输方式
	 * @param goodsType
	 * 货物类型
	 * @param callback
	 */
	public void listSearchGoods(int num, String cfd, String ddd,String transType,String goodsType,String keyWord,String endCity1Names,String car_long,AjaxCallBack callback){
		// Filters go as form fields. The page int is turned into text, so page 2 is sent as "2".
		// keyWord fills both the goodsName and the keyWord fields.
		String url = "http://www.freight.example/android/iwly/listHyxxforAndroid";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		params.put("userid", user.getUserId());
		params.put("page", num+"");
		params.put("startCityNames", cfd);
		params.put("endCityNames", ddd);
		params.put("endCity1Names", endCity1Names);
		params.put("transType", transType);
		params.put("goodsType", goodsType);
		params.put("goodsName", keyWord);
		params.put("carlong", car_long);
		params.put("keyWord", keyWord);
		post(url,callback,params);
	}
	/**
	 * 长期货源查询
	 */
	public void listSearchZx(int num, String cfd, String ddd,AjaxCallBack callback){
		// Only origin, destination and page are sent, under the zxcfd and zxddd keys rather than
		// the city-name keys used by listSearchGoods.
		String url = "http://www.freight.example/android/iwly/listZxxx";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		params.put("userid", user.getUserId());
		params.put("page", num+"");
		params.put("zxcfd", cfd);
		params.put("zxddd", ddd);
		post(url,callback,params);
	}
	
	/**
	 * 货源详细信息接口
	 * @param zxbh
	 */
	public void viewZx(String zxbh,AjaxCallBack callback){
		String url = "http://www.freight.example/android/iwly/viewZxxx";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		// Appending "" turns a null zxbh into the text "null" rather than a null value.
		params.put("zxbh", zxbh+"");
		post(url,callback,params);
	}
	
	/**
	 * 关注货源or车源
	 */
	public void addLogsByGoods(AjaxCallBack callback,String sourceId,String type,String CYHYLB,String CYHY){
		// SFYX and GZDJ are fixed literals, not parameters, so every call sends the same two
		// values. type and CYHYLB are passed on unchanged.
		String url = "http://www.freight.example/android/iwly/doCreateGZ";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		params.put("USERID", user.getUserId());
		params.put("CYHYBH", sourceId);
		params.put("GZLX", type);
		params.put("CYHYLB", CYHYLB);
		params.put("SFYX", "有效");
		params.put("GZDJ", "特别关注");
		params.put("CYHY", CYHY);
		post(url,callback,params);
	}
	
	/**
	 * 判断是否已关注
	 */
	public void checkGz(AjaxCallBack callback,String sourceId,String type){
		Map<String,String> params = new HashMap<String,String>();
		params.put("userId", user.getUserId());
		params.put("sourceId", sourceId);
		// type "0" picks the first endpoint and any other value the second; for example "1" takes
		// the else branch. A null type throws before any request is sent.
		if(type.equals("0")){
			String url = "http://www.freight.example/android/iwly/isGzHy_Android";//数据WEB接口
			post(url,callback,params);
		}else{
			String url = "http://www.freight.example/android/iwly/isGzCy_Android";//数据WEB接口
			post(url,callback,params);
		}
	}
	
	/**
	 * 我的关注
	 */
	public void listMyGz(AjaxCallBack callback,int page){
		Map<String,String> params = new HashMap<String,String>();
		params.put("userId", user.getUserId());
		params.put("page", page+"");
		// The endpoint depends on the cached user's role: "1" picks the first list and any other
		// role the second. The parameters are the same either way.
		if(user.getRoleId().equals("1")){
			String url = "http://www.freight.example/android/iwly/listHyxxMyCzforAndroid";//数据WEB接口
			post(url,callback,params);
		}else{
			String url = "http://www.freight.example/android/iwly/listCyxxMyHzforAndroid";//数据WEB接口
			post(url,callback,params);
		}
	}
	
	/**
	 * 删除关注
	 */
	public void deleteMyGz(String sourceId,AjaxCallBack callback){
		Map<String,String> params = new HashMap<String,String>();
		// Only GZBH is sent; no user id goes with it.
		params.put("GZBH", sourceId);
		String url = "http://www.freight.example/android/iwly/doRemoveGz_Android";//数据WEB接口
		post(url,callback,params);
	}
	
	/**
	 * 发布货源
	 */
	public void postMyGoodsData(AjaxCallBack callback,List<FormFile> files,String HYCFD,String HYDDD,String HYMC
			,String YSFS,String HWLX,String ZYSX,String FHZZSJ,String DDQWSJ,String HYLXR,String HYLXDH,String HYGDDH
			,String HYYJ,String HYTJ,String HYZL,String HYSL,String HYCYY,String HYSM){
		// All fields go together with the files list through upload rather than post.
		Map<String,String> params = new HashMap<String,String>();
		params.put("USERID", user.getUserId());
		params.put("HYCFD", HYCFD);
		params.put("HYDDD", HYDDD);
		params.put("HYMC", HYMC);
		params.put("YSFS", YSFS);
		params.put("HWLX", HWLX);
		params.put("ZYSX",ZYSX);
		params.put("FHZZSJ", FHZZSJ);
		params.put("DDQWSJ", DDQWSJ);
		params.put("HYLXR", HYLXR);
		params.put("HYLXDH", HYLXDH);
		params.put("HYGDDH", HYGDDH);
		// A blank value defaults to "1": HYZL "" is sent as "1", while "5" is sent unchanged. A
		// null in any of these four throws, because equals is called on the argument.
		params.put("HYYJ", HYYJ.equals("")?"1":HYYJ);
		params.put("HYTJ", HYTJ.equals("")?"1":HYTJ);
		params.put("HYZL", HYZL.equals("")?"1":HYZL);
		params.put("HYSL", HYSL.equals("")?"1":HYSL);
		params.put("HYCYY", HYCYY);
		params.put("HYSM", HYSM);
		String url = "http://www.freight.example/android/iwly/createHyxxAndroid";//数据WEB接口
		upload(url,callback,params,files);
	}
	
	/**
	 * 货源详细信息
	 */
	public void findMyGoodsById(String HYBH,AjaxCallBack callback){
		Map<String,String> params = new HashMap<String,String>();
		params.put("userid", user.getUserId());
		params.put("sourceId", HYBH);
		// Fetched with get, while the search methods above use post.
		String url = "http://www.freight.example/android/iwly/viewHyxxInfoAndroid";//数据WEB接口
		get(url,callback,params);
	}
	
	/**
	 * 编辑货源
	 */
	public void editMyGoodsData(AjaxCallBack callback,List<FormFile> files,String HYCFD,String HYDDD,String HYMC
			,String YSFS,String HWLX,String ZYSX,String FHZZSJ,String DDQWSJ,String HYLXR,String HYLXDH,String HYGDDH
			,String HYYJ,String HYTJ,String HYZL,String HYSL,String HYCYY,String HYSM,String HYBH,String HYZT
    ){
		// Same field set and blank-to-"1" defaults as postMyGoodsData, plus HYBH, HYZT and two
		// fixed fields. When a field is added, keep both methods in step.
		Map<String,String> params = new HashMap<String,String>();
		params.put("USERID", user.getUserId());
		params.put("HYCFD", HYCFD);
		params.put("HYDDD", HYDDD);
		params.put("HYMC", HYMC);
		params.put("YSFS", YSFS);
		params.put("HWLX", HWLX);
		params.put("ZYSX",ZYSX);
		params.put("FHZZSJ", FHZZSJ);
		params.put("DDQWSJ", DDQWSJ);
		params.put("HYLXR", HYLXR);
		params.put("HYLXDH", HYLXDH);
		params.put("HYGDDH", HYGDDH);
		params.put("HYYJ", HYYJ.equals("")?"1":HYYJ);
		params.put("HYTJ", HYTJ.equals("")?"1":HYTJ);
		params.put("HYZL", HYZL.equals("")?"1":HYZL);
		params.put("HYSL", HYSL.equals("")?"1":HYSL);
		params.put("HYCYY", HYCYY);
		params.put("HYSM", HYSM);
		params.put("HYBH", HYBH);
		params.put("HYZT", HYZT);
		// PARTID and HYZP are always "0" from this method.
		params.put("PARTID","0");
		params.put("HYZP", "0");
		String url = "http://www.freight.example/android/iwly/doModifyHyxxAndroid";//数据WEB接口
		upload(url,callback,params,files);
	}

	/**
	 * 获得车源数据
	 * 
	 */
	public void postCarSource(AjaxCallBack callback,
			Map<String, String> startCity, Map<String, String> endCity,
			String wayTo, String carNo, String travelType, String realTime,
			String startDate, String endDate, String useFul, String remark) {
		// Missing province, city or area entries in either map become empty strings rather than
		// nulls. For example, a startCity map holding only provinceId sends startCity and
		// startArea as "". The maps themselves must not be null.
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", user.getUserId());
		params.put("startProvince",
				startCity.get("provinceId") == null ? "" : startCity
						.get("provinceId"));
		params.put("startCity",
				startCity.get("cityId") == null ? "" : startCity.get("cityId"));
		params.put("startArea",
				startCity.get("areaId") == null ? "" : startCity.get("areaId"));
		params.put("endProvince",
				endCity.get("provinceId") == null ? "" : endCity
						.get("provinceId"));
		// The key is spelled endtCity. postEditCarSource uses the same spelling, so change both
		// together.
		params.put("endtCity",
				endCity.get("cityId") == null ? "" : endCity.get("cityId"));
		params.put("endArea",
				endCity.get("areaId") == null ? "" : endCity.get("areaId"));
		params.put("wayTo", wayTo);
		params.put("carNo", carNo);
		params.put("travelType", travelType);
		params.put("realTime", realTime);
		params.put("startDate", startDate);
		params.put("endDate", endDate);
		params.put("useFul", useFul);
		params.put("remark", remark);

		// The same endpoint is used by findMyCarSourceById and postEditCarSource.
		String url = "http://www.freight.example/android/iwly/listClxxforAndroid";// 数据WEB接口

		post(url, callback, params);
	}

	/**
	 * 查询我的货源信息
	 * @param pageNum
	 * @param starDate
	 * @param endDate
	 * @param callback
	 */
	public void listMyGoodsCarSource(int pageNum,String starDate,String endDate,AjaxCallBack callback){
		Map<String,String> params = new HashMap<String,String>();
		params.put("userid", user.getUserId());
		params.put("starDate", starDate);
		params.put("endDate", endDate);
		// The dates are passed on as given, with no format check here.
		params.put("page", pageNum+"");
		String url = "http://www.freight.example/android/iwly/listMyHyxxforAndroid";//数据WEB接口
		get(url,callback,params);
	}
	
	
	/**
	 * 删除货源信息
	 * @param sourceId
	 * @param callback
	 */
	public void deleteMyGoodsSource(String sourceId,AjaxCallBack callback){
		Map<String,String> params = new HashMap<String,String>();
		// Deletion goes through get, with the cached user id sent alongside sourceId.
		params.put("userid", user.getUserId());
		params.put("sourceId", sourceId);
		String url = "http://www.freight.example/android/iwly/doRemoveHyxxAndroid";//数据WEB接口
		get(url,callback,params);
	}
	
	/**
	 * 查询我的车辆信息
	 * @param sourceId
	 * @param callback
	 */
	public void findMyCarSourceById(String sourceId,AjaxCallBack callback){
		Map<String,String> params = new HashMap<String,String>();
		params.put("userid", user.getUserId());
		params.put("sourceId", sourceId);
		// Same endpoint as postCarSource, but called with get and only the user id and sourceId.
		String url = "http://www.freight.example/android/iwly/listClxxforAndroid";//数据WEB接口
		get(url,callback,params);
	}
	
	
	/**
	 * 编辑车源数据
	 * 
	 */
	public void postEditCarSource(AjaxCallBack callback,String sourceId,
			Map<String, String> startCity, Map<String, String> endCity,
			String wayTo, String carNo, String travelType, String realTime,
			String startDate, String endDate, String useFul, String remark) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", user.getUserId());
		// Differs from postCarSource only by the added sourceId field. The null-to-empty handling
		// of the city maps is the same.
		params.put("sourceId", sourceId);
		params.put("startProvince",startCity.get("provinceId") == null ? "" : startCity.get("provinceId"));
		params.put("startCity",startCity.get("cityId") == null ? "" : startCity.get("cityId"));
		params.put("startArea",startCity.get("areaId") == null ? "" : startCity.get("areaId"));
		params.put("endProvince",endCity.get("provinceId") == null ? "" : endCity.get("provinceId"));
		params.put("endtCity",endCity.get("cityId") == null ? "" : endCity.get("cityId"));
		params.put("endArea",endCity.get("areaId") == null ? "" : endCity.get("areaId"));
		params.put("wayTo", wayTo);
		params.put("carNo", carNo);
		params.put("travelType", travelType);
		params.put("realTime", realTime);
		params.put("startDate", startDate);
		params.put("endDate", endDate);
		params.put("useFul", useFul);
		params.put("remark", remark);
		String url = "http://www.freight.example/android/iwly/listClxxforAndroid";// 数据WEB接口
		post(url, callback, params);
	}
	
	/**
	 * 货源车源关注列表
	 * @param num
	 * @param callback
	 */
	public void listCarMain(int num,String HYBH,String CYHYLB,AjaxCallBack callback){
		// Paged with the int turned into text. HYBH is sent under sourceId, and CYHYLB is passed
		// on unchanged.
		String url = "http://www.freight.example/android/iwly/listGzUsers_android";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		params.put("userid", user.getUserId());
		params.put("sourceId", HYBH);
		params.put("page", num+"");
		params.put("CYHYLB", CYHYLB);
		get(url,callback,params);
	}
	
	/**
	 * 货主车源信息
	 * @param userId
	 * @param callback
	 */
	public void listCarByUser(String userId,AjaxCallBack callback){
		String url = "http://www.freight.example/android/iwly/listUserCyxxforAndroid";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		// Uses the userId argument, not the cached user, so any user's id can be given.
		params.put("userId", userId);
		get(url,callback,params);
	}
	
	
	/**
	 * 我关注的车源
	 * @param userId
	 * @param cycfd
	 * @param cyddd
	 * @param callback
	 */
	public void listMyGzCarByUser(String userId,String cycfd,String cyddd,AjaxCallBack callback){
		// Like listCarByUser, this takes the user id from the argument, and cycfd and cyddd are
		// passed on unchanged.
		String url = "http://www.freight.example/android/iwly/listCyxxUserforAndroid";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		params.put("userId", userId);
		params.put("cycfd", cycfd);
		params.put("cyddd", cyddd);
		get(url,callback,params);
	}
	
	/***
	 * 货源车辆下单
	 * @param HYBH
	 * @param CYBH
	 * @param CZ_USERID
	 * @param callback
	 */
	public void postOrder(String HYBH,String CYBH,String CZ_USERID,String Hz_UserId,AjaxCallBack callback){
		String url = "http://www.freight.example/android/iwly/doCreateDDInfo";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		// Both party ids come from the caller. The cached user is not read here.
		params.put("HZ_USERID",Hz_UserId);
		params.put("HYBH", HYBH);
		params.put("CYBH", CYBH);
		params.put("CZ_USERID", CZ_USERID);
		post(url,callback,params);
	}
	
	/**
	 * 货源车源主页列表
	 * @param userId
	 * @param roleId
	 * @param callback
	 */
	public void listMainSource(String userId,String roleId,AjaxCallBack callback){
		Map<String,String> params = new HashMap<String,String>();
		params.put("userId", userId);
		// roleId "1" selects the first list and any other value the second. A null roleId throws.
		if(roleId.equals("1")){
			String url = "http://www.freight.example/android/iwly/listHyxxAddforAndroid";//数据WEB接口
			get(url,callback,params);
		}else{
			String url = "http://www.freight.example/android/iwly/listCyxxAddforAndroid";//数据WEB接口
			get(url,callback,params);
		}
	}
	
	/**
	 * 发布货源
	 * */
	public void deliverGoods(String prov1,String city1,String dist1
			,String prov2,String city2,String dist2,String hymc,String hyzl
			,String hytj,String hysm,String hylxr,String hylxdh
			,String hygddh,String fs_count,String jg_time,String clxx
			,AjaxCallBack<?> callback,List<FormFile> files){
		String url = "http://www.freight.example/android/iwly/doCreateHyxx4Com";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		// The user id goes under the key id here, unlike the USERID, userId and userid keys used
		// elsewhere in this class.
		params.put("id", user.getUserId());
		params.put("prov1", prov1);
		params.put("city1", city1);
		params.put("dist1", dist1);
		// address1, address2 and remark are always sent empty.
		params.put("address1","");
		params.put("prov2", prov2);
		params.put("city2", city2);
		params.put("dist2", dist2);
		params.put("address2","");
		params.put("hymc", hymc);
		params.put("hyzl", hyzl);
		params.put("hytj", hytj);
		params.put("hysm", hysm);
		params.put("remark", "");
		// Unit suffixes are stripped, so only the number is sent: "3次" becomes "3", "2小时" becomes
		// "2" and "30分钟" becomes "30". A null fs_count or jg_time throws.
		params.put("fs_count", fs_count.replace("次", ""));
		params.put("jg_time", jg_time.replace("小时", "").replace("分钟", ""));
		params.put("hylxr", hylxr);
		params.put("hylxdh", hylxdh);
		params.put("hygddh", hygddh);
		params.put("clxx", clxx);
		upload(url,callback,params,files);
	}
	
	/**
	 * 获取滚动新闻
	 * @param callback
	 */
	public void getRollingNews(AjaxCallBack<?> callback){
		// There are no parameters, so null is passed in place of the map.
		String url = "http://www.freight.example/android/iwly/listNotice4Android";
		get(url,callback,null);
	}
	
	
}
