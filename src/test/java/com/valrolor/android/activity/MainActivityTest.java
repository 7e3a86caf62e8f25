/*
 * Exercises the home screen in both login states: the login box when logged out, and the scrolling
 * list of followed car sources when logged in. Scrolling runs on a timer posted to the main
 * looper. The test advances virtual time with idleFor and reads the activity's index field to see
 * whether the list moved. Pause and resume go through an ActivityController, which checks that the
 * timer stops while the screen is hidden.
 */
package com.valrolor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.valrolor.android.ServerTest;
import com.valrolor.android.com.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class MainActivityTest extends ServerTest {

	/** J14: logged out the login and register box; logged in the followed car sources scroll and a row opens its detail;
	 * the menu offers 退出 and 推荐; back asks to quit. */
	@Test
	public void homeShowsFollowedSourcesOrTheLoginBox() throws Exception {
		Constants.isLogin = false;
		MainActivity main = open(MainActivity.class, null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.loginBox).getVisibility());
		main.findViewById(R.id.registerBtn).performClick();
		nextStarted(main, RegisterFirst.class);

		login(NAME, PWD);
		Map<String, String> car = server.rows("carsrc").get(0);
		// A follow row for user 1 that points at the first car source makes that source appear in
		// the home list.
		server.rows("follow").add(new HashMap<>(Map.of("gzbh", "GZ1", "userid", "1", "cyhybh", car.get("cybh"), "cyhylb", "1")));
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity home = screen.get();
		LinearLayout list = home.findViewById(R.id.listView);
		waitFor(() -> list.getChildCount() == 2);
		assertEquals(View.GONE, home.findViewById(R.id.loginBox).getVisibility());
		assertEquals("关注车源\n", texts(home.findViewById(R.id.topTitle)));
		assertTrue(texts(list), texts(list).startsWith(car.get("cycfd") + "\n → \n" + car.get("cyddd") + "\n"));
		int scrolled = home.index;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(home.index > scrolled);

		// hidden, the list stands still; back after a logout by the message and a new login, it shows and scrolls one step a tick
		for (int i = 0; i < 2; i++) {
			screen.pause();
			int paused = home.index;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals(paused, home.index);
			// On the second pass the login happens while paused, so the resume that follows finds
			// a logged-in user again.
			if (i == 1) login(NAME, PWD);
			screen.resume();
			waitFor(() -> !home.dialog.isShowing());
			if (i == 0) home.findViewById(R.id.login_msg).performClick();
		}
		assertEquals(View.VISIBLE, home.findViewById(R.id.scrollView).getVisibility());
		scrolled = home.index;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// With the list visible again, one virtual second advances index by exactly five; at one
		// step a tick, that is a tick every 200 ms.
		assertEquals(scrolled + 5, home.index);
		list.getChildAt(0).performClick();
		assertEquals(car.get("cybh"), nextStarted(home, ComWebViewPage.class).getStringExtra("sourceId"));

		// RoboMenu lets the test build the options menu directly and read or select its items
		// without a real action bar.
		Menu menu = new RoboMenu(home);
		home.onCreateOptionsMenu(menu);
		assertEquals("退出 推荐", menu.getItem(0).getTitle() + " " + menu.getItem(1).getTitle());
		home.onOptionsItemSelected(menu.findItem(R.id.recomd));
		Intent sms = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").startsWith("向您推荐一款货运信息软件"));
		home.onOptionsItemSelected(menu.findItem(R.id.exit));
		assertTrue(dialogTexts(), dialogTexts().contains("确定要退出吗？"));
		ShadowDialog.getLatestDialog().dismiss();
		// The back key must raise the same quit question as the menu's exit item.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialogTexts(), dialogTexts().contains("确定要退出吗？"));
	}
}
