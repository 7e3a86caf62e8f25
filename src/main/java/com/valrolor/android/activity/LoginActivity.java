/*
 * Login screen built on BaseLogin, whose helpers supply the widgets and checks. This class adds
 * navigation to the register and forgot-password screens, and it overrides onLogin to send the
 * credentials through LoginDal. The callback locks the login button while waiting and parses the
 * reply with DataConvert. On success, saveLogin stores the user and the goods list opens in a
 * cleared task.
 */
package com.valrolor.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.valrolor.android.com.dal.LoginDal;
import com.valrolor.android.com.entity.User;
import com.valrolor.android.com.goods.GoodsSearchListActivity;
import com.valrolor.android.com.util.Constants;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.BaseLogin;

import java.util.Map;

/**
 * 登录: logs in with the typed name and password and opens the goods list; a refused login shows
 * the server's msg in loginMsg.
 */
public class LoginActivity extends BaseLogin {

	/**
	 * The click name must match the public onViewClick(View) method below.
	 */
	@SetView(id = R.id.registerBtn, click = "onViewClick") Button registerBtn;
	@SetView(id = R.id.zhmm, click = "onViewClick") TextView zhmm;
	private LoginDal loginDal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before initView, so the ids it receives refer to views in this layout.
		setContentView(R.layout.login);
		loginDal = new LoginDal(this);
		initView(R.id.loginName, R.id.loginPwd, R.id.loginBtn, 0, R.id.loginMsg, R.id.rememberPwd);
	}

	@Override
	public void onViewClick(View v) {
		// super runs first, so BaseLogin's own click handling still applies to its buttons.
		super.onViewClick(v);
		if (v.getId() == R.id.registerBtn) {
			startActivity(new Intent(this, RegisterFirst.class));
		}
		if (v.getId() == R.id.zhmm) {
			startActivity(new Intent(this, GetPwd.class));
		}
	}

	/** * 登录 */
	@Override
	public void onLogin() {
		// Stops before any request if the input fails checkLogin.
		if (!checkLogin(false)) {
			return;
		}
		// Read once and captured, so the user saved later matches what was actually sent.
		final String name = getName();
		final String pwd = getPwd();
		// isShowProgress false means no ProgressDialog. Progress is shown through setLoadingMsg
		// instead.
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this, false) {
			@Override
			public void onStart() {
				super.onStart();
				setLoadingMsg("正在登录,请稍后...");
				// Disabled until either outcome re-enables it, so the user cannot submit twice.
				loginBtn.setEnabled(false);
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				loginBtn.setEnabled(true);
				// A null body becomes the text "null", which fails to parse and gives a null map.
				Map<String, String> map = DataConvert.toMap(t + "");
				Map<String, String> mapUserInfo = DataConvert.toConvertStringMap(t + "", "userinfo");
				// Success needs the string "true". A JSON boolean true also becomes "true" through
				// toString. userinfo must also be an object.
				if (map != null && "true".equals(map.get("success")) && mapUserInfo != null) {
					saveLogin(LoginActivity.this, map, mapUserInfo, name, pwd);
					// A remembered password is kept as typed for this login, for the next launch.
					if (keepPassword.isChecked()) {
						rememberPwd(name, pwd);
					}
					Intent intent = new Intent(LoginActivity.this, GoodsSearchListActivity.class);
					// Together with finish(), this leaves the login screen out of the back stack.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				} else {
					// The server's msg is used when present, and a generic retry message
					// otherwise.
					setLoadingMsg(map == null || map.get("msg") == null ? "登录失败,请重试!" : map.get("msg"));
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				loginBtn.setEnabled(true);
				// Reached for network errors and for non-2xx statuses alike.
				setLoadingMsg("登录失败,请检查网络!");
			}
		};
		loginDal.login(name, pwd, callBack);
	}

	/** There is no quit button; cancelling closes the screen. */
	@Override
	public void onCancel() {
		finish();
	}

	/**
	 * 保存登录用户: builds the User from a successful login reply, caches it, sets the login state
	 * and starts push. Used here and by AutoStartActivity.
	 * @param map the reply's top level
	 * @param mapUserInfo the reply's "userinfo"
	 */
	static void saveLogin(Context context, Map<String, String> map, Map<String, String> mapUserInfo, String loginName, String pwd) {
		User user = new User();
		user.setLoginName(loginName);
		user.setUserPwd(pwd);
		// Missing keys and JSON nulls become "", so these User fields are never null.
		user.setUserId(mapUserInfo.get("id") == null ? "" : mapUserInfo.get("id"));
		user.setUserName(mapUserInfo.get("username") == null ? "" : mapUserInfo.get("username"));
		user.setUserTel(mapUserInfo.get("phone") == null ? "" : mapUserInfo.get("phone"));
		user.setStuAddress(mapUserInfo.get("address") == null ? "" : mapUserInfo.get("address"));
		user.setEmail(mapUserInfo.get("email") == null ? "" : mapUserInfo.get("email"));
		// The role is read from the top-level response, not from userinfo, and defaults to "1"
		// when absent.
		user.setRoleId(map.get("user_roles") == null ? "1" : map.get("user_roles"));
		user.setCity(mapUserInfo.get("city") == null ? "" : mapUserInfo.get("city"));
		user.setProv(mapUserInfo.get("prov") == null ? "" : mapUserInfo.get("prov"));
		user.setDist(mapUserInfo.get("dist") == null ? "" : mapUserInfo.get("dist"));
		// The user is cached before routing so the next screen can read it through
		// CacheData.getUser.
		CacheData.setUser(context, user);
		// Static flag that other screens read to see whether a user is logged in.
		Constants.isLogin = true;
		// 启动推送
		PushManager.startWork(context, 0, Constants.PUSH_API_KEY);
	}
}
