/*
 * Robolectric tests, run against the server from ServerTest, for the quit dialogs, the no-network
 * prompt, the version check with apk download and install, the theme list, and HttpDownloader.
 * Each test opens real screens, clicks as a user would, then reads the latest dialog's texts or
 * the next started intent. The Splash activity drives BaseLoading because the app has no subclass
 * of it. Exiting is detected by turning System.exit into a SecurityException, and background
 * replies are awaited with waitFor, which idles the main looper.
 */
package com.jalnedex.nox.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.jalnedex.nox.android.util.CheckVersion;
import com.jalnedex.nox.android.util.FileUtils;
import com.jalnedex.nox.android.util.HttpDownloader;
import com.jalnedex.nox.android.util.Settings;
import com.valrolor.android.ServerTest;
import com.valrolor.android.activity.LoginActivity;
import com.valrolor.android.activity.R;
import com.valrolor.android.com.goods.GoodsSearchListActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.security.Permission;

/** J21: quit, the network prompt, version check and update, the theme list, downFile. */
public class FrameworkJobsTest extends ServerTest {
	/**
	 * Both addresses reach the server through the proxy set in ServerTest; the apk it serves is
	 * 20480 bytes, as the download tests assert.
	 */
	static final String VERSION_URL = "http://www.freight.example/android/app/checkVersion";
	static final String APK_URL = "http://www.freight.example/files/app-hz.apk";

