/*
 * Tests the login screen against the test server. A correct login opens the goods list and, with
 * remember ticked, lets the next auto-start skip login. A wrong password shows the server's
 * message, and empty fields are refused before any request is sent.
 */
package com.valrolor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.valrolor.android.ServerTest;
import com.valrolor.android.com.goods.GoodsSearchListActivity;
import com.valrolor.android.com.util.Constants;

import org.junit.Test;

public class LoginActivityTest extends ServerTest {

	@Test
	public void rightLoginOpensGoodsListAndIsRememberedForTheNextLaunch() throws Exception {
		LoginActivity login = open(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.loginName)).setText(NAME);
		((EditText) login.findViewById(R.id.loginPwd)).setText(PWD);
		login.findViewById(R.id.rememberPwd).performClick();
		login.findViewById(R.id.loginBtn).performClick();
		nextStarted(login, GoodsSearchListActivity.class);
		// Constants.isLogin is static state shared across the process, so it is cleared by hand
		// below to prove that auto-start sets it again from the remembered credentials.
		assertTrue(Constants.isLogin);
		assertEquals("张经理", CacheData.getUser(login).getUserName());
		assertEquals("3", CacheData.getUser(login).getRoleId());

		Constants.isLogin = false;
		nextStarted(open(AutoStartActivity.class, null), GoodsSearchListActivity.class);
		assertTrue(Constants.isLogin);
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		LoginActivity login = login(NAME, "wrong");
		assertFalse(login.isFinishing());
		waitFor(() -> texts(login.findViewById(R.id.loginMsg)).contains("用户名或密码错误"));
	}

	@Test
	public void emptyNameOrPasswordIsRefusedBeforeAnyRequest() throws Exception {
		LoginActivity login = open(LoginActivity.class, null);
		// The name check runs before the password check, so the first click with both fields empty
		// reports the name.
		login.findViewById(R.id.loginBtn).performClick();
		assertTrue(dialogTexts(), dialogTexts().contains("登录账号不能为空!"));
		((EditText) login.findViewById(R.id.loginName)).setText(NAME);
		login.findViewById(R.id.loginBtn).performClick();
		assertTrue(dialogTexts(), dialogTexts().contains("登录密码不能为空!"));
	}
}
