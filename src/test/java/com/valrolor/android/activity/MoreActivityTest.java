/*
 * Covers the More tab. A logged-out tap redirects to login. The three logged-in items open the
 * personal page, a service call and sharing, and the exit button logs out. The second test checks
 * that the voice-reminder toggle persists across fresh instances of the screen.
 */
package com.valrolor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.ImageView;

import com.jalnedex.nox.android.view.YListView;
import com.valrolor.android.ServerTest;
import com.valrolor.android.com.PersonalView;
import com.valrolor.android.com.SharesView;
import com.valrolor.android.com.util.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MoreActivityTest extends ServerTest {

	/** J13: logged out an item sends to login; logged in 个人信息, 人工服务 and 分享 work; 退出 asks, then returns to login. */
	@Test
	public void moreTabItemsAndLogout() throws Exception {
		Constants.isLogin = false;
		MoreActivity more = open(MoreActivity.class, null);
		((YListView) more.findViewById(R.id.yGridView)).performItemClick(null, 0, 0);
		assertEquals("请先登录注册!", ShadowToast.getTextOfLatestToast());
		nextStarted(more, LoginActivity.class);

		login(NAME, PWD);
		// The user's photo URL points at a file name that the server is then given, reusing the
		// bytes of an existing stored image so the personal page has a real bitmap to decode.
		server.rows("user").get(0).put("pic1", "http://www.freight.example/files/U1-pic1.jpg");
		server.stored.put("U1-pic1.jpg", server.stored.get("line.png"));
		more = open(MoreActivity.class, null);
		YListView items = more.findViewById(R.id.yGridView);
		assertEquals("个人信息\n人工服务\n分享\n", texts(items.getAdapter().getView(0, null, items)) + texts(items.getAdapter().getView(1, null, items))
				+ texts(items.getAdapter().getView(2, null, items)));
		items.performItemClick(null, 0, 0);
		PersonalView personal = open(PersonalView.class, nextStarted(more, PersonalView.class));
		ImageView photo = personal.findViewById(R.id.idCard);
		// Waiting for width 8, the width of the reused image, proves the downloaded picture was
		// set and not some placeholder drawable.
		waitFor(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 8);
		assertEquals("返回\n物流公司信息\n公司名称：\n张经理\n登录账号：\n13800138000\nQQ：\n10001\n联系电话：\n0571-88886666\n所在地区：\n杭州─西湖区\n"
				+ "详细地址：\n文三路100号\n认证状态：\n已认证\n", texts(personal.getWindow().getDecorView()));

		items.performItemClick(null, 1, 1);
		assertTrue(dialogTexts(), dialogTexts().contains("您确定要拔打400-555-0100号码进行人工服务吗?"));
		confirm();
		// Only after the dialog is confirmed is the dial intent started, carrying the service
		// number as a tel: URI.
		assertEquals("tel:400-555-0100", shadowOf(more).getNextStartedActivity().getData().toString());

		items.performItemClick(null, 2, 2);
		SharesView shares = open(SharesView.class, nextStarted(more, SharesView.class));
		shares.findViewById(R.id.sendBtn).performClick();
		Intent sms = shadowOf(shares).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " smsto:", sms.getAction() + " " + sms.getData());
		// texts() ends each view's text with a newline, which is why one is added to the SMS body
		// before comparing it with the shown content.
		assertEquals(texts(shares.findViewById(R.id.content)), sms.getStringExtra("sms_body") + "\n");

		more.findViewById(R.id.exitBtn).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您是否确定退出当前登录用户?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(more::isFinishing);
		nextStarted(more, LoginActivity.class);
		// Logging out clears the static login flag as well as returning to the login screen.
		assertFalse(Constants.isLogin);
	}

	/** The voice button switches between its two labels, and the choice is kept for the next visit. */
	@Test
	public void voiceButtonSwitchesAndKeepsTheChoice() {
		Button voice = open(MoreActivity.class, null).findViewById(R.id.voceBtn);
		// Each click flips the label. A newly opened screen must show the same label, which proves
		// the choice is stored rather than held only in the view.
		for (String label : new String[] { "打开语音提醒", "关闭语音提醒" }) {
			voice.performClick();
			assertEquals(label, voice.getText().toString());
			assertEquals(label, ((Button) open(MoreActivity.class, null).findViewById(R.id.voceBtn)).getText().toString());
		}
	}
}
