/*
 * Keeps the logged-in user's data in the SETTINGS_USER preferences file and rebuilds a User from
 * it. setUser writes eleven string fields in one edit, and getUser reads the same eleven keys. Any
 * key never written comes back as "", so getUser returns a filled User object even before the
 * first login.
 */
package com.valrolor.android.activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.valrolor.android.com.entity.User;

/**
 * 类CacheData.java的实现描述：缓存数据操作
 * 
 */
public class CacheData {

	/** 设置栏目 */
	public static final String SETTINGS_USER = "SETTINGS_USER";

	/**
	 * 保存用户信息
	 * 
	 * @param mContext
	 * @param user
	 *            用户信息
	 */
	public static void setUser(Context mContext, User user) {
		// commit writes synchronously, so the values are stored before setUser returns; its
		// boolean result is not checked.
		SharedPreferences localSharedPreferences = mContext.getSharedPreferences(SETTINGS_USER, Context.MODE_PRIVATE);
		localSharedPreferences.edit().putString("userId", user.getUserId()).putString("userPwd", user.getUserPwd())
				.putString("userName", user.getUserName()).putString("userTel", user.getUserTel()).putString("email", user.getEmail())
				.putString("roleId", user.getRoleId()).putString("stuAddress", user.getStuAddress()).putString("loginName", user.getLoginName())
				.putString("city", user.getCity()).putString("prov", user.getProv()).putString("dist", user.getDist()).commit();
		
	}

	/**
	 * 获取登录用户对象
	 * 
	 * @param mContext
	 * @return User
	 */
	public static User getUser(Context mContext) {
		User user = new User();
		SharedPreferences mySharedPreferences = mContext.getSharedPreferences(SETTINGS_USER, Context.MODE_PRIVATE);

		// Key names must match those in setUser; renaming one on only one side makes that field
		// read back as "".
		user.setUserName(mySharedPreferences.getString("userName", ""));
		user.setUserPwd(mySharedPreferences.getString("userPwd", ""));
		user.setUserId(mySharedPreferences.getString("userId", ""));
		user.setUserTel(mySharedPreferences.getString("userTel", ""));
		user.setEmail(mySharedPreferences.getString("email", ""));
		user.setRoleId(mySharedPreferences.getString("roleId", ""));
		user.setStuAddress(mySharedPreferences.getString("stuAddress", ""));
		user.setLoginName(mySharedPreferences.getString("loginName", ""));
		user.setCity(mySharedPreferences.getString("city", ""));
		user.setProv(mySharedPreferences.getString("prov", ""));
		user.setDist(mySharedPreferences.getString("dist", ""));
		return user;
	}

}
