/*
 * Test entry that follows the app's real navigation: each screen is built from the intent the
 * previous one started, allowed to settle, then printed with its class, its visible texts and any
 * showing dialog. Because it extends ServerTest, the server and proxy are in place before the
 * launcher runs.
 */
package com.valrolor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.valrolor.android.activity.AutoStartActivity;
import com.valrolor.android.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the program: the freight server replacement, then the launcher AutoStartActivity under Robolectric, and
 * prints the screen it lands on with its texts. With -Dname=... -Dpassword=... it logs in on the login screen and
 * prints where that lands. Run: mvn -q test -Dtest=Start (not a *Test, so a plain mvn test skips it).
 */
public class Start extends ServerTest {

	@Test
	public void start() throws Exception {
		Activity screen = next(open(AutoStartActivity.class, null));
		String name = System.getProperty("name");
		// Login is tried only when a name is given and the launcher actually reached the login
		// screen; the password defaults to empty.
		if (name != null && screen instanceof LoginActivity) {
			System.out.println("-- 登录 " + name);
			LoginActivity login = login((LoginActivity) screen, name, System.getProperty("password", ""));
			// peek leaves the intent queued for next to take; when there is none, the login stayed
			// put, and its own screen, error message included, is printed.
			if (shadowOf(login).peekNextStartedActivity() != null) {
				next(login);
			} else {
				show(login);
			}
		}
	}

	/** Opens the screen that the given one started, lets its requests finish and prints it. */
	static Activity next(Activity from) throws Exception {
		Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		// The started class is loaded by name and built with the same intent, so its extras reach
		// it.
		Class<? extends Activity> type = Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class);
		Activity screen = Robolectric.buildActivity(type, intent[0]).setup().get();
		show(screen);
		return screen;
	}

	static void show(Activity screen) throws InterruptedException {
		// A fixed settle of 50 rounds of 20 ms, about one second, rather than a condition, since
		// any screen may have requests in flight; slower replies are not waited for.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		System.out.println("== " + screen.getClass().getName() + "\n" + texts(screen.getWindow().getDecorView()) + dialogTexts());
	}
}