	/** The app has no BaseLoading subclass; this splash checks the version at "url" (or waits "sleep" ms), then opens login;
	 * the apk is at "apk", else APK_URL. */
	public static class Splash extends BaseLoading {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (getIntent().hasExtra("sleep")) {
				// With a sleep extra the version check is skipped and the splash only pauses that
				// many milliseconds before opening login.
				initPage(LoginActivity.class, getIntent().getIntExtra("sleep", 0));
			} else {
				// The apk address falls back to APK_URL when no apk extra is given, and the
				// version address is null when the url extra is missing; the null and true
				// arguments are passed to BaseLoading unchanged.
				initPage(LoginActivity.class, null, getIntent().hasExtra("apk") ? getIntent().getStringExtra("apk") : APK_URL,
						getIntent().getStringExtra("url"), true);
			}
		}
	}

	@Test
	public void backOnATabScreenAsksAndQuitEndsEveryScreen() throws Exception {
		login(NAME, PWD);
		GoodsSearchListActivity tab = open(GoodsSearchListActivity.class, null);
		// A second open screen shows that quitting finishes every screen, not only the one that
		// showed the dialog.
		SetupActivity other = open(SetupActivity.class, null);
		// Back on a tab screen opens the quit dialog instead of finishing the screen.
		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(dialogTexts(), dialogTexts().contains("退出\n确定要退出吗？"));
		// Cancel dismisses the dialog, so dialogTexts becomes empty, and the screen stays open.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
		assertEquals("", dialogTexts());
		assertFalse(tab.isFinishing());

		tab.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Before it calls exit, confirming starts the home intent and finishes both screens, as
		// the next two lines check.
		assertTrue(exits(ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn)));
		assertTrue(shadowOf(tab).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(tab.isFinishing() && other.isFinishing());

		// the same with the dialog built in code
		SetupActivity setup = open(SetupActivity.class, null);
		// This variant builds its buttons in code with no ids, so they are found by their text
		// through button().
		setup.dialogUtil.showQuitDialogFromConfig("退出", "是否退出？");
		View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		button(root, "取消").performClick();
		// 取消 only dismisses the dialog.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		setup.dialogUtil.showQuitDialogFromConfig("退出", "是否退出？");
		assertTrue(exits(button(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定")));
		assertTrue(shadowOf(setup).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertTrue(setup.isFinishing());

		// the plain quit dialog: 确定 closes the screen it was shown on
		SetupActivity plain = open(SetupActivity.class, null);
		// The plain variant finishes only its own screen and never calls System.exit, because
		// confirm() runs without the exit guard and would end the JVM if it did.
		plain.dialogUtil.showPlainQuitDialog("提示", "确定离开？");
		assertTrue(dialogTexts(), dialogTexts().contains("提示\n确定离开？"));
		confirm();
		assertTrue(plain.isFinishing());
	}

	@Test
	public void withoutNetworkAScreenOffersTheWirelessSettings() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes the screen find no connection when it starts, so the prompt
		// shows as soon as it opens.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SetupActivity setup = open(SetupActivity.class, null);
		assertTrue(dialogTexts(), dialogTexts().contains("没有可用的网络!\n是否对网络进行设置?"));
		confirm();
		// 确定 opens the wireless settings screen and also dismisses the prompt.
		assertEquals(android.provider.Settings.ACTION_WIRELESS_SETTINGS, shadowOf(setup).getNextStartedActivity().getAction());
		assertEquals("", dialogTexts());
	}

	@Test
	public void newerVersionDownloadsTheApkAndOpensItForInstall() throws Exception {
		// With no sleep extra, Splash asks the server for the version; the served CODE 1.1 is
		// above versionName 1.0, so the update dialog shows.
		Splash splash = open(Splash.class, new Intent().putExtra("url", VERSION_URL));
		// The loading text is shown at once, before the reply is posted to the main looper.
		assertEquals("正在检测版本...", texts(splash.findViewById(R.id.loading_msg)).trim());
		waitFor(() -> dialogTexts().contains("版本更新\n新版本1.1：修正若干问题"));
		confirm();
		// Confirming downloads the apk in the background; the splash finishes once the install
		// intent has been started.
		waitFor(splash::isFinishing);
		Intent install = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent points at the saved file, and its size matches the served apk.
		assertEquals(20480, new File(install.getData().getPath()).length());

		// an apk address with no "." after its last "/" downloads too
		server.stored.put("download", server.stored.get("app-hz.apk"));
		Splash servlet = open(Splash.class, new Intent().putExtra("url", VERSION_URL).putExtra("apk", "http://www.freight.example/files/download"));
		waitFor(() -> dialogTexts().contains("版本更新"));
		confirm();
		waitFor(servlet::isFinishing);
		assertEquals(20480, new File(shadowOf(servlet).getNextStartedActivity().getData().getPath()).length());

		Splash refused = open(Splash.class, new Intent().putExtra("url", VERSION_URL));
		waitFor(() -> dialogTexts().contains("版本更新"));
		// Refusing the update finishes the splash without opening login or an installer.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
		assertTrue(refused.isFinishing());
		assertNull(shadowOf(refused).getNextStartedActivity());
	}

	@Test
	public void sameVersionFailedCheckOrPlainPauseGoOnToTheNextPage() throws Exception {
		// Setting the served CODE to 1.0 makes the server report the installed version.
		server.rows("version").get(0).put("CODE", "1.0");
		// The same version, a failed request and a plain pause each end on the login screen.
		nextStarted(open(Splash.class, new Intent().putExtra("url", VERSION_URL)), LoginActivity.class);
		nextStarted(open(Splash.class, new Intent().putExtra("url", "http://www.freight.example/android/app/noSuchDocument")),
				LoginActivity.class);
		nextStarted(open(Splash.class, new Intent().putExtra("sleep", 100)), LoginActivity.class);
	}

	@Test
	public void themeListStoresThePickAndKeepsTheCurrentThemeWhenNotInstalled() throws Exception {
		SetupActivity setup = open(SetupActivity.class, null);
		ListView list = setup.findViewById(R.id.listView);
		// Lists the default entry and the two theme packages.
		assertEquals("默认模板\n红色模板\n蓝色模板\n", rows(list));
		// context is the resource context the screen draws from; it is kept here to check that the
		// pick does not replace it.
		Context theme = setup.context;
		// Picking row 1 stores that theme's package; that package is not installed, so the list is
		// rebuilt but the same context stays in use.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		assertEquals("com.jalnedex.nox.theme.red", Settings.getSetUpPackageName(setup));
		// A new ListView instance shows that the screen rebuilt its content after the pick.
		assertNotSame(list, setup.findViewById(R.id.listView));
		assertSame(theme, setup.context);

		// a screen opened later still has the app's own resources
		SetupActivity later = open(SetupActivity.class, null);
		// A screen opened after the failed switch still lists the same three rows, in the same
		// order.
		assertEquals("默认模板\n红色模板\n蓝色模板\n", rows(later.findViewById(R.id.listView)));
		ListView again = later.findViewById(R.id.listView);
		// Row 0 stores the app's own package name as the chosen theme.
		again.performItemClick(again.getAdapter().getView(0, null, again), 0, 0);
		assertEquals(later.getPackageName(), Settings.getSetUpPackageName(later));
	}

	@Test
	public void downFileSavesOnceAndAnswersMinusOneOnFailure() throws Exception {
		HttpDownloader loader = new HttpDownloader();
		// 0 means the file was downloaded and saved under the SD card path.
		assertEquals(0, loader.downFile(APK_URL, "freight/", "app.apk"));
		assertEquals(20480, new File(new FileUtils().getSDPATH() + "/freight/app.apk").length());
		// A second call for an existing file answers 1.
		assertEquals(1, loader.downFile(APK_URL, "freight/", "app.apk"));
		// The second -1 shows that a failed download leaves no file behind; a leftover file would
		// make the retry answer 1.
		assertEquals(-1, loader.downFile("http://www.freight.example/files/none.apk", "freight/", "none.apk"));
		assertEquals(-1, loader.downFile("http://www.freight.example/files/none.apk", "freight/", "none.apk"));
	}

	/** Rules: download's error text; CheckVersion compares CODE as a number with versionName 1.0 and goes on after any failure. */
	@Test
	public void versionComparisonAndFailures() throws Exception {
		HttpDownloader loader = new HttpDownloader();
		// download returns the body text; a missing document or a malformed URL gives the literal
		// "error" instead of throwing.
		assertTrue(loader.download(VERSION_URL).contains("\"CODE\":\"1.1\""));
		assertEquals("error", loader.download("http://www.freight.example/android/app/noSuchDocument"));
		assertEquals("error", loader.download("no url"));

		Activity page = open(SetupActivity.class, null);
		// The apk address comes first and the version address second.
		CheckVersion check = new CheckVersion(page, APK_URL, VERSION_URL);
		// Each reply must lead straight to login: same or older CODE, success not "true", a
		// non-numeric or missing CODE, no success field, the error text, empty text, and a JSON
		// array.
		for (String goesOn : new String[] { "{\"success\":\"true\",\"CODE\":\"1.0\"}", "{\"success\":\"true\",\"CODE\":\"0.9\"}",
				"{\"success\":\"false\",\"CODE\":\"2.0\"}", "{\"success\":\"true\",\"CODE\":\"abc\"}", "{\"success\":\"true\"}",
				"{\"CODE\":\"2.0\"}", "error", "", "[]" }) {
			// processedVersion takes the raw reply text and the screen to open when no update is
			// offered.
			check.processedVersion(goesOn, LoginActivity.class);
			Intent next = shadowOf(page).getNextStartedActivity();
			// The reply is the assertion message, so a failure names the reply that broke it.
			assertEquals(goesOn, LoginActivity.class.getName(), next == null ? null : next.getComponent().getClassName());
		}
		// 1.01 is compared as a number and is above 1.0, so an update is offered instead: nothing
		// starts, and the dialog shows MSG.
		check.processedVersion("{\"success\":\"true\",\"CODE\":\"1.01\",\"MSG\":\"1.01\"}", LoginActivity.class);
		assertNull(shadowOf(page).getNextStartedActivity());
		assertTrue(dialogTexts().contains("版本更新\n1.01"));
	}

	/** Clicks with System.exit refused (the test JVM must live on); true when the click asked to exit. */
	static boolean exits(View view) {
		// Allowing every permission but exit lets the click run normally, while any System.exit
		// call throws out of performClick.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			view.performClick();
			// Reached only when the click returned without calling exit.
			return false;
		} catch (SecurityException e) {
			return true;
		} finally {
			// Cleared in finally so later code runs without the guard, even if another exception
			// escapes the click.
			System.setSecurityManager(null);
		}
	}

	/**
	 * Depth-first search of the view tree for the first Button whose text equals the given text
	 * exactly; null when none matches.
	 */
	static Button button(View view, String text) {
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			return (Button) view;
		}
		// The instanceof test in the loop condition ends the search at once on a leaf view.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Button b = button(((ViewGroup) view).getChildAt(i), text);
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/**
	 * Builds each row fresh through getView, so the result reflects the adapter rather than what
	 * is on screen; each row's texts end with a newline.
	 */
	static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.append(texts(list.getAdapter().getView(i, null, list)));
		}
		return out.toString();
	}
}
