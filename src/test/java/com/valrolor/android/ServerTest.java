package com.valrolor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valrolor.android.activity.LoginActivity;
import com.valrolor.android.activity.R;

import com.valrolor.android.server.FreightServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** Starts the freight server replacement for each test and points the app's URLs at it through the JVM proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected FreightServer server;

	@Before
	public void startServer() throws Exception {
		server = FreightServer.start(0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper until the condition holds (background requests post their replies there). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		boolean met = condition.getAsBoolean();
		for (int i = 0; i < 250 && !met; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			met = condition.getAsBoolean();
		}
		assertTrue("condition not met in time", met);
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the next activity that the given one starts and checks its class. */
	public static Intent nextStarted(Activity from, Class<?> expected) throws InterruptedException {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertTrue(next[0].getComponent().getClassName(), next[0].getComponent().getClassName().equals(expected.getName()));
		return next[0];
	}

	/** The seeded company user. */
	public static final String NAME = "13800138000", PWD = "123456";

	/** Logs in through the login screen, as a user does; returns the screen once it has moved on. */
	public static LoginActivity login(String name, String pwd) throws InterruptedException {
		LoginActivity login = open(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.loginName)).setText(name);
		((EditText) login.findViewById(R.id.loginPwd)).setText(pwd);
		login.findViewById(R.id.loginBtn).performClick();
		waitFor(() -> login.isFinishing() || !texts(login.findViewById(R.id.loginMsg)).startsWith("正在登录"));
		return login;
	}

	/** Every text the view tree shows, one line each. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}

	/** The texts of the dialog shown last, or "" when none is. */
	public static String dialogTexts() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
	}
}
