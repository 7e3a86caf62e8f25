/*
 * Plain mutable bean with one private String field and a getter and setter pair per user
 * attribute; nothing is validated, converted or derived, so any field reads null until it is set.
 */
package com.valrolor.android.com.entity;

/**
 * 登录用户: what CacheData keeps of the logged-in user.
 */
public class User {

	private String userId;
	private String userPwd;
	private String userName;
	private String userTel;
	private String email;
	/** "1" 车主, "2" 货主; a company registers as "3". */
	private String roleId;
	private String stuAddress;
	private String loginName;
	/**
	 * The home area is held as separate province, city and district names; newCity is kept apart
	 * from these three.
	 */
	private String city;
	private String prov;
	private String dist;
	/** 当前所在城市; CacheData does not keep it. */
	private String newCity;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserTel() {
		return userTel;
	}

	public void setUserTel(String userTel) {
		this.userTel = userTel;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getRoleId() {
		return roleId;
	}

	/**
	 * Any string is accepted; the role values named on the field are not checked here.
	 */
	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getStuAddress() {
		return stuAddress;
	}

	public void setStuAddress(String stuAddress) {
		this.stuAddress = stuAddress;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getProv() {
		return prov;
	}

	public void setProv(String prov) {
		this.prov = prov;
	}

	public String getDist() {
		return dist;
	}

	public void setDist(String dist) {
		this.dist = dist;
	}

	/**
	 * Returns whatever setNewCity last stored, or null.
	 */
	public String getNewCity() {
		return newCity;
	}

	public void setNewCity(String newCity) {
		this.newCity = newCity;
	}
}
