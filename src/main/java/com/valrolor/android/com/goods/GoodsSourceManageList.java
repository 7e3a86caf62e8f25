/*
 * Lists the user's own goods sources page by page between the dates shown on the start and end
 * buttons, opens the edit screen on a tap, and deletes through the adapter's delete button.
 * initData requests a page through GoodsDal with pageNum and the two button texts. Its callback's
 * onStart rebuilds the adapter on page 0 and advances pageNum, and formatData derives the display
 * fields. A delete runs from the adapter to mHandler, then to deleteData, and then to a reload
 * from page 0 on success. The shared isLoading flag keeps one page request at a time, and onResume
 * reloads from page 0 whenever none is pending.
 */
package com.valrolor.android.com.goods;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolor.android.activity.R;
import com.valrolor.android.com.adapter.CommonAdapter;
import com.valrolor.android.com.dal.GoodsDal;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.BaseActivity;
import com.jalnedex.nox.android.util.CommonUtil;
import com.jalnedex.nox.android.util.DateUtil;
import com.jalnedex.nox.android.view.YListView;

import java.util.List;
import java.util.Map;

public class GoodsSourceManageList extends BaseActivity implements OnScrollListener {
	GoodsDal goodsDal;
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	@SetView(id = R.id.footerMenu)
	LinearLayout footerMenu;
	@SetView(click = "onViewClick", id = R.id.startBtn)
	Button startBtn;
	@SetView(click = "onViewClick", id = R.id.endBtn)
	Button endBtn;
	@SetView(click = "onViewClick", id = R.id.searchBtn)
	Button searchBtn;
	@SetView(click = "onViewClick", id = R.id.editBtn)
	Button editBtn;
	@SetView(click = "onViewClick", id = R.id.backBtn)
	Button backBtn;
	@SetView(id = R.id.listView, itemClick = "onViewItemClick")
	YListView listView;
	/**
	 * Page index for the next request, incremented in onStart; 0 makes the next request clear and
	 * rebuild the list.
	 */
	int pageNum = 0;
	/**
	 * True when no page request is in flight; initData sends nothing while it is false.
	 */
	boolean isLoading = true;
	private CommonAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_order_list);
		topTitle.setText("管理货源");
		// The right-hand button is reused to open the publish screen.
		editBtn.setVisibility(View.VISIBLE);
		editBtn.setText("发布货源");
		goodsDal = new GoodsDal(this);
		listView.setOnScrollListener(this);
		footerMenu.setVisibility(View.GONE);
	}

	@Override
	public void onViewClick(View view) {
		super.onViewClick(view);
		if (view.getId() == R.id.backBtn) {
			this.finish();
		}
		if (view.getId() == R.id.editBtn) {
			startActivity(new Intent(this, GoodsPublishActivity.class));
		}
		// The texts of the start and end buttons are what initData sends as the date range.
		if (view.getId() == R.id.startBtn) {
			commonUtil.getTime(startBtn);
		}
		if (view.getId() == R.id.endBtn) {
			commonUtil.getTime(endBtn);
		}
		if (view.getId() == R.id.searchBtn) {
			// A search restarts at page 0 and empties the list at once, before the reply arrives.
			pageNum = 0;
			listView.clearData();
			initData();
		}
	}

	@Override
	public void onViewItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onViewItemClick(parent, view, position, id);
		try {
			// A row without hybh sends the text "null" as its id.
			String hybh = listView.getItem(position).get("hybh") + "";
			Intent intent = new Intent(this, GoodsEditActivity.class);
			intent.putExtra("title", "编辑货源");
			intent.putExtra("hybh", hybh);
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initData() {
		AjaxCallBack<Object> callBackInfo = new AjaxCallBack<Object>(this, false) {
			@Override
			public void onStart() {
				super.onStart();
				// Removing the old loading footer before adding a new one keeps a single progress
				// footer.
				listView.removeFooterView(commonUtil.loadingLayout);
				listView.addFooterView(commonUtil.addFootBar(R.layout.publicloadingprogress));
				if (pageNum == 0) {
					listView.clearData();
					adapter = new CommonAdapter(GoodsSourceManageList.this, R.layout.keep_list_item, new String[] {
							"fromToaddress", "hwlx", "weight", "hylxr", "time", "carLong", "hymc" }, new int[] {
							R.id.fromToaddress, R.id.carType, R.id.weight, R.id.name, R.id.time, R.id.carLong,
							R.id.carNo }, listView.getDataSource());
					// Enabling the delete button and handing over mHandler lets a row's delete
					// arrive in mHandler as a DELETEMSG carrying sourceId.
					adapter.hasDeleteBtn = true;
					adapter.mHandler = mHandler;
					listView.setDataSource(adapter);
				}
				// Incremented when the request starts, so pageNum names the following page while
				// this one loads.
				pageNum += 1;
			}

			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				formatData(result + "");
				isLoading = true;
				listView.removeFooterView(commonUtil.loadingLayout);
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				showToast(strMsg, false);
				listView.removeFooterView(commonUtil.loadingLayout);
				isLoading = true;
			}
		};
		// While a request is pending, triggers send nothing and are not queued.
		if (isLoading) {
			goodsDal.listMyGoodsCarSource(pageNum, startBtn.getText().toString(), endBtn.getText().toString(), callBackInfo);
			isLoading = false;
		}
	}

	private void formatData(String jsonData) {
		List<Map<String, Object>> list = DataConvert.toConvertObjectList(jsonData, "sea_result");
		if (list != null && list.size() > 0 && list.get(0).get("success").equals("true")) {
			for (Map<String, Object> obj : list) {
				// With hycfd A, hyddd B and hyzl 5, the row shows "A->B" and "5吨"; carLong and
				// carNo are blanked and id is set to hybh.
				obj.put("fromToaddress", obj.get("hycfd") + "->" + obj.get("hyddd"));
				obj.put("weight", obj.get("hyzl") + "吨");
				obj.put("carLong", "");
				obj.put("carNo", "");
				obj.put("id", obj.get("hybh"));
				obj.put("time", DateUtil.getDate(obj.get("fhzzsj") + ""));
				boolean ishiddendel = false;
				// isHiddenDel is true only for rows whose status is 已生成订单; every other row gets
				// false.
				if (obj.get("hyzt").equals("已生成订单")) {
					ishiddendel = true;
				}
				obj.put("isHiddenDel", ishiddendel);
				listView.addItem(obj);
			}
			listView.notifyDataSetChanged();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_IDLE:
			//load more when scrolling stops
			initData();
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A fresh CommonUtil is created on each resume, before the reload below.
		commonUtil = new CommonUtil(this);
		// Resuming reloads from the first page, so changes made on the edit or publish screens
		// appear; if a request is pending, nothing is reloaded.
		if (isLoading) {
			pageNum = 0;
			listView.clearData();
			initData();
		}
	}

	/**
	 * Reacts only to DELETEMSG; any other message is ignored.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CommonAdapter.DELETEMSG:
				String sourceId = msg.getData().getString("sourceId");
				deleteData(sourceId);
				break;
			}
		}
	};

	/**
	 * Asks GoodsDal to delete one source and reports the outcome in a toast; a reply that cannot
	 * be read as a map counts as a failure.
	 */
	private void deleteData(String sourceId) {
		AjaxCallBack<Object> callBackInfo = new AjaxCallBack<Object>(this, false) {
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				Map<String, String> resultMap = DataConvert.toMap(result + "");
				if (resultMap != null) {
					// A reply without "success" counts as a failure. On success the list reloads
					// from page 0 to drop the deleted row.
					if ("true".equals(resultMap.get("success"))) {
						showToast("信息删除成功!", false);
						pageNum = 0;
						listView.clearData();
						initData();
					} else {
						showToast("删除失败!", false);
					}
				} else {
					showToast("删除失败!", false);
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				showToast("删除失败!" + strMsg, false);
			}
		};
		goodsDal.deleteMyGoodsSource(sourceId, callBackInfo);
	}
}
