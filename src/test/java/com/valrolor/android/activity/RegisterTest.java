package com.valrolor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnedex.nox.android.db.FinalDb;
import com.jalnedex.nox.android.view.YGridView;
import com.valrolor.android.ServerTest;
import com.valrolor.android.com.entity.Citys;
import com.valrolor.android.com.entity.User;
import com.valrolor.android.com.goods.GoodsSearchListActivity;
import com.valrolor.android.com.util.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

public class RegisterTest extends ServerTest {
	static final String PHONE = "13912345678";

	@Test
	public void registerFromLoginWithPhotoThenOnGoodsListAndLogsInWithRoleAndPlace() throws Exception {
		AutoStartActivity start = open(AutoStartActivity.class, null);
		LoginActivity login = open(LoginActivity.class, nextStarted(start, LoginActivity.class));
		waitFor(() -> !FinalDb.create(start).findAll(Citys.class, "").isEmpty());
		login.findViewById(R.id.registerBtn).performClick();
		RegisterFirst first = open(RegisterFirst.class, nextStarted(login, RegisterFirst.class));

		first.findViewById(R.id.tel).performClick();
		assertTrue(dialogTexts(), dialogTexts().contains("400-000-0000"));
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
		Intent call = shadowOf(first).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:400-000-0000", call.getAction() + " " + call.getDataString());

		set(first, R.id.phone, PHONE);
		first.findViewById(R.id.codeBtn).performClick();
		waitFor(() -> "验证码已发送，请注意查收!".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("(59)正在获取", text(first, R.id.codeBtn));
		set(first, R.id.code, "000000".equals(server.lastSmsCode()) ? "111111" : "000000");
		set(first, R.id.comend, "老王");
		first.findViewById(R.id.registerBtn).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		set(first, R.id.code, server.lastSmsCode());
		first.findViewById(R.id.registerBtn).performClick();
		Intent next = nextStarted(first, RegisterActivity.class);
		assertEquals(PHONE + " 老王", next.getStringExtra("loginName") + " " + next.getStringExtra("comend"));

		RegisterActivity reg = open(RegisterActivity.class, next);
		set(reg, R.id.loginPwd, "abc123");
		set(reg, R.id.rLoginPwd, "abc123");
		set(reg, R.id.realName, "顺达物流");
		set(reg, R.id.tel, "0571-88881234");
		pick(reg, R.id.StartProvinceBtn, "浙江");
		pick(reg, R.id.StartCityBtn, "杭州");
		pick(reg, R.id.StartAreaBtn, "滨江区");
		// album, then camera
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Media.class, "media");
		Media.path = jpeg(new File(reg.getCacheDir(), "album.jpg"), 40, 20).getPath();
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(reg).receiveResult(choosePhoto(reg, R.id.selectBtn1), Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(40, ((BitmapDrawable) ((ImageView) reg.findViewById(R.id.takePhoto1)).getDrawable()).getBitmap().getWidth());
		Intent camera = choosePhoto(reg, R.id.selectBtn2);
		assertEquals("content://media/external/images/media/8", camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		jpeg(new File(Media.scanned), 20, 30);
		shadowOf(reg).receiveResult(camera, Activity.RESULT_OK, null);
		reg.findViewById(R.id.registerBtn).performClick();
		nextStarted(reg, GoodsSearchListActivity.class);
		assertTrue(Constants.isLogin);

		Map<String, String> user = server.rows("user").get(3);
		assertEquals("顺达物流 3 老王", user.get("realName") + " " + user.get("roleId") + " " + user.get("comend"));
		BufferedImage photo = ImageIO.read(new ByteArrayInputStream(new URL(user.get("pic1")).openStream().readAllBytes()));
		assertEquals("20x30", photo.getWidth() + "x" + photo.getHeight());
		User u = CacheData.getUser(login(PHONE, "abc123"));
		assertEquals(PHONE + " 3 浙江 杭州 滨江区", u.getUserId() + " " + u.getRoleId() + " " + u.getProv() + " " + u.getCity() + " " + u.getDist());
	}

	@Test
	public void fieldsAreCheckedInTheCodesOrder() throws Exception {
		RegisterFirst first = open(RegisterFirst.class, null);
		refuses(first, R.id.codeBtn, 0, "", "登录账号不能为空,请重新输入!");
		refuses(first, R.id.registerBtn, 0, "", "登录账号不能为空,请重新输入!");
		refuses(first, R.id.registerBtn, R.id.phone, PHONE, "验证码不能为空,请重新输入!");
		refuses(first, R.id.registerBtn, R.id.code, "123456", "推荐人不能为空,请重新输入!");

		RegisterActivity reg = open(RegisterActivity.class, new Intent().putExtra("loginName", PHONE).putExtra("comend", "老王"));
		refuses(reg, R.id.registerBtn, 0, "", "登录密码不能为空,请重新输入!");
		refuses(reg, R.id.registerBtn, R.id.loginPwd, "12345", "登录密码最少6位!");
		refuses(reg, R.id.registerBtn, R.id.loginPwd, "123456", "两次密码码不一致请重新输入!");
		refuses(reg, R.id.registerBtn, R.id.rLoginPwd, "123456", "请输入公司名称!");
		refuses(reg, R.id.registerBtn, R.id.realName, "顺达物流", "请选择您所在的城市!");
		refuses(reg, R.id.registerBtn, R.id.tel, "88881234", "固定号码输入格式有误!");
		refuses(reg, R.id.registerBtn, R.id.tel, "0571-88881234", "请选择您所在的城市!");
		assertEquals(3, server.rows("user").size());
	}

	static void refuses(Activity a, int button, int field, String value, String msg) {
		if (field != 0) set(a, field, value);
		a.findViewById(button).performClick();
		assertTrue(dialogTexts(), dialogTexts().contains(msg));
	}

	static void set(Activity a, int id, String value) {
		((EditText) a.findViewById(id)).setText(value);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Picks the named row in the city dialog the button opens. */
	static void pick(Activity a, int button, String name) {
		a.findViewById(button).performClick();
		YGridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.yGridView);
		for (int i = 0; i < grid.getCount(); i++)
			if (name.equals(grid.getItem(i).get("cityName"))) grid.performItemClick(null, i, i);
		assertEquals(name, text(a, button));
	}

	/** Taps the photo, then the given choice of the select dialog; returns the intent it starts. */
	static Intent choosePhoto(Activity a, int choice) {
		a.findViewById(R.id.takePhoto1).performClick();
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/** The system's media store as the photo picks use it: the camera's file gets entry 8; a picked image's row has its file in column 1. */
	public static class Media extends ContentProvider {
		static String path, scanned;
		@Override public boolean onCreate() { return true; }
		@Override public Bundle call(String method, String arg, Bundle extras) {
			scanned = arg;
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/8"));
			return out;
		}
		@Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			MatrixCursor row = new MatrixCursor(new String[] { "_id", "_data" });
			row.addRow(new Object[] { 7, path });
			return row;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String where, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
	}

	static File jpeg(File file, int w, int h) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}
}
