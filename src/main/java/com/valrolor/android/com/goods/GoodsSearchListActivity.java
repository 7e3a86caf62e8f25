/*
 * Shows a paged list of goods sources fetched through GoodsDal, filtered by criteria returned from
 * GoodsSearchActivity, with a marquee of rolling notices above it. initData sends a page request.
 * Its callback's onStart rebuilds the adapter when pageNum is 0 and then advances pageNum.
 * formatData turns each returned row into display fields and appends it. The isLoading flag is
 * shared by every trigger (scroll stop, search result, one-minute timer), so only one page request
 * is outstanding at a time; it is cleared when a request is sent and set again on success or
 * failure. Setting pageNum to 0 before calling initData is how a trigger asks for a fresh first
 * page.
 */
package com.valrolor.android.com.goods;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.valrolor.android.activity.ComWebViewPage;
import com.valrolor.android.activity.R;
import com.valrolor.android.activity.SystemCommon;
import com.valrolor.android.com.adapter.CommonAdapter;
import com.valrolor.android.com.dal.GoodsDal;
import com.valrolor.android.widget.AutoScrollHelper;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.BaseActivity;
import com.jalnedex.nox.android.util.DateUtil;
import com.jalnedex.nox.android.view.YListView;

import java.util.List;
import java.util.Map;

