/*
 * Shared helpers bound to one host Activity: a four-button footer menu and a dialog for ordering
 * one of the logged-in user's vehicles. The footer buttons use their list index as view id, so a
 * click looks up its target intent and login requirement by that index. The dialog loads the
 * user's vehicles through GoodsDal.listCarByUser. A row click stores that vehicle's cybh in CYBH
 * and marks it as the only selected row. Confirm submits CYBH with the source and owner ids
 * through GoodsDal.postOrder, and on success it opens the order list and finishes the host
 * Activity.
 */
package com.valrolor.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolor.android.com.adapter.CommonAdapter;
import com.valrolor.android.com.dal.GoodsDal;
import com.valrolor.android.com.entity.User;
import com.valrolor.android.com.goods.GoodsSearchListActivity;
import com.valrolor.android.com.my.ShipInfoActivity;
import com.valrolor.android.com.order.CarOrderActivity;
import com.valrolor.android.com.util.Constants;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.util.CommonUtil;
import com.jalnedex.nox.android.view.YListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 系统常用或通用方法
 */
public class SystemCommon {
	YListView listView;
	CommonAdapter adapter;
	private User user; // 登录对象
	Button pBtn;
	/**
	 * Id of the vehicle picked in the dialog. Empty means none is picked, and postData reads it
	 * when the request is sent.
	 */
	String CYBH = "";

	private Activity mContext;
	private CommonUtil commonUtil;

	public SystemCommon(Activity context) {
		this.mContext = context;
		user = CacheData.getUser(mContext);
		commonUtil = new CommonUtil(mContext);
	}

	/**
	 * 创建底部菜单
	 */
	public void initFooterMenu(int selectBtnId) {
		// Kept in a field because the button listeners read it by index when clicked. Calling this
		// again replaces it and rebuilds the buttons.
		list = listMenus();// 获取菜单按钮列表
		createBtns(selectBtnId);
	}

	List<Map<String, Object>> list;

