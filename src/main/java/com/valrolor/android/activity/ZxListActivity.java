/*
 * Shows a paged list of freight lines filtered by a departure and destination city, and refreshes
 * it from the first page every 60 seconds. initData sends one page request through goodsDal, and
 * its callback owns the paging state. onStart resets the list on page 0 and advances pageNum, and
 * onFailure steps it back. The isLoading flag lets only one request go out until its callback
 * returns. New pages load when scrolling stops, when search is tapped, and when the timer fires;
 * tapping a row opens ZxView for that line.
 */
package com.valrolor.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.valrolor.android.com.ZxView;
import com.valrolor.android.com.adapter.CommonAdapter;
import com.valrolor.android.com.dal.GoodsDal;
import com.valrolor.android.com.entity.User;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.view.YListView;

import java.util.List;
import java.util.Map;

public class ZxListActivity extends BaseSelectCityActivity implements AbsListView.OnScrollListener{
	/**
	 * The annotation's click and itemClick names bind these views to onViewClick and
	 * onViewItemClick below.
	 */
	@SetView(id = R.id.listView, itemClick = "onViewItemClick")
	YListView listView;
	/**
	 * 按业务需求定义控件
	 */
	@SetView(click = "onViewClick", id = R.id.backBtn)
	Button backBtn;
	@SetView(click = "onViewClick", id = R.id.searchBtn)
	Button searchBtn;
	@SetView(click = "onViewClick", id = R.id.cfd)
	Button cfd;
	@SetView(click = "onViewClick", id = R.id.ddd)
	Button ddd;
	@SetView(click = "onViewClick", id = R.id.editBtn)
	Button editBtn;	
	@SetView(id = R.id.topTitle)
	TextView topTitle;	
	GoodsDal goodsDal;
	
	private CommonAdapter adapter;
	/**
	 * The page number that the next request sends; it is 0 only for a reload that clears the list.
	 */
	int pageNum = 0;
	/**
	 * It starts true so that the first initData call in onCreate sends a request.
	 */
	boolean isLoading = true;
	User user;
	SystemCommon systemCommon;
	
	/**
	 * The refresh period in milliseconds: 60 * 1000 = 60 seconds.
	 */
	int sleepTimer = 60*1000;	
	Handler initDevHandler = new Handler() {
		// The message code is not checked, so any message restarts the list from page 0.
		public void handleMessage(Message msg) {
			pageNum = 0;
			initData();
		}
	};
	Runnable loadDataRunnable = new Runnable() {
		@Override
		public void run() {
			initDevHandler.sendEmptyMessage(101);
            // The runnable posts itself again, which keeps the refresh repeating until onDestroy
            // removes it.
            initDevHandler.postDelayed(loadDataRunnable,sleepTimer);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.zx_search_list);
		goodsDal = new GoodsDal(this);
		systemCommon = new SystemCommon(this);
		user = CacheData.getUser(this);
		backBtn.setVisibility(View.GONE);
		editBtn.setVisibility(View.VISIBLE);
		editBtn.setText("重  置");
		// The departure button starts with the cached user's city, and the destination starts as
		// 全国, which initData sends as an empty string.
		cfd.setText(user.getNewCity());
		ddd.setText("全国");
		topTitle.setText("专线");
		topTitle.setTextSize(18);		
		listView.setOnScrollListener(this);
		// The first load runs now, so the timer's first refresh comes 60 seconds later.
		initData();
		loadDataTimerListener();	
		systemCommon.initFooterMenu(1);
	}
	/**
	 * 按钮点击事件
	 */
	public void onViewClick(View v) {
		super.onViewClick(v);
		if (v.getId() == R.id.backBtn) {
			finish();
		}	
		if(v.getId() == R.id.searchBtn){
			topTitle.setText("专线");
			// Setting pageNum to 0 makes the next onStart rebuild the adapter over an empty list.
			pageNum=0;
			listView.clearData();
			initData();
		}
		if(v.getId() == R.id.cfd){
			Intent intent = new Intent(ZxListActivity.this, SelectCityActivity.class);
			// The button id doubles as the request code, so onActivityResult can tell which button
			// the chosen city belongs to.
			startActivityForResult(intent, R.id.cfd);
		}
		if(v.getId() == R.id.ddd){
			Intent intent = new Intent(ZxListActivity.this, SelectCityActivity.class);
			startActivityForResult(intent, R.id.ddd);
		}
		if(v.getId() == R.id.editBtn){
			// After a reset, both cities are sent as empty strings on the next search.
			cfd.setText("");
			ddd.setText("");
		}
	}

