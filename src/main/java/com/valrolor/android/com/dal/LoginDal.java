/*
 * Sends the login, registration, city-list, verification-code and password-reset requests. Each
 * one builds a fresh parameter map and hands it, with the caller's callback, to the inherited get
 * or upload. Unlike the other request classes it reads no cached user, so every identity comes in
 * as an argument and it can be used before a user is cached.
 */
package com.valrolor.android.com.dal;

import android.content.Context;

import com.jalnedex.nox.android.http.BaseDAL;
import com.jalnedex.nox.android.http.entity.FormFile;
import com.jalnedex.nox.android.http.http.AjaxCallBack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 登录
 *
 */
public class LoginDal extends BaseDAL{

	public LoginDal(Context context) {
		super(context);
	}
	
	/**
	 * 登录
	 * @param username
	 * @param password
	 * @param callback
	 */
	public void login(String username,String password,AjaxCallBack<?> callback){
		// The credentials are sent with get, under the keys username and password.
		String url = "http://www.freight.example/android/iwly/doLogin4Com";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		params.put("username", username);
		params.put("password", password);
		get(url,callback,params);
	}
	
	/**
	 * 查询城市
	 * @param callback
	 */
	public void queryCityData(AjaxCallBack<?> callback){
		String url = "http://www.freight.example/android/iwly/listAreaAllforAndroid";//数据WEB接口
		// An empty map is passed rather than null when there are no parameters.
		Map<String,String> params = new HashMap<String,String>();
		get(url,callback,params);
	}
	
	/**
	 * 用户注册
	 * @param userId
	 * @param passWord
	 * @param roleId
	 * @param provinceId
	 * @param cityId
	 * @param address
	 * @param qq
	 * @param realName
	 * @param tel
	 * @param callback
	 */
	public void register(AjaxCallBack<?> callback,List<FormFile> files,String userId,String passWord,String roleId,
			String realName,String tel,String qq,String provinceId,String cityId,String areaId,String address,String comend){
		// Registration uses upload so the files list goes with the form fields. userId is sent
		// under username, tel under phone, and the province, city and area ids under shorter keys.
		String url = "http://www.freight.example/android/iwly/doRegUser4Com";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		params.put("username", userId);
		params.put("password", passWord);
		params.put("roleId", roleId);
		params.put("province", provinceId);
		params.put("city", cityId);
		params.put("area", areaId);
		params.put("realName", realName);
		params.put("phone", tel);
		params.put("qq", qq);
		params.put("address", address);
		params.put("comend", comend);
		upload(url,callback,params,files);
	}
	
	/**
	 * 发送验证码
	 * @param callback
	 * @param tel
	 */
	public void getCode(AjaxCallBack callback,String tel){
		String url = "http://www.freight.example/android/iwly/getCode";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		params.put("phone", tel);
		get(url,callback,params);
	}
	
	/*用验证码验证*/
	public void checkCode(AjaxCallBack callback, String tel, String code,
			String comend) {
		String url = "http://www.freight.example/android/iwly/checkCode";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		// The phone number goes under number here, while getCode sends it as phone.
		params.put("number", tel);
		params.put("code", code);
		params.put("comend", comend);
		get(url,callback,params);
		
	}
	
	//找回密码验证电话号码和验证码
	public void checkCode4Zhmm(AjaxCallBack callback,String number,String verifyCode){
		// Pairs with doChangePwd, which takes the same number under the same key.
		String url = "http://www.freight.example/android/iwly/checkCode4Zhmm";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		params.put("number", number);
		params.put("code", verifyCode);
		get(url,callback,params);
	}
	
	//找回密码修改密码
	public void doChangePwd(AjaxCallBack callback,String number,String newPwd){
		String url = "http://www.freight.example/android/iwly/doChangePwd";//数据WEB接口
		Map<String,String> params = new HashMap<String,String>();
		params.put("number", number);
		params.put("newPwd", newPwd);
		get(url,callback,params);
	}
	
}
