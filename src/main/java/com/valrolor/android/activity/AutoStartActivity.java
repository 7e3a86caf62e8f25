/*
 * Runs at launch: shows the loading layout, starts GpsService, fills the local Citys table from
 * the server when it is empty, then tries an automatic login with the name and password kept in
 * the USER_REMEMBER_PASSWORD preferences. onLogin is called right after the city query is issued
 * rather than from its callback, so navigation does not wait for the city data. A successful reply
 * that carries userinfo is saved through LoginActivity.saveLogin and leads to
 * GoodsSearchListActivity. The other handled outcomes (no stored credentials, request failure,
 * success not "true", no userinfo) lead to LoginActivity, and goToPage finishes this activity
 * after starting the next one.
 */
package com.valrolor.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.valrolor.android.com.dal.LoginDal;
import com.valrolor.android.com.entity.Citys;
import com.valrolor.android.com.entity.User;
import com.valrolor.android.com.goods.GoodsSearchListActivity;
import com.jalnedex.nox.android.db.FinalDb;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.BaseActivity;

import java.util.List;
import java.util.Map;

public class AutoStartActivity extends BaseActivity {

	private LoginDal loginDal;

	User user;

	@Override
	protected void onCreate(Bundle arg0) {
		 
		super.onCreate(arg0);
		setContentView(R.layout.loading);
		loginDal = new LoginDal(this);
		user = CacheData.getUser(this);
		// A started service is not bound to this activity, so it keeps running after goToPage
		// finishes the launch screen.
		startService(new Intent(this, GpsService.class));
		initCityData();
	    onLogin();
	}
	/** 城市数据: the city pickers read the Citys table, filled from the server while it is empty. */
	private void initCityData() {
		final FinalDb db = FinalDb.create(this);
		// Any stored row means an earlier launch already loaded the table, so no request is made.
		if (!db.findAll(Citys.class, "").isEmpty()) {
			return;
		}
		loginDal.queryCityData(new AjaxCallBack<Object>(context, false) {
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				List<Map<String, String>> list = DataConvert.toConvertStringList(t + "", "sea_result");
				// The success flag is read only from the first entry, yet every entry, the first
				// included, is saved as a Citys row.
				if (list != null && "true".equals(list.get(0).get("success"))) {
					for (Map<String, String> area : list) {
						Citys city = new Citys();
						city.setAreaId(area.get("areaId"));
						city.setAreaName(area.get("areaName"));
						city.setParentId(area.get("parentId"));
						db.save(city);
					}
				}
			}
		});
	}
	/** * 登录 */ public void onLogin() {
		final SharedPreferences keep =  getSharedPreferences("USER_REMEMBER_PASSWORD",MODE_PRIVATE);
		final String name =  keep.getString("userName", "");
		final String pwd =  keep.getString("userPwd", "");
	 
		// If either value is empty, no request is sent and the login screen opens at once.
		if(!name.equals("") && !pwd.equals(""))
		{
			AjaxCallBack<Object> callBack =  new AjaxCallBack<Object>(context, false) {
				@Override
				public void onStart() { super.onStart(); }
				@Override
				public void onSuccess(Object t) { super.onSuccess(t); loginResult((String) t ,name,pwd); }
				@Override
				public void onFailure(Throwable t, String strMsg) { super.onFailure(t, strMsg); goToPage("1");  }
			};
			loginDal.login(name, pwd , callBack);
		}
		else
		{
			goToPage("1");
		}
	}
	/** 跳转到相应的页面
	 * @param pageIndex 
	 * 0 物流
	 * 1 登录
	 * */
	
	private void goToPage(String pageIndex )
	{
		// Only "1" opens LoginActivity; any other value, such as "0" here, opens the goods list.
		if(pageIndex.equals("1")){
			Intent intent = new Intent(AutoStartActivity.this,LoginActivity.class);
			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(this, GoodsSearchListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			startActivity(intent);
		}
		finish();
	}
	/**
	 * 登录结果
	 * @param rs 结果
	 * @param loginName 登录名
	 * @param pwd 登录密码
	 */
	private void loginResult(String rs , String loginName, String pwd){

		//设置User
		final Map<String, String> map = DataConvert.toMap(rs);
		if(null!=map)
		{
			boolean isLogin  =  map.get("success").equals("true");
			if(isLogin)
			{
				Map<String, String> mapUserInfo = DataConvert.toConvertStringMap(rs, "userinfo");
				if(null != mapUserInfo)
				{
					LoginActivity.saveLogin(this, map, mapUserInfo, loginName, pwd);
					goToPage("0");
					finish();
				}
				else
				{
					goToPage("1");
				}
			}
			else
			{
				goToPage("1");
			}
		}
		else{ 
			goToPage("1"); 
		}
	}
}