	/**
	 * 列表项点击事件
	 */
	public void onViewItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		super.onViewItemClick(parent, v, position, id);
		String zxbh;
		// A missing field becomes an empty string rather than the text "null".
		if(listView.getItem(position).get("zxbh")==null){
			zxbh="";
		}else{
			zxbh=""+listView.getItem(position).get("zxbh");
		}
		String phone;
		if(listView.getItem(position).get("zxphone")==null){
			phone="";
		}else{
			phone=""+listView.getItem(position).get("zxphone");
		}
		Intent intent = new Intent(ZxListActivity.this, ZxView.class);
		// ZxView reads these extras under the same keys, "zxbh" and "phone".
		intent.putExtra("zxbh", zxbh);
		intent.putExtra("phone", phone);
		startActivity(intent);
	}
	/**
	 * 初始化页面数据
	 */
	private void initData() {
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this, false) {
			public void onStart() {
				super.onStart();
				listView.removeFooterView(commonUtil.loadingLayout);
				listView.addFooterView(commonUtil.addFootBar(R.layout.publicloadingprogress));
				// Only a page-0 load clears the rows and binds a new adapter; later pages append
				// to the existing data source.
				if (pageNum == 0) {
					listView.clearData();
					adapter = new CommonAdapter(ZxListActivity.this, R.layout.main_zx_item,
							new String[] { "img","zxcfd","zxddd","zxname", "address","zxphone","countLab"},
							new int[] { R.id.img,R.id.fromAddress,R.id.toAddress,R.id.title, R.id.address, R.id.tel,R.id.count},
							listView.getDataSource());
					listView.setDataSource(adapter);
					adapter.isGridView = true;
					adapter.isTel = true;
					adapter.setViewBinder();
				}
				// The increment here and the decrement in onFailure keep pageNum pointing at the
				// page to fetch next.
				pageNum++;
			}
			/*
			 * 请求成功
			 * 
			 * @param result 服务器返回的数据
			 */
			public void onSuccess(Object result) {
				super.onSuccess(result);
				System.out.println(result.toString());
				formatData(result + "");
				// Reopening the gate lets the next scroll-stop or refresh send a request.
				isLoading = true;
				listView.removeFooterView(commonUtil.loadingLayout);
			};

			// 请求失败，eg:网络原因，服务器异常等
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				showToast(strMsg, false);
				listView.removeFooterView(commonUtil.loadingLayout);
				// 这一页没取到，下次还请求它
				pageNum--;
				isLoading = true;
			};
		};
		// While a request is outstanding, calls from scrolling or the timer send nothing.
		if(isLoading){
			String cfdstr;
			// Example: with cfd showing a city and ddd showing 全国, the city text and "" are sent.
			if(cfd.getText().toString().equals("全国")){
				cfdstr="";
			}else{
				cfdstr=cfd.getText().toString();
			}
			String dddstr;
			if(ddd.getText().toString().equals("全国")){
				dddstr="";
			}else{
				dddstr=ddd.getText().toString();
			}
			goodsDal.listSearchZx(pageNum, cfdstr, dddstr, callBack);
			isLoading = false;
		}
	}
	/**
	 * 根据需要重新整理接口返回的数据
	 * 
	 * @param strResult 服务器返回的数据
	 */
	@SuppressWarnings("unchecked")
	private void formatData(String strResult) {
		// The top-level map carries the totals for the title, and the rows are read separately
		// from the "dtZxs" array.
		Map map = DataConvert.toMap(strResult);
		if(map!=null){
			String tNum;
			if(map.get("tNum")==null){
				tNum="";
			}else{
				tNum=""+map.get("tNum");
			}
			String cNum;
			if(map.get("cNum")==null){
				cNum="";
			}else{
				cNum=""+map.get("cNum");
			}
			// Example: tNum 120 and cNum 10 give the title 专线(全国120条/本次10条).
			topTitle.setText("专线(全国"+tNum+"条/本次"+cNum+"条)");
		}
		List<Map<String, Object>> list = DataConvert.toConvertObjectList(
					strResult, "dtZxs");
		// Rows are appended only when the first row's success field is "true"; a reply with no rows adds nothing.
		if(list != null && list.size() > 0 && list.get(0).get("success").equals("true")){
			for (Map<String, Object> item : list) {
				// These keys fill the adapter columns address, countLab and img that were bound in
				// onStart.
				item.put("address", item.get("remark"));
				item.put("countLab", "浏览"+item.get("zxdjnum")+"次");
				// The image value is the site's base URL with the relative zxpic path appended.
				item.put("img", "http://www.freight.example/"+item.get("zxpic"));
				listView.addItem(item);	
			}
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
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		//滚动停止时加载数据
		if(scrollState==SCROLL_STATE_IDLE){
			initData();
		}		
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean f = false;
		// Back shows a quit dialog and consumes the event instead of closing the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK ) {
			dialogUtil.showQuitDialogFromXML(
					getString(R.string.alert_dialog_finish_title),
					getString(R.string.alert_dialog_finish));
			f = true;
		} else {
			f = super.onKeyDown(keyCode, event);
		}
		return f;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (initDevHandler != null) {
			// Removing the runnable ends the refresh chain, so no timer fires after the activity
			// is destroyed.
			initDevHandler.removeCallbacks(loadDataRunnable);
		}
	}
	/**
	 * 设置定时获取接口信息
	 */
	private void loadDataTimerListener() {
		// 每隔sleepTimer毫秒刷新一次列表
		if (initDevHandler != null) {
			// Any pending run is cleared first, so repeated calls keep a single refresh chain.
			initDevHandler.removeCallbacks(loadDataRunnable);
		}
		initDevHandler.postDelayed(loadDataRunnable, sleepTimer);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//下面的判断是看有无数据
		if (R.id.cfd == requestCode&&resultCode == RESULT_OK && data != null) {
			cfd.setText(data.getStringExtra("name"));
		}
		if (R.id.ddd == requestCode&&resultCode == RESULT_OK && data != null) {
			ddd.setText(data.getStringExtra("name"));
		}
	}
}
