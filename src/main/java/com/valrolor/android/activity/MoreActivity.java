/*
 * "More" tab with a menu grid, a logout button and a voice-reminder toggle. onResume rebuilds the
 * three grid entries with loadingMenuData and highlights footer item 3. Item clicks are dispatched
 * on each entry's "id" value and only while Constants.isLogin is true. The toggle keeps its state
 * in the "RMB_VOICE" preferences under isClose, which is also read in onCreate to set the button
 * label.
 */
package com.valrolor.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.valrolor.android.com.IBase.IConfirmDialog;
import com.valrolor.android.com.IBase.NoxComUtil;
import com.valrolor.android.com.PersonalView;
import com.valrolor.android.com.SharesView;
import com.valrolor.android.com.entity.User;
import com.valrolor.android.com.util.Constants;
import com.valrolor.android.com.util.SoundPlayer;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.ui.BaseActivity;
import com.jalnedex.nox.android.view.YListView;

import java.util.HashMap;
import java.util.Map;

public class MoreActivity extends BaseActivity {
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	SystemCommon systemCommon;
	User user;
	@SetView(id = R.id.yGridView, itemClick = "onViewItemClick")
	YListView yGridView;

	@SetView(click = "onViewClick", id = R.id.exitBtn)
	Button exitBtn;

	@SetView(click = "onViewClick", id = R.id.backBtn)
	Button backBtn;

	@SetView(click = "onViewClick", id = R.id.voceBtn)
	Button voceBtn;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		backBtn.setVisibility(View.GONE);
		systemCommon = new SystemCommon(this);
		user = CacheData.getUser(MoreActivity.this);
		topTitle.setText("更多");
		// 设置菜单下方的数据来源
		yGridView.setDataSource(R.layout.gridview_item, new String[] { "icon", "title" }, new int[] { R.id.icon,
				R.id.title });
		// isClose defaults to false. True means reminders are off, so the button offers to turn
		// them on.
		boolean isClose = this.getSharedPreferences("RMB_VOICE", MODE_PRIVATE).getBoolean("isClose", false);
		if (isClose) {
			voceBtn.setText("打开语音提醒");
		}
	}

	@Override
	public void onViewClick(View v) {
		super.onViewClick(v);
		if (v.getId() == R.id.backBtn) {
			finish();
		}

		if (v.getId() == R.id.exitBtn) {
			// Confirming clears the login flag, opens LoginActivity and finishes this tab. Cancel
			// leaves everything unchanged.
			NoxComUtil.getInstance().showConfirmDialog(this, "系统提示", "您是否确定退出当前登录用户?",
					new IConfirmDialog() {

						@Override
						public void onConfirm() {
							Constants.isLogin = false;
							Intent intent = new Intent(MoreActivity.this, LoginActivity.class);
							startActivity(intent);
							finish();
						}

						@Override
						public void onCancel() {

						}
					});
		}

		// Plays sound 1, then flips the stored isClose value, sets the label from it and saves it.
		if (v.getId() == R.id.voceBtn) {
			new SoundPlayer(this).playSound(1);

			SharedPreferences keep = this.getSharedPreferences("RMB_VOICE", MODE_PRIVATE);
			// Starts from the inverse of the stored value. For example, a stored false becomes
			// true, which sets the "open" label and saves true.
			boolean isClose = !keep.getBoolean("isClose", false);
			if (isClose) {
				isClose = true;
				voceBtn.setText("打开语音提醒");
			} else {
				isClose = false;
				voceBtn.setText("关闭语音提醒");
			}
			// commit() writes the flag synchronously before the click handler returns.
			keep.edit().putBoolean("isClose", isClose).commit();
		}
	}

	@Override
	public void onViewItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
		super.onViewItemClick(arg0, v, position, arg3);
		try {
			// When logged out, the user gets a toast and LoginActivity is brought forward.
			// REORDER_TO_FRONT reuses an existing instance if there is one.
			if (Constants.isLogin) {
				String title = "" + yGridView.getItem(position).get("title");
				// The "id" values are stored as strings and parsed here. Any exception in this
				// block, such as a missing key or an intent that cannot start, ends in the
				// coming-soon dialog.
				String id =  yGridView.getItem(position).get("id").toString();
				Intent intent;
				// Ids 1 and 10 start the intent stored in the entry, 9 shows the call dialog, and
				// any other id does nothing.
				switch (Integer.parseInt(id)) {
				case 1:
					intent = (Intent) yGridView.getItem(position).get("intent");
					startActivity(intent);
					break;

				case 9:
					dialogUtil.showCallDialog("友情提示", "您确定要拔打400-555-0100号码进行人工服务吗?", "400-555-0100");
					break;
				case 10:
					intent = (Intent) yGridView.getItem(position).get("intent");
					startActivity(intent);
					break;
				}
			} else {
				this.showToast("请先登录注册!", false);
				Intent intent = new Intent(this, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
			this.showDialogMsg("友情提醒", "此模块即将上线,敬请您的期待!");
		}
	}

	// 设置菜单数据
	public void loadingMenuData() {
		// Cleared first because onResume calls this every time, and entries would otherwise be
		// duplicated.
		yGridView.clearData();

		// 个人信息
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", "10");
		map.put("icon", R.drawable.wdxx1);
		map.put("title", "个人信息");
		map.put("role", "");
		map.put("intent", new Intent(MoreActivity.this, PersonalView.class));
		yGridView.addItem(map);

		// 人工服务
		map = new HashMap<String, Object>();
		map.put("id", "9");
		map.put("icon", R.drawable.rgfw);
		map.put("title", "人工服务");
		map.put("role", "");
		map.put("intent", null);
		yGridView.addItem(map);

		// 分享
		map = new HashMap<String, Object>();
		map.put("id", "1");
		map.put("icon", R.drawable.zhy);
		map.put("title", "分享");
		map.put("intent", new Intent(MoreActivity.this, SharesView.class));
		yGridView.addItem(map);

		// Without this notify call the grid would keep showing its old rows.
		yGridView.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadingMenuData();
		systemCommon.initFooterMenu(3);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and shows the quit dialog, as on the home tab.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dialogUtil.showQuitDialogFromXML(getString(R.string.alert_dialog_finish_title),
					getString(R.string.alert_dialog_finish));
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
