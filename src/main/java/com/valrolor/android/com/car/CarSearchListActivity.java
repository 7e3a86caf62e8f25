package com.valrolor.android.com.car;

import android.content.Intent;
import android.os.Bundle;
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
import com.valrolor.android.com.dal.CarDal;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.BaseActivity;
import com.jalnedex.nox.android.util.DateUtil;
import com.jalnedex.nox.android.view.YListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search results for car sources, loaded one page at a time with the filters chosen on
 * CarSearchActivity.
 */
public class CarSearchListActivity extends BaseActivity implements
		OnScrollListener {
	@SetView(id = R.id.listView, itemClick = "onViewItemClick")
	YListView listView;
	@SetView(click = "onViewClick", id = R.id.backBtn)
	Button backBtn;
	@SetView(click = "onViewClick", id = R.id.editBtn)
	Button editBtn;
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	CarDal carDal;
	private CommonAdapter adapter;
	/**
	 * The filters are empty until CarSearchActivity returns a result, so the first load runs with
	 * no filters.
	 */
	private String startCityNames = "";
	private String endCityNames = "";
	private String cylx = "";
	private String cllx = "";
	private String clzk = "";
	/**
	 * This is the page number sent with the next request. onStart raises it, so the first request
	 * asks for page 0 and the next for page 1. A failed request lowers it again, so that page is
	 * asked for once more.
	 */
	int pageNum = 0;
	/**
	 * True means no list request is in flight. initData sends a request only while this is true,
	 * and the success and failure handlers set it back.
	 */
	boolean isLoading = true;
	SystemCommon systemCommon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		carDal = new CarDal(this);
		setContentView(R.layout.car_search_list);
		topTitle.setText("找车源");
		editBtn.setVisibility(View.VISIBLE);
		editBtn.setText("搜索条件");
		listView.setOnScrollListener(this);
		initData();
		systemCommon = new SystemCommon(this);
		systemCommon.initFooterMenu(1); 
	}

	@Override
	public void onViewClick(View v) {
		super.onViewClick(v);
		if (v.getId() == R.id.backBtn) {
			finish();
		}
		if (v.getId() == R.id.editBtn) {
			Intent intent = new Intent(this, CarSearchActivity.class);
			startActivityForResult(intent, 12001);
		}
	}

	@Override
	public void onViewItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		super.onViewItemClick(parent, v, position, id);
		Map<String, Object> map = listView.getItem(position);
		String sourceId = "" + map.get("cybh");
		Intent intent = new Intent(this, ComWebViewPage.class);
		intent.putExtra("title", "车源详情");
		intent.putExtra("tag", "car");
		intent.putExtra("sourceId", sourceId);
		intent.putExtra("url",
				"http://www.freight.example/android/iwly/viewCyClxxInfo?sourceId="
						+ sourceId);
		startActivity(intent);
	}

	private void TestinitData() {
		adapter = new CommonAdapter(this, R.layout.car_search_list_item,
				new String[] { "fromToaddress", "carNo", "carType", "weight",
						"carLong", "remark", "name", "time", }, new int[] {
						R.id.fromToaddress, R.id.carNo, R.id.carType,
						R.id.weight, R.id.carLong, R.id.remark, R.id.name,
						R.id.time }, listView.getDataSource());
		listView.setDataSource(adapter);
		for (int i = 0; i < 20; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", i + "");
			map.put("fromToaddress",
					"江苏省-盐城市-市辖区->江苏省-扬州市-市辖区");
			map.put("carNo", "苏A12345");
			map.put("carType", "回程车");
			map.put("weight", "15吨");
			map.put("carLong", "7.7米");
			map.put("remark", "说明:求货源");
			map.put("name", "王明");
			map.put("time", "2013/12/5/8:12:10");
			listView.addItem(map);
		}
		listView.notifyDataSetChanged();
	}

	/**
	 * Requests the page numbered pageNum, unless an earlier request is still pending.
	 */
	private void initData() {
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this, false) {
			@Override
			public void onStart() {
				super.onStart();
				listView.removeFooterView(commonUtil.loadingLayout);
				listView.addFooterView(commonUtil.addFootBar(R.layout.publicloadingprogress));
				// Page 0 means a fresh search. The old rows are cleared and the adapter is rebuilt
				// before any new rows arrive.
				if (pageNum == 0) {
					listView.clearData();

					// formatData fills these keys from the server fields. clllhm is bound to the
					// tel view as it comes from the server.
					String[] keys = new String[] { "fromAddress", "toAddress",
							"remark", "time", "clllhm", };

					int[] values = new int[] { R.id.fromAddress, R.id.toAddress,
							R.id.remark, R.id.time, R.id.tel, };

					adapter = new CommonAdapter(CarSearchListActivity.this,
							R.layout.main_list_item, keys, values,
							listView.getDataSource());
					listView.setDataSource(adapter);
				}
				pageNum++;
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				// pageNum is back at 0 only when new filters came while this page was pending: its
				// rows are stale, so they are dropped and the new search is sent.
				if (pageNum == 0) {
					isLoading = true;
					initData();
					return;
				}
				formatData(t + "");
				isLoading = true;
				listView.removeFooterView(commonUtil.loadingLayout);
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				showToast(strMsg, false);
				listView.removeFooterView(commonUtil.loadingLayout);
				isLoading = true;
				if (pageNum > 0) pageNum--; else initData();
			}
		};
		if (isLoading) {
			carDal.listCarSource(pageNum, startCityNames, endCityNames, cylx,
					cllx, clzk, callBack);
			isLoading = false;
		}
	}

	/**
	 * The success flag is read from the first row and applies to the whole page. When it is not
	 * "true", or the reply has no rows, no rows are added.
	 */
	private void formatData(String str) {
		List<Map<String, Object>> listMap = DataConvert.toConvertObjectList(
				str, "sea_result");
		if (listMap != null && listMap.size() > 0 && listMap.get(0).get("success").equals("true")) {
			for (Map<String, Object> map : listMap) {
				map.put("fromAddress", map.get("cycfd"));
				map.put("toAddress", map.get("cyddd"));
				map.put("remark", map.get("cysm"));
				map.put("time", DateUtil.getDate(map.get("fbsj") + ""));
				listView.addItem(map);
			}
			listView.notifyDataSetChanged();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	// Loads the next page once scrolling has stopped
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			initData();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RESULT_OK == resultCode) {
			if (data != null) {
				startCityNames = data.getStringExtra("startCityNames");
				endCityNames = data.getStringExtra("endCityNames");
				cylx = data.getStringExtra("cylx");
				cllx = data.getStringExtra("cllx");
				clzk = data.getStringExtra("clzk");
				// Resetting the page makes the next onStart clear the list, so the new filters
				// replace the old results. While a page is pending, its reply sends the new search.
				pageNum = 0;
				initData();
			}
		}
	}
}
