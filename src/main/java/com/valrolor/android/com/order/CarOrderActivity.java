/*
 * Lists the user's orders page by page, filtered by two date buttons and a status spinner, through
 * OrderDal. initData calls listMyOrderByCz when the user's role id is "1" and listMyOrderByHZ
 * otherwise, passing the button texts and DDZT, and isLoading blocks a new request until the
 * current one ends. formatData turns each record into display columns, including a coloured HTML
 * status label, and a tap opens CarOrderDetail for the order. The adapter is handed mHandler, and
 * a SUCCESS_MSG on it reloads from page zero.
 */
package com.valrolor.android.com.order;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrolor.android.activity.CacheData;
import com.valrolor.android.activity.R;
import com.valrolor.android.activity.SystemCommon;
import com.valrolor.android.com.adapter.CommonAdapter;
import com.valrolor.android.com.dal.OrderDal;
import com.valrolor.android.com.entity.User;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.BaseActivity;
import com.jalnedex.nox.android.util.CommonUtil;
import com.jalnedex.nox.android.view.YListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarOrderActivity extends BaseActivity {

	private CommonAdapter adapter;
	int pageNum = 0;  //请求的页码
	/**
	 * Cleared when initData sends a request and set back to true by both callbacks; while false,
	 * initData does nothing.
	 */
	boolean isLoading = true; //是否允许发起新的加载请求
	SystemCommon systemCommon;
	User user;

	OrderDal orderDal;
	
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	
	@SetView(id = R.id.ztSpinner)
	Spinner ztSpinner;
	
	@SetView(id = R.id.listView, itemClick = "onViewItemClick")
	YListView listView;
	
	@SetView(id = R.id.startBtn, click = "onViewClick")
	Button startBtn;
	
	@SetView(id = R.id.endBtn, click = "onViewClick")
	Button endBtn; 
	
	@SetView(id = R.id.searchBtn, click = "onViewClick")
	Button searchBtn; 
	
	@SetView(id = R.id.backBtn, click = "onViewClick")
	Button backBtn;
	
	
	List<Map<String, String>> ztList;
	
	/**
	 * Receives the selected entry's title, not its id, so choosing the first entry sets it to
	 * "所有"; it stays empty until a selection arrives.
	 */
	String DDZT = ""; //状态
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_order_list);
		
		user = CacheData.getUser(this);
		orderDal = new OrderDal(this);
		topTitle.setText("我的订单");
		ztSpinner.setVisibility(View.VISIBLE);
		initSpinner();
		// The first request is sent from onCreate, so DDZT is still empty at that point.
		initData();
		systemCommon = new SystemCommon(this);
        systemCommon.initFooterMenu(3);
	}
	
	
	@Override
	public void onViewClick(View v) {
		super.onViewClick(v);
		if(v.getId() == R.id.backBtn){ 
			this.finish();
		}
		// initData sends the texts of startBtn and endBtn as the date range; getTime is given the
		// button itself.
		if(v.getId() == R.id.startBtn){ 
			commonUtil.getTime(startBtn);
		}
		
		if(v.getId() == R.id.endBtn){
			commonUtil.getTime(endBtn);
		}
		// Searching restarts at page 0, so onStart clears the rows and binds a new adapter.
		if(v.getId() == R.id.searchBtn){ 
			pageNum = 0;
			initData();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		commonUtil = new CommonUtil(this);
	}
	
	private void initSpinner(){
		// An entry with empty id and title "所有" is put at index 0, shifting the loaded statuses
		// down by one.
		ztList = orderDal.initZtData("1");
		Map<String, String> m = new HashMap<String, String>();
		m.put("id", "");
		m.put("title", "所有");
		ztList.add(0, m);
		SimpleAdapter ztAdapter = new SimpleAdapter(CarOrderActivity.this,
				ztList, android.R.layout.simple_spinner_item,
				new String[] { "title" },
				new int[] { android.R.id.text1 });
		ztAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ztSpinner.setPrompt("请选择订单状态");
		ztSpinner.setAdapter(ztAdapter);
		ztSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(
							AdapterView<?> parent,
							View view,
							int position, long l) {
						// Spinner positions index ztList directly, since the adapter shows that
						// same list.
						if(ztList!=null)
							DDZT = ztList.get(position).get("title");
					}

					@Override
					public void onNothingSelected(
							AdapterView<?> parent) {

					}
				});
	}
	
