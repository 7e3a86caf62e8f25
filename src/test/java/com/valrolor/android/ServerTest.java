package com.valrolor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.valrolor.android.server.FreightServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
