/*
 * Base for tests that need the freight server. Before each test it starts a new FreightServer and
 * routes plain HTTP through it as the JVM proxy, so the app's own URLs reach it unchanged; after
 * each test it stops that server. The static helpers drive screens as a user would (open, log in,
 * pick areas and dates, choose rows, confirm dialogs) and read back the texts a view tree or the
 * latest dialog shows. They wait for background replies by idling the main looper. Media is a
 * minimal media store provider for the camera and gallery flows.
 */
package com.valrolor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalnedex.nox.android.db.FinalDb;
import com.valrolor.android.activity.AutoStartActivity;
import com.valrolor.android.activity.LoginActivity;
import com.valrolor.android.activity.R;
import com.valrolor.android.com.entity.Citys;
import com.valrolor.android.com.goods.GoodsSearchListActivity;

import com.valrolor.android.server.FreightServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Starts the freight server replacement for each test and points the app's URLs at it through the JVM proxy. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	protected FreightServer server;

	@Before
	public void startServer() throws Exception {
		// The proxy port is read back from the server, so it is whatever port start(0) chose.
		server = FreightServer.start(0);
		// Only the http proxy properties are set, so plain http URLs go to the server and https is
		// not redirected.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
	}

	@After
	public void stopServer() {
		// Stopped after every test; the proxy properties stay set until the next startServer
		// overwrites them.
		server.stop();
	}

	/** Runs the main looper until the condition holds (background requests post their replies there). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Checked before any idling, so a condition that already holds returns at once.
		boolean met = condition.getAsBoolean();
		// At most 250 rounds of 20 ms, about five seconds, before the assertion fails.
		for (int i = 0; i < 250 && !met; i++) {
			// Idling runs what background work has posted to the main thread, and the sleep gives
			// that work time to post.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
			met = condition.getAsBoolean();
		}
		assertTrue("condition not met in time", met);
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup takes the screen through creation to a resumed, visible state, so its views are
		// ready to click; a null intent gives Robolectric's default intent for the class.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the next activity that the given one starts and checks its class. */
	public static Intent nextStarted(Activity from, Class<?> expected) throws InterruptedException {
		// A one-element array lets the lambda store the intent it found, since a lambda may only
		// read effectively final locals.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		// The class actually started is the failure message.
		assertTrue(next[0].getComponent().getClassName(), next[0].getComponent().getClassName().equals(expected.getName()));
		return next[0];
	}

	/** The seeded company user. */
	public static final String NAME = "13800138000", PWD = "123456";

	/** Logs in through the login screen, as a user does; returns the screen once it has moved on. */
	public static LoginActivity login(String name, String pwd) throws InterruptedException {
		return login(open(LoginActivity.class, null), name, pwd);
	}

	/** Types the name and password into the given login screen, presses 登录 and waits for the answer. */
	public static LoginActivity login(LoginActivity login, String name, String pwd) throws InterruptedException {
		((EditText) login.findViewById(R.id.loginName)).setText(name);
		((EditText) login.findViewById(R.id.loginPwd)).setText(pwd);
		login.findViewById(R.id.loginBtn).performClick();
		// Ends when the screen finishes or its message leaves the in-progress text, so both a
		// success and a shown error stop the wait.
		waitFor(() -> login.isFinishing() || !texts(login.findViewById(R.id.loginMsg)).startsWith("正在登录"));
		return login;
	}

	/** Every text the view tree shows, one line each. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		// Only visible TextViews, buttons included, add their own text; groups are walked even
		// when hidden, so visible children of a hidden layout are still listed.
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
		// Only a dialog that is still showing counts; a dismissed latest dialog gives empty text.
		return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
	}

	/** Launches the app as a user does: AutoStartActivity opens the login screen (its intent is returned) and fills the
	 * Citys table the city pickers read, all rows in one go. */
	public static Intent launch() throws InterruptedException {
		Intent login = nextStarted(open(AutoStartActivity.class, null), LoginActivity.class);
		// Non-empty is enough as the wait condition because the table is filled all at once; each
		// check opens FinalDb afresh and reads the current rows.
		waitFor(() -> !FinalDb.create(RuntimeEnvironment.getApplication()).findAll(Citys.class, "").isEmpty());
		return login;
	}

	/** launch(), then logs in as the seeded company, which opens the goods list. */
	public static void launchAndLogin() throws InterruptedException {
		launch();
		nextStarted(login(NAME, PWD), GoodsSearchListActivity.class);
	}

	/** The list's own scroll listener hears that scrolling stopped. */
	public static void scrolled(AbsListView list) {
		// Calls the list's listener directly with the idle state, as the end of a scroll would; no
		// real scrolling takes place.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Runs what the main looper has queued. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the city dialog the button shows and picks the named area; returns the names it listed. */
	public static String pick(View button, String name) {
		button.performClick();
		return pickIn(ShadowDialog.getLatestDialog().findViewById(R.id.yGridView), name);
	}

	/** Taps the named area in a city grid; returns the names it listed. */
	public static String pickIn(GridView grid, String name) {
		String names = "";
		int at = -1;
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each grid item is a Map whose cityName entry is the area name; all names are joined
			// with spaces.
			Object area = ((Map<?, ?>) grid.getAdapter().getItem(i)).get("cityName");
			names += " " + area;
			// The last matching position wins; with no match nothing is tapped, but the names are
			// still returned.
			if (name.equals(area)) at = i;
		}
		// With a null view, the position is passed as both position and id.
		if (at >= 0) grid.performItemClick(null, at, at);
		idle();
		return names.trim();
	}

	/** Picks a day (month 1-12) in the date dialog the button opens. */
	public static void date(View button, int year, int month, int day) {
		button.performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months are 0-based, so month 3 is passed as 2.
		dialog.updateDate(year, month - 1, day);
		// The positive button delivers the date to the dialog's listener, and idle then runs
		// whatever that listener posts.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Selects a spinner row and lets its listener run. */
	public static void choose(Spinner spinner, int position) {
		// idle lets the selection callback run before the caller goes on.
		spinner.setSelection(position);
		idle();
	}

	/** Taps 确定 on the dialog shown last. */
	public static void confirm() {
		// Only dialogs inflated with a confirm_btn work here; dialogs built in code have no such
		// id.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		idle();
	}

	/** A w x h JPEG, for camera files and stored photos. */
	public static byte[] jpeg(int w, int h) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A new TYPE_INT_RGB image has all pixels zero, so this encodes a black image of the given
		// size.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	/** The text at the URL (the app's URLs reach the server replacement through the proxy). */
	public static String read(URL url) throws IOException {
		// try-with-resources closes the stream, and the body is always decoded as UTF-8 whatever
		// the server declares.
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The device's media store, which Robolectric lacks: the platform asks it to scan the camera's output file (kept in
	 * scanned; the output becomes entry 8), and a picked image's row has the file {@link #path} in column 1. */
	public static class Media extends ContentProvider {
		/**
		 * Static so a test can set path before the app queries and can read scanned after the scan
		 * request.
		 */
		public static String path, scanned;

		/** Mounts the SD card and installs the media store. */
		public static void install() {
			// Mounting the SD card first lets code that checks external storage state go ahead.
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		}

		@Override public boolean onCreate() { return true; }
		/**
		 * Every call, whatever its method, records arg and answers with entry 8's URI under
		 * EXTRA_STREAM.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
			return out;
		}
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// Every query returns the same single row, id 7 with path, whatever uri, columns or
			// filter it is given.
			MatrixCursor row = new MatrixCursor(new String[] { "_id", "_data" });
			row.addRow(new Object[] { 7, path });
			return row;
		}
		/**
		 * The remaining operations do nothing and return null or 0.
		 */
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}
}