	/**
	 * 创建底部菜单按钮
	 */
	private void createBtns(int selectBtnId) {
		LinearLayout btnMenu = (LinearLayout) mContext
				.findViewById(R.id.footerMenu);
		// Clearing first keeps repeated calls from stacking duplicate buttons.
		btnMenu.removeAllViews();
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			Button btn = new Button(mContext);
			// Each button gets weight 1 and a 1-pixel base width, so the row's space is split
			// almost evenly among the four.
			btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
			btn.setWidth(1);
			btn.setPadding(6, 6, 6, 6);
			btn.setTextColor(Color.WHITE);
			// resId holds an Integer resource id, and it is parsed back to an int through its
			// string form.
			btn.setCompoundDrawablesWithIntrinsicBounds(0,
					Integer.parseInt("" + map.get("resId")), 0, 0); // 设置顶部背景
			btn.setText("" + map.get("title"));
			// The view id is the list index, which lets the shared listener find this entry. With
			// selectBtnId 1, the second button (专线) is drawn pressed, and an id outside 0 to 3
			// highlights none.
			btn.setId(i);
			if (i == selectBtnId) {
				btn.setBackgroundResource(R.drawable.tabmenu_background_pressed);
				btn.setTextColor(Color.argb(255, 151, 150, 150));
			} else {
				btn.setBackgroundResource(R.drawable.tabmenu_background);
				btn.setTextColor(Color.WHITE);

			}
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						boolean checkLogin = (Boolean) list.get(v.getId())
								.get("checkLogin");
						Intent intent = (Intent) list.get(v.getId())
								.get("intent");
						// If the entry needs a login and Constants.isLogin is false, the user is
						// sent to LoginActivity instead. Any failure while starting the activity
						// shows a toast.
						if (checkLogin && !Constants.isLogin) {
							intent = new Intent(mContext, LoginActivity.class);
						}
						mContext.startActivity(intent);
					} catch (Exception e) {
						commonUtil.showToast("未响应!", false);
					}

				}
			});
			btnMenu.addView(btn);
		}
	}

	/**
	 * The order fixes the button indexes: 0 发货, 1 专线, 2 我的信息, 3 更多. Only 更多 opens without a login
	 * check.
	 */
	private List<Map<String, Object>> listMenus() {
		// 首页路由
		Intent intentIndex = new Intent(mContext, MainActivity.class);
		intentIndex.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// 返回集合创建
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("checkLogin", true);
		map.put("resId", R.drawable.menu_zz);
		map.put("title", "发货");
		// 发货
		Intent intent = new Intent(mContext, GoodsSearchListActivity.class);
		map.put("intent", intent);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("checkLogin", true);
		map.put("title", "专线");
		map.put("resId", R.drawable.menu_hy);
		// 专线
		intent = new Intent(mContext, ZxListActivity.class);
		map.put("intent", intent);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("checkLogin", true);
		map.put("resId", R.drawable.menu_fc);
		map.put("title", "我的信息");
		// 我的信息
		intent = new Intent(mContext, ShipInfoActivity.class);
		map.put("intent", intent);
		list.add(map);

		map = new HashMap<String, Object>();
		map.put("title", "更多");
		map.put("checkLogin", false);
		map.put("resId", R.drawable.menu_more);
		// 更多
		intent = new Intent(mContext, MoreActivity.class);
		map.put("intent", intent);
		list.add(map);
		return list;
	}

	/**
	 * 普通用户选择订单列表
	 * 
	 * @param sourceId
	 *            货源的id
	 * @param hzUserId
	 *            货主id
	 */
	public void showSelectOrder(final String sourceId, final String hzUserId) {
		try {
			// Cleared so a pick from an earlier dialog cannot be submitted.
			CYBH = "";
			final Dialog builder = new Dialog(mContext, R.style.dialog);
			builder.setContentView(R.layout.show_select_order);
			pBtn = (Button) builder.findViewById(R.id.confirm_btn);
			Button cancelBtn = (Button) builder.findViewById(R.id.cancel_btn);
			final TextView pTitle = (TextView) builder
					.findViewById(R.id.pTitle);
			pTitle.setText("请点选以下列表选择车源");
			listView = (YListView) builder.findViewById(R.id.itemListview);
			pBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (CYBH.equals("")) {
						commonUtil.showToast("请先选择车源然后再提交!", false);
					} else {
						postData(sourceId, hzUserId);
					}
				}
			});
			// 取消
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					builder.dismiss();
				}
			});
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					CYBH = "" + listView.getItem(position).get("cybh");
					String CPHM = "" + listView.getItem(position).get("cphm");
					pTitle.setText("你选择了车牌号:" + CPHM);
					listView.getItem(position).put("selected", true);
					// Marks only the tapped row as selected and all others false, so exactly one
					// vehicle shows as picked.
					for (int i = 0; i < listView.getDataSource().size(); i++) {
						if (i == position) {
							listView.getItem(i).put("selected", true);
						} else {
							listView.getItem(i).put("selected", false);
						}
					}
					adapter.list = listView.getDataSource();
					listView.notifyDataSetChanged();
				}
			});

			// The dialog is shown first and the vehicle list fills in later, when the request's
			// callback runs.
			builder.show();
			// 查询记录
			initCarData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/************************************* 车辆加载数据 ***********************************/

	private void initCarData() {
		GoodsDal goodsDal = new GoodsDal(mContext);
		AjaxCallBack callBack = new AjaxCallBack(mContext, false) {
			@Override
			public void onStart() {
				super.onStart();
				// 正在加载并显示加载图片
				listView.removeFooterView(commonUtil.loadingLayout);
				listView.addFooterView(commonUtil
						.addFootBar(R.layout.publicloadingprogress));
				listView.clearData();
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				listView.removeFooterView(commonUtil.loadingLayout);
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				if (t != null) {
					List<Map<String, Object>> list = DataConvert
							.toConvertObjectList("" + t, "sea_result");
					// Only the first record's success flag is checked. When it is not "true", or
					// there are no rows, no rows are added.
					if (list == null || list.size() == 0 || !list.get(0).get("success").equals("true")) {
						listView.removeFooterView(commonUtil.loadingLayout);
						return;
					}
					for (Map<String, Object> map : list) {
						// Strips "#无", "#" and "-" from the origin and destination. For example,
						// "广东#广州-#无" becomes "广东广州" and is shown in the cfd field.
						String CYCFD = "" + map.get("cycfd");
						CYCFD = CYCFD.replaceAll("#无", "").replaceAll("#", "")
								.replaceAll("-", "");
						map.put("cfd", CYCFD);
						String CYDDD = map.get("cyddd") + "";
						CYDDD = CYDDD.replaceAll("#无", "").replaceAll("#", "")
								.replaceAll("-", "");
						CYDDD = CYDDD.replaceAll("#无", "").replaceAll("#", "")
								.replaceAll("-", "");
						map.put("ddd", CYDDD);
						map.put("selected", false);
						listView.addItem(map);
					}
					// The adapter wraps the list view's own data source. After a row is picked it
					// is given the same list again before the view refreshes.
					adapter = new CommonAdapter(mContext,
							R.layout.select_order_usercar_item, new String[] {
									"cphm", "xslx", "cfd", "ddd" }, new int[] {
									R.id.carNo, R.id.carType, R.id.cycfd,
									R.id.cyddd }, listView.getDataSource());
					adapter.isCheck = true;
					listView.setDataSource(adapter);
				}
				// Removes the loading footer once results have been added or when the response is
				// null.
				listView.removeFooterView(commonUtil.loadingLayout);
			}
		};
		goodsDal.listCarByUser(user.getUserId(), callBack);
	}

	/************************************* 提交选择订单 ***********************************/
	/**
	 * 提交用户选择
	 * 
	 * @param sourceId
	 *            货源的id
	 * @param hzUserId
	 *            货主id
	 */
	private void postData(String sourceId, String hzUserId) {
		GoodsDal goodsDal = new GoodsDal(mContext);
		AjaxCallBack callBack = new AjaxCallBack(mContext, false) {
			@Override
			public void onStart() {
				super.onStart();
				// Disabled while the request runs so a second tap cannot send another order.
				pBtn.setEnabled(false);
				pBtn.setText("正在提交...");
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				commonUtil.showToast("提交失败，请重试", false);
				pBtn.setEnabled(true);
				pBtn.setText("服务器异常,请重试...");
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				Map<String, String> map = DataConvert.toMap("" + t);
				String msg = "信息处理失败请重试";
				if (map != null) {
					msg = map.get("msg") == null ? "" : map.get("msg");
					if (map.get("success").equals("true")) {
						commonUtil.showToast("订单已生成!", false);
						Intent intent = new Intent(mContext,
								CarOrderActivity.class);
						// Clears activities above any existing CarOrderActivity. Then the host
						// Activity finishes, so the dialog's screen does not remain.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
						mContext.finish();
					} else {
						commonUtil.showToast(msg, false);
						pBtn.setText("确认");
					}
				} else {
					commonUtil.showToast(msg, false);
					pBtn.setText("提交失败,请重试...");
				}
				// Re-enabled after every response, success or not.
				pBtn.setEnabled(true);
			}
		};
		// Sends the CYBH held when confirm was pressed, together with the logged-in user's id.
		goodsDal.postOrder(sourceId, CYBH, user.getUserId(), hzUserId, callBack);
	}
}