private void TestinitData(){
		
		
		adapter = new CommonAdapter(this, R.layout.goods_search_list_item, 
				new String[]{"fromToaddress","goodType","weight","remark", "name",  "time","tel"}, 
				new int[]{R.id.fromToaddress,R.id.goodType,R.id.weight,R.id.remark, R.id.name, R.id.time,R.id.tel},
				listView.getDataSource()
				);
		listView.setDataSource(adapter);
		
		for(int i=0; i<20; i++){
			Map<String, Object> map = new HashMap<String,Object>();
			
			map.put("id", ""+i);
			map.put("fromToaddress", "江苏省-盐城市-市辖区->江苏省-扬州市-市辖区");
			map.put("goodType", "钢材");
			map.put("weight","201吨");
			map.put("remark","说明:求货源");
			map.put("name","李明");
			map.put("time","2013/12/5/8:12:10");
			map.put("tel","1380000000"+i);
			
			listView.addItem(map);
		}
		
		listView.notifyDataSetChanged();
	}
	
	private void initData(){
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this,false) {
			@Override
			public void onStart() {
				super.onStart();
				listView.removeFooterView(commonUtil.loadingLayout);
				listView.addFooterView(commonUtil.addFootBar(R.layout.publicloadingprogress));
				if(pageNum == 0){ 
					listView.clearData();
					adapter = new CommonAdapter(CarOrderActivity.this, R.layout.goods_search_list_item, 
							new String[]{"fromToaddress","goodType","weight","remark", "name",  "time","tel","ddzt_label"}, 
							new int[]{R.id.fromToaddress,R.id.goodType,R.id.weight,R.id.remark, R.id.name, R.id.time,R.id.tel,R.id.ddztName},
							listView.getDataSource()
							);
					// The adapter is set up as an order list and given mHandler before it is
					// bound, so its SUCCESS_MSG reaches this activity.
					adapter.isOrder = true;
					adapter.mHandler = mHandler;
					adapter.setViewBinder();
					listView.setDataSource(adapter);
				}
				// The request already took pageNum by value, so the first load asks for page 0 and
				// leaves pageNum at 1.
				pageNum++;
			}
			
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				formatData(""+t); //格式化数据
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
      
		if(isLoading){
			// Role "1" uses the Cz listing; any other role id uses the HZ listing.
			if(user.getRoleId().equals("1")){
				orderDal.listMyOrderByCz(pageNum, startBtn.getText().toString(), endBtn.getText().toString(), DDZT, callBack);
			}else{
				orderDal.listMyOrderByHZ(pageNum, startBtn.getText().toString(), endBtn.getText().toString(), DDZT, callBack);
			}
			// Cleared only after a request is issued, so later calls are ignored until a callback
			// sets it true again.
			isLoading = false;
		}
	}
	
	/**
	 * 格式化数据，添加到ListView
	 */
	private void formatData(String val){
		List<Map<String, Object>> data = DataConvert.toConvertObjectList(val,"sea_result");
		Object success = data.get(0).get("success");
		if(!success.equals("true")){ 
			return;
		}
		
		for(Map<String, Object> map : data){
			// "#无", "#" and "-" are stripped in that order, and the arrow's '-' goes too, e.g.
			// "江苏省-盐城市#无" and "扬州市" give "江苏省盐城市>扬州市"; a null side appears as "null".
			String fromToaddress = map.get("hycfd")+"->"+map.get("hyddd");
			fromToaddress = fromToaddress.replaceAll("#无", "");
			fromToaddress = fromToaddress.replaceAll("#", "");
			fromToaddress = fromToaddress.replaceAll("-", "");
			map.put("fromToaddress", fromToaddress);
			
			map.put("goodType", map.get("hymc"));
			
			map.put("weight",map.get("hwlx"));
			map.put("remark","注意事项:"+map.get("zysx"));
			// Role "1" shows hylxr and hylxdh, role "2" shows cllxr and clllhm, and any other role
			// leaves name and tel unset.
			if(user.getRoleId().equals("1")){
				map.put("name",map.get("hylxr"));
				map.put("tel",map.get("hylxdh"));
			}
			if(user.getRoleId().equals("2")){
				map.put("name",map.get("cllxr"));
				map.put("tel",map.get("clllhm"));
			}
			
			// "待确认" and "无效订单" are red, "已确认" is #0044FD, "已结束" is #666, and any other value,
			// including "null", is #D38322.
			String ddzt = ""+map.get("ddzt");
			if(ddzt.equals("待确认") || ddzt.equals("无效订单")){
				map.put("ddzt_label", "<font color='red'>"+ddzt+"</font>");
			}else if(ddzt.equals("已确认")){
				map.put("ddzt_label", "<font color='#0044FD'>"+ddzt+"</font>");
			}else if(ddzt.equals("已结束")){
				map.put("ddzt_label", "<font color='#666'>"+ddzt+"</font>");
			}else{
				map.put("ddzt_label", "<font color='#D38322'>"+ddzt+"</font>");
			}
			
			
			map.put("time",map.get("scsj"));
			
			listView.addItem(map);
		}
		
		listView.notifyDataSetChanged();
	}
	
	@Override
	public void onViewItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		super.onViewItemClick(adapterView,view,position,id);
		try{ 
			// Values are read from the row's data by position; a missing ddbh or ddzt becomes
			// "null".
			String ddbh = ""+listView.getDataSource().get(position).get("ddbh");
			String ddzt = ""+listView.getDataSource().get(position).get("ddzt");
			
          	Intent it = new Intent(this,CarOrderDetail.class);
          	it.putExtra("title", "货单详情");
          	it.putExtra("orderId", ddbh);
          	it.putExtra("ddzt", ddzt); //订单状态
          	it.putExtra("url","http://www.freight.example/android/app/viewOrderInfo?sourceId="+ddbh);
          	
          	startActivity(it);
          }catch(Exception e){
          	e.printStackTrace();
          }
	}
	
	
	//收到10002消息时从第一页重新加载
	Handler mHandler = new Handler(){
		// Only SUCCESS_MSG is handled; with pageNum at 0, onStart clears and rebuilds the list,
		// provided no request is still pending.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CommonAdapter.SUCCESS_MSG:
				pageNum = 0;
				initData();
				break;
			}
		};
	};

}
