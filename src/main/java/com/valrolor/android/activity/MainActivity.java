/*
 * Home tab that shows a login box until Constants.isLogin is set, and otherwise loads the user's
 * followed sources and shows them as rows in an auto-scrolling list. onResume picks the mode and,
 * when logged in, calls initData. initData sends GoodsDal.listMainSource and, on success, calls
 * addListItem and starts the runnable ticker. Each tick sends message 111 to mHandler, which calls
 * scrollView() unless a touch has set isStop. closeTimer stops the ticker on logout, onPause and
 * onDestroy. The user's role decides whether rows read the hy-prefixed keys or the cy-prefixed
 * keys.
 */
package com.valrolor.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valrolor.android.com.dal.GoodsDal;
import com.valrolor.android.com.entity.User;
import com.valrolor.android.com.util.Constants;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.BaseActivity;
import com.jalnedex.nox.android.util.DateUtil;

import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity {

	@SetView(click = "onViewClick", id = R.id.loginBtn)
	Button loginBtn;

	@SetView(click = "onViewClick", id = R.id.registerBtn)
	Button registerBtn;

	@SetView(click = "onViewClick", id = R.id.login_msg)
	TextView login_msg;

	@SetView(id = R.id.loginBox)
	LinearLayout loginBox;

	@SetView(id = R.id.logo)
	ImageView logo;

	@SetView(id = R.id.listView)
	LinearLayout listView;

	@SetView(id = R.id.topTitle)
	TextView topTitle;

	@SetView(id = R.id.scrollView)
	ScrollView scrollView;
	GoodsDal goodsDal;
	List<Map<String, Object>> list;
	SystemCommon systemCommon;
	User user;
	Dialog dialog;
	/**
	 * Set true on any touch down, so ticks are ignored; a background thread clears it 60 seconds
	 * after a touch is released.
	 */
	boolean isStop = false;
	/**
	 * These five strings are scratch values, overwritten for each row inside addListItem.
	 */
	String fromAddressTxt = "";
	String toAddressTxt = "";
	String remark = "";
	String timeLabel = "";
	String telLabel = "";
	/**
	 * Scroll step counter used by scrollView; closeTimer and the wrap-around both reset it to 0.
	 */
	int index = 0;
	/**
	 * Re-posts itself every 200 ms, so it keeps ticking until closeTimer removes it from mHandler.
	 */
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			mHandler.sendEmptyMessage(111);
			mHandler.postDelayed(runnable, 200);
		}

	};

	/**
	 * Only message 111 has an effect: one scroll step, unless isStop is true.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 111:
				if (!isStop) {
					scrollView();
				}
				break;

			default:
				break;

			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		systemCommon = new SystemCommon(this);
		user = CacheData.getUser(MainActivity.this);
		goodsDal = new GoodsDal(this);
		// Touching the list pauses the auto scroll, as described in MyOntouchls.
		scrollView.setOnTouchListener(new MyOntouchls());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Read again on every resume so that the role and user id used below match the current
		// cached user.
		user = CacheData.getUser(MainActivity.this);
		if (user.getRoleId().equals("1")) {
		}
		// The login flag decides the mode: list mode hides the login box and loads data, and the
		// other branch shows the box with a centered logo. Role "1" gets the first title and every
		// other role gets the second.
		if (Constants.isLogin) {
			if (user.getRoleId().equals("1")) {
				topTitle.setText("关注货源");
			} else {
				topTitle.setText("关注车源");
			}
			loginBox.setVisibility(View.GONE);
			scrollView.setVisibility(View.VISIBLE);
			// Both callbacks in initData dismiss this dialog, whether the request succeeds or
			// fails.
			dialog = CustomeProgressDialog.createLoadingDialog(MainActivity.this, "正在加载请稍后...");
			dialog.show();
			initData();
		} else {
			login_msg.setVisibility(View.GONE);
			login_msg.setText("");
			setLogo(RelativeLayout.CENTER_HORIZONTAL);
			loginBox.setVisibility(View.VISIBLE);
		}
		systemCommon.initFooterMenu(0);
	}

	@Override
	public void onViewClick(View v) {
		super.onViewClick(v);
		if (v.getId() == R.id.loginBtn) {
			Intent intent = new Intent(MainActivity.this, LoginActivity.class);
			startActivity(intent);
		}
		// RegisterFirst checks the phone by code and hands its loginName on to RegisterActivity.
		if (v.getId() == R.id.registerBtn) {
			Intent intent = new Intent(MainActivity.this, RegisterFirst.class);
			startActivity(intent);
		}

		// Tapping login_msg logs out locally: it clears the flag, swaps the list for the login box
		// and stops the ticker.
		if (v.getId() == R.id.login_msg) {
			Constants.isLogin = false;
			login_msg.setVisibility(View.GONE);
			login_msg.setText("");
			setLogo(RelativeLayout.CENTER_HORIZONTAL);
			loginBox.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.GONE);
			closeTimer();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.exit:
			dialogUtil.showQuitDialogFromXML(getString(R.string.alert_dialog_finish_title), getString(R.string.alert_dialog_finish));
			break;
		case R.id.recomd:
			Uri smsToUri = Uri.parse("smsto:");
			Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
			mIntent.putExtra("sms_body", getString(R.string.push_down_msg) + "http://www.freight.example/down-hz/app-hz.apk");
			startActivity(mIntent);

			break;
		}
		// Returns false for every item, after acting on exit or recommend.
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and opens the quit dialog instead of closing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialogUtil.showQuitDialogFromXML(getString(R.string.alert_dialog_finish_title), getString(R.string.alert_dialog_finish));
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The logo is always vertically centered with a 10 px left margin, and the rule passed in adds
	 * one more alignment.
	 */
	private void setLogo(int rule) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(android.widget.RelativeLayout.CENTER_VERTICAL);
		lp.setMargins(10, 0, 0, 0);
		lp.addRule(rule);
		logo.setLayoutParams(lp);
	}

	/**
	 * Rebuilds listView from list, adding an inflated row and a 1 px divider for each map. Role
	 * "1" builds its label from hymc, hyzl and hysl, skipping null values. For example "A", "5"
	 * and "2" give "A;(5吨)2;".
	 */
	private void addListItem() {
		if (list != null) {
			listView.removeAllViews();
			for (int i = 0; i < list.size(); i++) {
				Map<String, Object> map = list.get(i);
				if (user.getRoleId().equals("1")) {
					fromAddressTxt = map.get("hycfd") + "";
					toAddressTxt = map.get("hyddd") + "";
					remark = map.get("hysm") == null ? "" : map.get("hysm") + "";
					String label = "";
					String pname = map.get("hymc") == null ? "" : map.get("hymc") + "";
					if (!pname.equals("")) {
						label += pname + ";";
					}
					String pweight = map.get("hyzl") == null ? "" : map.get("hyzl") + "";
					if (!pweight.equals("")) {
						label += "(" + pweight + "吨)";
					}
					String pcount = map.get("hysl") == null ? "" : map.get("hysl") + "";
					if (!pcount.equals("")) {
						label += pcount + ";";
					}
					telLabel = label;
				} else {
					fromAddressTxt = map.get("cycfd") + "";
					toAddressTxt = map.get("cyddd") + "";
					remark = map.get("cysm") == null ? "" : map.get("cysm") + "";
					telLabel = map.get("clllhm") + "";
				}
				timeLabel = DateUtil.getDate(map.get("fbsj") + "");

				LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.main_list_item, null);
				// The row's id is its list position, so the click handler can get back to the map
				// through v.getId().
				layout.setId(i);
				TextView fromAddress = (TextView) layout.findViewById(R.id.fromAddress);
				fromAddress.setText(Html.fromHtml(fromAddressTxt));
				TextView toAddress = (TextView) layout.findViewById(R.id.toAddress);
				toAddress.setText(Html.fromHtml(toAddressTxt));
				TextView tel = (TextView) layout.findViewById(R.id.tel);
				tel.setText(Html.fromHtml(telLabel));
				TextView remarkV = (TextView) layout.findViewById(R.id.remark);
				remarkV.setText(Html.fromHtml(remark));
				// An empty remark hides its view instead of leaving a blank line.
				if (remark.equals("")) {
					remarkV.setVisibility(View.GONE);
				}
				TextView time = (TextView) layout.findViewById(R.id.time);
				time.setText(timeLabel);
				View line = new View(MainActivity.this);
				line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
				line.setBackgroundResource(R.drawable.line1);
				// The row is added before its divider, so listView's children alternate row, line,
				// row, line.
				listView.addView(layout);
				layout.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MainActivity.this, ComWebViewPage.class);
						// This local index is the clicked row's position and is unrelated to the
						// scroll counter field.
						int index = v.getId();
						// Role "1" opens the hy detail page with hybh, userid and hyzt. Every
						// other role opens the car detail page with cybh.
						if (user.getRoleId().equals("1")) {
							String sourceId = list.get(index).get("hybh") + "";
							intent.putExtra("title", "货源详情");
							intent.putExtra("tag", "hy");
							intent.putExtra("sourceId", sourceId + "");
							intent.putExtra("czUserId", list.get(index).get("userid") + "");
							intent.putExtra("hyzt", list.get(index).get("hyzt") == null ? "" : list.get(index).get("hyzt") + "");
							intent.putExtra("url", "http://www.freight.example/android/iapp/viewHyxxInfo?sourceId=" + sourceId);
						} else {
							String sourceId = list.get(index).get("cybh") + "";
							intent.putExtra("title", "车源详情");
							intent.putExtra("tag", "car");
							intent.putExtra("sourceId", sourceId + "");
							intent.putExtra("url", "http://www.freight.example/android/iapp/viewCyClxxInfo?sourceId=" + sourceId);
						}
						MainActivity.this.startActivity(intent);
					}
				});
				// Rows get the same pause listener as the ScrollView, so touching a row also stops
				// the scrolling.
				layout.setOnTouchListener(new MyOntouchls());
				listView.addView(line);
			}
		}

	}

	/**
	 * Sends the user id and role. On success it parses "sea_result" and rebuilds the rows only
	 * when the list is non-empty and the first map's success is "true".
	 */
	private void initData() {
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this, false) {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				list = DataConvert.toConvertObjectList(result + "", "sea_result");
				if (list != null) {
					if (list.size() > 0 && list.get(0).get("success").equals("true")) {
						addListItem();
						// Removing the pending runnable before posting keeps a single tick chain
						// running. Without it, each reload would add another chain and speed up
						// the scrolling.
						mHandler.removeCallbacks(runnable);
						mHandler.post(runnable);
					}

				}
				if (dialog != null) {
					dialog.dismiss();
				}
			}

			@Override
			public void onFailure(Throwable throwable, String strMsg) {
				super.onFailure(throwable, strMsg);
				if (dialog != null) {
					dialog.dismiss();
				}
			}

		};
		goodsDal.listMainSource(user.getUserId(), user.getRoleId(), callBack);
	}

	/**
	 * Each tick moves one pixel down, to index + 20, until index reaches list.size() * 10, and the
	 * next tick then jumps back to the top. With 3 rows, ticks scroll to y = 21 through 50 and the
	 * 31st tick returns to 0, which is about 6.2 s per cycle at 200 ms.
	 */
	private void scrollView() {
		if (list != null) {
			if (index < list.size() * 10) {
				index++;
				scrollView.smoothScrollTo(0, index + 20);
			} else {
				index = 0;
				scrollView.smoothScrollTo(0, index);
			}
		}
	}

	/**
	 * Resets the counter and drops the pending runnable, so the next successful load scrolls from
	 * the top again.
	 */
	private void closeTimer() {
		index = 0;
		mHandler.removeCallbacks(runnable);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 离开时停止滚动，onResume重新加载后再开始
		closeTimer();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		closeTimer();
	}

	/**
	 * Returns false, so touches still reach scrolling and row clicks. Each release starts its own
	 * 60-second thread, and a later touch does not cancel a reset that is already waiting.
	 */
	class MyOntouchls implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {

				isStop = true;

			}

			if (event.getAction() == MotionEvent.ACTION_UP) {

				new Thread(new Runnable() {
					public void run() {
						try {
							Thread.sleep(60000);
							isStop = false;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();

			}
			return false;
		}
	}

}
