/*
 * Shows the signed-in user's cars as a paged list, fetching each page with CarDal.listMyCar and
 * appending its rows to the YListView. onResume starts from page 0, and every stop of scrolling
 * asks for the next page. pageNum and isLoading are shared by onResume, the scroll listener and
 * the request callbacks, so only one request runs at a time. Tapping a row opens CarManageEdit for
 * that car, and the edit button opens CarManagePublish.
 */
package com.valrolor.android.com.car;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolor.android.activity.R;
import com.valrolor.android.com.adapter.CommonAdapter;
import com.valrolor.android.com.dal.CarDal;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.BaseActivity;
import com.jalnedex.nox.android.view.YListView;

import java.util.List;
import java.util.Map;

public class CarManageList extends BaseActivity implements OnScrollListener {
	
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	@SetView(id = R.id.listView,itemClick="onViewItemClick")
	YListView listView;
	@SetView(id = R.id.footerMenu)
	LinearLayout footerMenu;
	@SetView(click = "onViewClick" ,id=R.id.backBtn)
	Button backBtn;
	@SetView(click = "onViewClick" ,id=R.id.editBtn)
	Button editBtn;
	
	CarDal carDal;
	
	CommonAdapter	adapter;

	/**
	 * Page index sent with the next listMyCar call; onResume resets it to 0.
	 */
	int pageNum = 0;

	/**
	 * True means no list request is pending. initData sends only when it is true and then clears
	 * it, and both callbacks set it again, so it starts true to let the first onResume load.
	 */
	boolean isLoading = true;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_search_list);
		topTitle.setText("车辆管理");
		editBtn.setVisibility(View.VISIBLE);
		editBtn.setText("发布车辆");
		carDal = new CarDal(this);
		listView.setOnScrollListener(this);
		footerMenu.setVisibility(View.GONE); //底部的菜单
	}

	@Override
	public void onViewClick(View v) {
		super.onViewClick(v);
		if (v.getId() == R.id.backBtn) {
			this.finish();
		}
		if (v.getId() == R.id.editBtn) {
			Intent intent = new Intent(this, CarManagePublish.class);
			startActivity(intent);
		}
	}

	@Override
	public void onViewItemClick(AdapterView<?> parent, View view,
			int position, long id) {
		super.onViewItemClick(parent, view, position, id);
		Intent intent = new Intent(this, CarManageEdit.class);
		// Concatenating with "" turns a missing "clbh" into the text "null" rather than throwing.
		intent.putExtra("carId", (listView.getItem(position).get("clbh") )+ "");
		startActivity(intent);
	}

	private void initData() {
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(CarManageList.this, false) {
			@Override
			public void onStart() {
				super.onStart();
				listView.removeFooterView(commonUtil.loadingLayout); 
				listView.addFooterView(commonUtil.addFootBar(R.layout.publicloadingprogress));
				// Only a first-page load rebuilds the adapter over the list's data source. Later
				// pages append to the same source through formatData.
				if (pageNum == 0){
					listView.clearData();
					adapter = new CommonAdapter(CarManageList.this, R.layout.car_manage_list_item, new String[]{"clgsd", "cphm", "czzl_lab", "clcd_lab", "cllxr", "clllhm"}, new int[]{R.id.fromToaddress, R.id.carNo, R.id.weight, R.id.carLong, R.id.name, R.id.tel}, listView.getDataSource());
					listView.setDataSource(adapter);
				}
				// This is incremented at request start, so the next call asks for the following
				// page. For example, page 0 is sent and the next scroll sends page 1. A failed
				// request takes it back, so the next call asks for the failed page again.
				pageNum++;
			}
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				formatData(result + "");
				isLoading = true;
				listView.removeFooterView(commonUtil.loadingLayout);
			}
			@Override
			public void onFailure(Throwable throwable, String message) {
				super.onFailure(throwable, message);
				showToast(message, false);
				listView.removeFooterView(commonUtil.loadingLayout); 
				isLoading = true;
				pageNum--;
			}
		};
		if (isLoading) {
			carDal.listMyCar(pageNum, callBack);
			isLoading = false;
		}
	}

	private void formatData(String data) {
		List<Map<String, Object>> list = DataConvert
				.toConvertObjectList(data,"sea_result");
		// Success is judged only from the first parsed row's "success" field. A reply with no rows
		// adds nothing.
		if (list != null && list.size() > 0 && list.get(0).get("success").equals("true")) {
			for (Map<String, Object> map : list) {
				// Display labels are the raw value plus a unit suffix, for example clcd 9.6 gives
				// "9.6米"; the adapter binds these labels, not the raw fields.
				map.put("clcd_lab", map.get("clcd") + "米");
				map.put("czzl_lab", map.get("czzl") + "吨");
				listView.addItem(map);
			}
			if (list.size() > 0) {
				// The publish button disappears as soon as any page adds at least one car.
				editBtn.setVisibility(View.GONE);
			}
			listView.notifyDataSetChanged();
		}

	}

	protected void onResume() {
		super.onResume();
		// A resume while a request is pending keeps the current page and rows; otherwise the list
		// restarts from page 0.
		if (this.isLoading) {
			pageNum = 0;
			listView.clearData();
			initData();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Scroll position is not checked, so stopping anywhere requests the next page unless a
		// request is already pending.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE ) {
			initData();
		}
	}
}