public class GoodsSearchListActivity extends BaseActivity implements OnScrollListener {
	GoodsDal goodsDal;
	SystemCommon systemCommon;
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	@SetView(click = "onViewClick", id = R.id.btn_ss)
	Button btn_ss;
	@SetView(click = "onViewClick", id = R.id.btn_fb)
	Button btn_fb;
	@SetView(id = R.id.listView, itemClick = "onViewItemClick")
	YListView listView;
	private CommonAdapter adapter;
	/**
	 * Search filters sent with every page request; they start empty and are replaced together by
	 * onActivityResult.
	 */
	private String startCityNames = "";
	private String endCityNames = "";
	private String transType = "";
	private String goodsType = "";
	private String goodsName = "";
	private String endCity1Names = "";
	private String carlong = "";
	@SetView(id = R.id.marquee_txt)
	TextView marquee_txt;
	/**
	 * Page index for the next request; onStart increments it, so after the first request starts it
	 * is 1, and resetting it to 0 makes the next onStart clear the list.
	 */
	int pageNum = 0;
	/**
	 * True when no page request is in flight; initData sends nothing while it is false.
	 */
	boolean isLoading = true;
	/**
	 * Delay in milliseconds between automatic first-page refreshes.
	 */
	int sleepTimer = 60000;//1分钟
	AutoScrollHelper autoScrollHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_search_list);
		goodsDal = new GoodsDal(this);
		listView.setOnScrollListener(this);
		systemCommon = new SystemCommon(this);
		topTitle.setText("找货");
		// The first page is requested at once; the periodic refresh only starts one sleepTimer
		// later.
		initData();
		loadDataTimerListener();
		systemCommon.initFooterMenu(0);
		//加载滚动消息
		loadData();
	}

	@Override
	public void onViewClick(View view) {
		super.onViewClick(view);
		if (view.getId() == R.id.btn_ss) {
			Intent intent = new Intent(this, GoodsSearchActivity.class);
			// onActivityResult does not check the request code, so 12001 only tags this request.
			startActivityForResult(intent, 12001);
		}
		if (view.getId() == R.id.btn_fb) {
			Intent intent = new Intent(this, PublishActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onViewItemClick(AdapterView<?> parent, View view, int position, long id) {
		super.onViewItemClick(parent, view, position, id);
		// The row's hybh identifies the goods source; a missing value becomes an empty string both
		// in the extra and in the detail URL's query.
		String sourceId = listView.getItem(position).get("hybh") == null ? "" : listView.getItem(position).get("hybh") + "";
		Intent intent = new Intent(this, ComWebViewPage.class);
		intent.putExtra("title", "货源详情");
		intent.putExtra("tag", "hy");
		intent.putExtra("sourceId", sourceId);
		intent.putExtra("czUserId",
				listView.getItem(position).get("userid") == null ? "" : listView.getItem(position).get("userid") + "");
		intent.putExtra("hyzt",
				listView.getItem(position).get("hyzt") == null ? "" : listView.getItem(position).get("hyzt") + "");
		intent.putExtra("url", "http://www.freight.example/android/iwly/viewHyxxInfo?sourceId=" + sourceId);
		startActivity(intent);
	}

	private void initData() {
		AjaxCallBack<Object> callBackInfo = new AjaxCallBack<Object>(GoodsSearchListActivity.this, false) {
			@Override
			public void onStart() {
				super.onStart();
				// Removing the old loading footer before adding a new one keeps a single progress
				// footer when requests follow each other.
				listView.removeFooterView(commonUtil.loadingLayout);
				listView.addFooterView(commonUtil.addFootBar(R.layout.publicloadingprogress));
				// Only a first-page request discards the rows and builds a new adapter that maps
				// the keys made in formatData to the item view ids; later pages append to the
				// existing data source.
				if (pageNum == 0) {
					listView.clearData();
					adapter = new CommonAdapter(GoodsSearchListActivity.this, R.layout.main_list_item, new String[] {
							"fromAddress", "toAddress", "hysmLabel", "time", "hylxr", "ms" }, new int[] {
							R.id.fromAddress, R.id.toAddress, R.id.remark, R.id.time, R.id.tel, R.id.tv_ms }, listView.getDataSource());
					listView.setDataSource(adapter);
				}
				// The increment happens when the request starts, so while a page is loading
				// pageNum already names the following page.
				pageNum += 1;
			}

			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				formatData(result + "");
				// isLoading is re-enabled only after the rows are added, so the next scroll stop
				// fetches the following page.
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
		// While a request is pending, calls from scrolling, the timer or a search result send
		// nothing and are not queued.
		if (isLoading) {
			goodsDal.listSearchGoods(pageNum, startCityNames, endCityNames, transType, goodsType, goodsName, endCity1Names,
					carlong, callBackInfo);
			isLoading = false;
		}
	}

	/**
	 * Derives the fields the adapter shows: fromAddress, toAddress, hysmLabel, ms and time.
	 */
	private void formatData(String jsonData) {
		List<Map<String, Object>> list = DataConvert.toConvertObjectList(jsonData, "sea_result");
		// The success flag is read from the first row only; a reply with no rows adds nothing.
		if (list != null && list.size() > 0 && list.get(0).get("success").equals("true")) {
			for (Map<String, Object> obj : list) {
				String hycfd = obj.get("hycfd") == null ? "" : obj.get("hycfd") + "";
				String hyddd = obj.get("hyddd") == null ? "" : obj.get("hyddd") + "";
				try {
					// Everything up to and including the first hyphen is cut off, so "Prov-City"
					// becomes "City"; a value without a hyphen is kept whole.
					if (hycfd.indexOf("-") > -1) {
						hycfd = hycfd.substring(hycfd.indexOf("-") + 1);
					}
					if (hyddd.indexOf("-") > -1) {
						hyddd = hyddd.substring(hyddd.indexOf("-") + 1);
					}
				} catch (Exception e) {
				}
				obj.put("fromAddress", hycfd);
				obj.put("toAddress", hyddd);
				String hysm = obj.get("hysm") == null ? "" : obj.get("hysm") + "";
				// hysmLabel is hysm with every '=' removed.
				hysm = hysm.replace("=", "");
				obj.put("hysmLabel", hysm);
				// With hyzl 10, hytj empty and clxx "9.6m", ms becomes "10吨、9.6m"; empty parts are
				// skipped, but a trailing separator stays when clxx is empty.
				String msgStr = "";
				String hyzl = obj.get("hyzl") == null ? "" : obj.get("hyzl") + "";
				if (!hyzl.equals("")) {
					msgStr += hyzl + "吨、";
				}
				String hytj = obj.get("hytj") == null ? "" : obj.get("hytj") + "";
				if (!hytj.equals("")) {
					msgStr += hytj + "立方米、";
				}
				String clxx = obj.get("clxx") == null ? "" : obj.get("clxx") + "";
				if (!clxx.equals("")) {
					msgStr += clxx;
				}
				obj.put("ms", msgStr);
				// A missing fbsj reaches DateUtil.getDate as the text "null".
				obj.put("time", DateUtil.getDate(obj.get("fbsj") + ""));
				listView.addItem(obj);
			}
			//取出总数量
			Map<String, String> countMap = DataConvert.toMap(jsonData);
			// The total is read from the top level of the same reply and shown in the title; a
			// missing total shows an empty count.
			if (countMap != null) {
				String totalCount = countMap.get("total") == null ? "" : countMap.get("total") + "";
				topTitle.setText("货源" + totalCount + "条");
			}
			// A single refresh after all rows of the page are appended.
			listView.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		switch (scrollState) {
		// Each time scrolling stops, another page is requested if none is pending; the position in
		// the list is not checked.
		case OnScrollListener.SCROLL_STATE_IDLE:
			//load more when scrolling stops
			initData();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A canceled search screen leaves filters and list unchanged; a result replaces all seven
		// filters, and an absent extra becomes null.
		if (RESULT_OK == resultCode && null != data) {
			startCityNames = data.getStringExtra("startCityNames");
			endCityNames = data.getStringExtra("endCityNames");
			endCity1Names = data.getStringExtra("endCity1Names");
			transType = data.getStringExtra("transType");
			goodsType = data.getStringExtra("goodsType");
			goodsName = data.getStringExtra("goodsName");
			carlong = data.getStringExtra("carlong");
			pageNum = 0;
			initData();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the quit confirmation instead of leaving; returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// AlertDialog提示框
			dialogUtil.showQuitDialogFromXML(getString(R.string.alert_dialog_finish_title),
					getString(R.string.alert_dialog_finish));
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending runnable stops the periodic refresh once the activity is gone.
		if (initDevHandler != null) {
			initDevHandler.removeCallbacks(loadDataRunnable);
		}
	}

	/**
	 * Created with the activity, so its messages run on the main thread; every message reloads
	 * from the first page whatever its what value.
	 */
	Handler initDevHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pageNum = 0;
			initData();
		}
	};
	/**
	 * Each run triggers one refresh and reposts itself sleepTimer later, so refreshes repeat every
	 * minute until onDestroy removes the runnable.
	 */
	Runnable loadDataRunnable = new Runnable() {
		@Override
		public void run() {
			initDevHandler.sendEmptyMessage(101);
			initDevHandler.postDelayed(loadDataRunnable, sleepTimer);
		}
	};

	/**
	 * 定时器方法，每隔一段时间刷新数据
	 */
	private void loadDataTimerListener() {
		// Removing any earlier post first keeps a single refresh chain if this is called again.
		if (initDevHandler != null) {
			initDevHandler.removeCallbacks(loadDataRunnable);
		}
		initDevHandler.postDelayed(loadDataRunnable, sleepTimer);
	}

	/**
	 * Fetches the rolling notices once and joins every header in dtNotices with a trailing space,
	 * so headers A and B give "A B "; if the reply cannot be read, the marquee keeps its text.
	 */
	private void loadData() {
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(GoodsSearchListActivity.this, false) {
			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				String jsonData = result + "";
				try {
					String linkHeaderStr =  "";
					List<Map<String, Object>> list = DataConvert.toConvertObjectList(jsonData, "dtNotices");
					if (list.get(0).get("success").equals("true")) {
						for (Map<String, Object> obj : list) {
							linkHeaderStr += obj.get("header") + " ";
						}
						marquee_txt.setText(linkHeaderStr);
					}
				} catch (Exception e) {
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				showToast(strMsg, false);
			}
		};
		goodsDal.getRollingNews(callBack);
	}
}
