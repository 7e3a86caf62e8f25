/*
 * Walks the password-reset screen opened from login. Each empty field is refused in order, and the
 * SMS code the server last sent unlocks the new-password form. Afterwards only the new password
 * logs in.
 */
package com.valrolor.android.activity;

import static com.valrolor.android.activity.RegisterTest.refuses;
import static com.valrolor.android.activity.RegisterTest.set;
import static com.valrolor.android.activity.RegisterTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.valrolor.android.ServerTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class GetPwdTest extends ServerTest {

	@Test
	public void codeCheckedThenNewPasswordLogsInAndOldOneIsRefused() throws Exception {
		LoginActivity login = open(LoginActivity.class, null);
		login.findViewById(R.id.zhmm).performClick();
		GetPwd get = open(GetPwd.class, nextStarted(login, GetPwd.class));
		refuses(get, R.id.codeBtn, 0, "", "登录账号不能为空,请重新输入!");
		set(get, R.id.phone, NAME);
		get.findViewById(R.id.codeBtn).performClick();
		waitFor(() -> get.findViewById(R.id.linnerView).getVisibility() == View.VISIBLE);
		assertEquals("修改密码", text(get, R.id.topTitle));
		refuses(get, R.id.registerBtn, 0, "", "验证码不能为空,请重新输入!");
		// refuses first types the server's last SMS code into the code field, so this click gets
		// past the code check and stops at the empty new password.
		refuses(get, R.id.registerBtn, R.id.code, server.lastSmsCode(), "新密码不能为空!");
		set(get, R.id.newPwd, "654321");
		get.findViewById(R.id.registerBtn).performClick();
		waitFor(get::isFinishing);
		assertEquals("修改成功,下次请使用该密码登录!", ShadowToast.getTextOfLatestToast());

		// A successful login finishes the login screen, so with the old password the screen must
		// stay open.
		assertFalse(login(NAME, PWD).isFinishing());
		assertTrue(login(NAME, "654321").isFinishing());
	}
}
