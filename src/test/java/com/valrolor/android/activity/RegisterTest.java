/*
 * Tests the two-step registration. The first screen checks the phone, SMS code and referrer; the
 * second collects the password, company, phone, city and two photos, then registers and logs in.
 * The helpers refuses, set, text, pick and choosePhoto are static so that other tests can import
 * them. Photo picking relies on the Media helper, which must be installed before the album and
 * camera results are delivered.
 */
package com.valrolor.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrolor.android.ServerTest;
import com.valrolor.android.com.entity.User;
import com.valrolor.android.com.goods.GoodsSearchListActivity;
import com.valrolor.android.com.util.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

public class RegisterTest extends ServerTest {
	/**
	 * A phone that no seeded user has, so registering it adds a fourth user row.
	 */
	static final String PHONE = "13912345678";

	@Test
	public void registerFromLoginWithPhotoThenOnGoodsListAndLogsInWithRoleAndPlace() throws Exception {
		LoginActivity login = open(LoginActivity.class, launch());
		login.findViewById(R.id.registerBtn).performClick();
		RegisterFirst first = open(RegisterFirst.class, nextStarted(login, RegisterFirst.class));

		first.findViewById(R.id.tel).performClick();
		assertTrue(dialogTexts(), dialogTexts().contains("400-000-0000"));
		confirm();
		Intent call = shadowOf(first).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:400-000-0000", call.getAction() + " " + call.getDataString());

		set(first, R.id.phone, PHONE);
		first.findViewById(R.id.codeBtn).performClick();
		waitFor(() -> "验证码已发送，请注意查收!".equals(ShadowToast.getTextOfLatestToast()));
		// One virtual second after sending, the countdown on the code button reads 59.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("(59)正在获取", text(first, R.id.codeBtn));
		set(first, R.id.code, "000000".equals(server.lastSmsCode()) ? "111111" : "000000");
		set(first, R.id.comend, "老王");
		// The code typed just before is chosen to differ from the server's real code, so this
		// submit must fail with the wrong-code toast.
		first.findViewById(R.id.registerBtn).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		set(first, R.id.code, server.lastSmsCode());
		first.findViewById(R.id.registerBtn).performClick();
		Intent next = nextStarted(first, RegisterActivity.class);
		// The second screen gets the phone and referrer from the first one through intent extras.
		assertEquals(PHONE + " 老王", next.getStringExtra("loginName") + " " + next.getStringExtra("comend"));

		RegisterActivity reg = open(RegisterActivity.class, next);
		set(reg, R.id.loginPwd, "abc123");
		set(reg, R.id.rLoginPwd, "abc123");
		set(reg, R.id.realName, "顺达物流");
		set(reg, R.id.tel, "0571-88881234");
		pick(reg, R.id.StartProvinceBtn, "江苏");
		pick(reg, R.id.StartCityBtn, "南京");
		pick(reg, R.id.StartAreaBtn, "玄武区");
		// another province clears the city and area, another city clears the area
		pick(reg, R.id.StartProvinceBtn, "浙江");
		assertEquals("城市 区/县", text(reg, R.id.StartCityBtn) + " " + text(reg, R.id.StartAreaBtn));
		pick(reg, R.id.StartCityBtn, "宁波");
		pick(reg, R.id.StartAreaBtn, "鄞州区");
		pick(reg, R.id.StartCityBtn, "杭州");
		assertEquals("区/县", text(reg, R.id.StartAreaBtn));
		pick(reg, R.id.StartAreaBtn, "滨江区");
		// album, then camera
		Media.install();
		// The album pick resolves to this file, written as a 40x20 JPEG so that the preview's
		// width identifies it.
		Media.path = new File(reg.getCacheDir(), "album.jpg").getPath();
		Files.write(Paths.get(Media.path), jpeg(40, 20));
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(reg).receiveResult(choosePhoto(reg, R.id.selectBtn1), Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(40, ((BitmapDrawable) ((ImageView) reg.findViewById(R.id.takePhoto1)).getDrawable()).getBitmap().getWidth());
		// The camera choice must hand out the next media URI, and Media.scanned is where the
		// captured file has to be written before the result arrives.
		Intent camera = choosePhoto(reg, R.id.selectBtn2);
		assertEquals("content://media/external/images/media/8", camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		Files.write(Paths.get(Media.scanned), jpeg(20, 30));
		shadowOf(reg).receiveResult(camera, Activity.RESULT_OK, null);
		reg.findViewById(R.id.registerBtn).performClick();
		nextStarted(reg, GoodsSearchListActivity.class);
		assertTrue(Constants.isLogin);

		// Three users are seeded, so the new registration is the fourth row.
		Map<String, String> user = server.rows("user").get(3);
		assertEquals("顺达物流 3 老王", user.get("realName") + " " + user.get("roleId") + " " + user.get("comend"));
		// The stored photo is fetched through its URL and decoded; a size of 20x30 shows that the
		// camera shot, not the album picture, was uploaded as pic1.
		BufferedImage photo = ImageIO.read(new ByteArrayInputStream(new URL(user.get("pic1")).openStream().readAllBytes()));
		assertEquals("20x30", photo.getWidth() + "x" + photo.getHeight());
		// Logging in with the new credentials reads back role 3 and the last chosen province, city
		// and district.
		User u = CacheData.getUser(login(PHONE, "abc123"));
		assertEquals(PHONE + " 3 浙江 杭州 滨江区", u.getUserId() + " " + u.getRoleId() + " " + u.getProv() + " " + u.getCity() + " " + u.getDist());
	}

	/**
	 * Each call fills one more field, so the expected message shows which check comes next. The
	 * user count at the end proves that no refused form reached the server.
	 */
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
		// An empty landline passes, but a badly formed one is checked before the city; once it is
		// well formed, the unpicked city is again the first failure.
		refuses(reg, R.id.registerBtn, R.id.tel, "88881234", "固定号码输入格式有误!");
		refuses(reg, R.id.registerBtn, R.id.tel, "0571-88881234", "请选择您所在的城市!");
		assertEquals(3, server.rows("user").size());
	}

	/**
	 * Sets the field when one is given (0 means none), clicks the button and asserts that some
	 * open dialog contains the message.
	 */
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

	/** Picks the named row in the city dialog the button opens; the button then shows it. */
	static void pick(Activity a, int button, String name) {
		pick(a.findViewById(button), name);
		assertEquals(name, text(a, button));
	}

	/** Taps the photo, then the given choice of the select dialog; returns the intent it starts. */
	static Intent choosePhoto(Activity a, int choice) {
		a.findViewById(R.id.takePhoto1).performClick();
		// The select dialog is taken as the latest one shown, so the photo tap must come right
		// before it.
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
		return shadowOf(a).getNextStartedActivity();
	}
}
