/*
 * Shows the current user's posted entries in a paged list, fetched through MyDal and reshaped into
 * display columns for a CommonAdapter. onCreate wires the list and calls initData, whose callback
 * rebuilds the adapter when pageNum is 0, advances pageNum, and on success passes the raw reply to
 * formatData. A tap opens ComWebViewPage for the entry, and a long press on an entry whose hyzt is
 * "发布中" offers deletion through delInfo. Result codes 10 and 20 from the detail page, and a
 * SUCCESS_MSG reaching mHandler, either reload from page zero or update one row's status.
 */
package com.valrolor.android.com.my;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.valrolor.android.activity.CacheData;
import com.valrolor.android.activity.ComWebViewPage;
import com.valrolor.android.activity.R;
import com.valrolor.android.activity.SystemCommon;
import com.valrolor.android.com.IBase.IConfirmDialog;
import com.valrolor.android.com.IBase.NoxComUtil;
import com.valrolor.android.com.adapter.CommonAdapter;
import com.valrolor.android.com.dal.MyDal;
import com.valrolor.android.com.entity.User;
import com.valrolor.android.widget.AlwaysMarqueeTextView;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.BaseActivity;
import com.jalnedex.nox.android.util.CommonUtil;
import com.jalnedex.nox.android.util.DateUtil;
import com.jalnedex.nox.android.view.YListView;

import java.util.List;
import java.util.Map;

public class ShipInfoActivity extends BaseActivity {

	private CommonAdapter adapter;
	/**
	 * Holds the next page to ask for; it is bumped in onStart, so it reads 0 only before the first
	 * request after a reset.
	 */
	int pageNum = 0;  //请求的页码
	boolean isLoading = true; //是否允许发起新的加载请求
	SystemCommon systemCommon;
	User user;
	MyDal mydal;

	@SetView(id = R.id.marquee_txt, click="onViewClick")
	AlwaysMarqueeTextView marquee_txt;
	
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	
	@SetView(id = R.id.listView, itemClick = "onViewItemClick", itemLongClick="onViewItemLongClick")
	YListView listView;

	
	@SetView(id = R.id.backBtn, click = "onViewClick")
	Button backBtn;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_shipinfo_list);
		// The back button is hidden, and the hardware back key is handled in onKeyDown instead.
		backBtn.setVisibility(View.GONE);
		
		user = CacheData.getUser(this);
		mydal = new MyDal(this);
		topTitle.setText("我的信息");
        systemCommon = new SystemCommon(this);
        systemCommon.initFooterMenu(2);
		initListView(); //初始化ListView
		initData();
	}
	
	
	@Override
	public void onViewClick(View v) {
		super.onViewClick(v);
		if(v.getId() == R.id.backBtn){ 
			this.finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The callbacks in initData read commonUtil for the loading footer.
		commonUtil = new CommonUtil(this);
	}
	
	private void initData(){
		
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this,false) {
			@Override
			public void onStart() {
				super.onStart();
				// Any footer left from an earlier request is removed before a fresh loading footer
				// is added.
				listView.removeFooterView(commonUtil.loadingLayout);
				listView.addFooterView(commonUtil.addFootBar(R.layout.publicloadingprogress));
				// On page 0 the rows are cleared and a new adapter is bound, pairing the seven
				// keys with the seven view ids by position, e.g. "hysmLabel" with R.id.remark and
				// "ms" with R.id.tv_ms; formatData writes these keys.
				if(pageNum == 0){ 
					listView.clearData();
					adapter = new CommonAdapter(ShipInfoActivity.this, R.layout.ship_info_item, 
							new String[]{"fromAddress","toAddress","hysmLabel","time", "hylxr", "ms" ,"hyzt"}, 
							new int[]{R.id.fromAddress,R.id.toAddress,R.id.remark,R.id.time, R.id.tel, R.id.tv_ms , R.id.hyzt},
							listView.getDataSource()
							);
					listView.setDataSource(adapter);
				}
				// The request already took pageNum by value at the getShipInfoList call, so the
				// first load asks for page 0 and leaves pageNum at 1.
				pageNum++;
			}
			
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				// The reply is turned into a string before parsing; a null reply becomes "null".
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
      
	
		mydal.getShipInfoList(pageNum, callBack);
		
	
	}
	

	
	/**
	 * 格式化数据，添加到ListView
	 */
	private void formatData(String val){
		// Expects at least one record in "sea_result"; the first record's success value must equal
		// "true" or no row is added.
		List<Map<String, Object>> data = DataConvert.toConvertObjectList(val,"sea_result");
		Object success = data.get(0).get("success");
		if(!success.equals("true")){ 
			return;
		}
		for(Map<String, Object> map : data){
			String goodCfd = "";
			String goodDdd = "";
			if(map.get("hycfd")==null){
				goodCfd = "";
			}else{
				goodCfd = ""+map.get("hycfd");
			}
			if(map.get("hyddd")==null){
				goodDdd = "";
			}else{
				goodDdd = ""+map.get("hyddd");
			}
            
            try{
            	// Keeps only the text after the first '-', e.g. "江苏省-盐城市" becomes "盐城市" and
            	// "A-B-C" becomes "B-C".
            	if(goodCfd.indexOf("-")>-1){
            		goodCfd =  goodCfd.substring(goodCfd.indexOf("-")+1);
            	}
            	if(goodDdd.indexOf("-")>-1){
            		goodDdd =  goodDdd.substring(goodDdd.indexOf("-")+1);
            	}
            }catch(Exception e){
            	
            }
            
			map.put("fromAddress", goodCfd);
			map.put("toAddress", goodDdd);
			

			String hysm = ""; //货源说明
			
			if(map.get("hysm")==null){
				hysm = "";
			}else{
				hysm = ""+map.get("hysm");
			}
			
			// Every '=' is dropped from hysm before it becomes the remark label.
			hysm = hysm.replace("=", "");
			map.put("hysmLabel",  hysm);
			
			String hyzl = "", hytj="", clxx="";
			String sms = "";
			
			if(map.get("hyzl")==null){
				hyzl = "";
			}else{
				hyzl = ""+map.get("hyzl");
			}
			
			// The ms column joins the non-empty parts, e.g. hyzl "20", hytj empty and clxx "X"
			// give "20吨、X"; with clxx empty the result is "20吨、".
			if(!hyzl.equals("")){
				sms += hyzl+"吨、";
			}
			
			if(map.get("hytj")==null){
				hytj = "";
			}else{
				hytj = ""+map.get("hytj");
			}
			if(!hytj.equals("")){
				sms += hytj+"立方米、";
			}
			
			if(map.get("clxx")==null){
				clxx = "";
			}else{
				clxx = ""+map.get("clxx");
			}
			if(!clxx.equals("")){
				sms += clxx;
			}
			
			map.put("ms", sms);
			
			// fbsj, stringified, is formatted by DateUtil into the time column.
			map.put("time", DateUtil.getDate(""+map.get("fbsj")));
			
			listView.addItem(map);
		}
		// Rows are appended one by one and the list is refreshed once after the batch.
		listView.notifyDataSetChanged();
		

	}
	
	@Override
	public void onViewItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		super.onViewItemClick(adapterView,view,position,id);
		try{
			String hybh = "";
			// A missing hybh is sent as an empty sourceId.
			if(listView.getItem(position).get("hybh") == null){
				hybh = "";
			}else{
				hybh = ""+listView.getItem(position).get("hybh");
			}
          	Intent it = new Intent(this,ComWebViewPage.class);
          	it.putExtra("title", "货源详情");
          	it.putExtra("tag","hy");
          	it.putExtra("sourceId", hybh);
          	it.putExtra("czUserId", listView.getItem(position).get("userid")==null?"":(""+listView.getItem(position).get("userid")));
          	it.putExtra("hyzt", (listView.getItem(position).get("hyzt")==null?"":(""+listView.getItem(position).get("hyzt"))));
          	it.putExtra("url", "http://www.freight.example/android/app/viewHyxxInfo?sourceId="+hybh);
          	it.putExtra("wdxx", true);
          	it.putExtra("pos",position);
          	// Request code 5 is not checked on return; onActivityResult switches on the result
          	// code alone and, for 20, reads the pos extra from the returned intent.
          	startActivityForResult(it, 5);
          }catch(Exception e){
          	e.printStackTrace();
          }
	}
	
	
	private void initListView(){
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
				try{
					// A row without hyzt throws here, the empty catch swallows it, and no dialog
					// is shown.
					String hyzt = listView.getItem(pos).get("hyzt").toString();
					if(hyzt.equals("发布中")){
						final String hybh = listView.getItem(pos).get("hybh").toString();
						NoxComUtil.getInstance().showConfirmDialog(ShipInfoActivity.this, "系统提示", "是否确认删除该信息？", new IConfirmDialog() {
							
							@Override
							public void onConfirm() {
								delInfo(hybh, pos);
							}
							
							@Override
							public void onCancel() {
								
							}
						});
					}
				}catch(Exception e){
					
				}
				// Returning true consumes the long press so it is not also handled as a plain
				// click.
				return true;
			}
		});
	}
	
	
	private void delInfo(String hybh, final int pos){
		AjaxCallBack<String> callBack = new AjaxCallBack<String>(this,false) {
			@Override
			public void onStart() {
				super.onStart();
			}
			
			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				System.out.println(t);
				try{
					Map<String, String> map = DataConvert.toMap(t);
					if(map.get("success")==null){
						
					}else{
						// A "true" success reloads from page zero; msg is shown whenever success
						// is present, nothing is shown when it is absent, and a parse error shows
						// "删除失败！".
						if(map.get("success").equals("true")){
							reloadData();
						}
						showToast(map.get("msg"), false);
					}
				}catch(Exception e){
					showToast("删除失败！", false);
				}
			}
			
			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				showToast(strMsg, false);
			}
		};
		
		mydal.doRemoveHyxx(hybh, callBack);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Code 10 refetches everything; code 20 marks row pos as "已成交" locally without a request,
		// and a missing pos yields -1 and changes nothing.
		switch (resultCode) {
		case 10:
			reloadData();
			break;
		case 20:
			int pos  = data.getIntExtra("pos", -1);
			if(pos != -1){
				listView.setItemColumn(pos,"hyzt", "已成交");
				listView.notifyDataSetChanged();
			}
			break;
		}
	}
	
	
	/**
	 * pageNum is reset so initData's onStart also clears the rows and binds a new adapter.
	 */
	private void reloadData(){ 
		listView.clearData();
		pageNum = 0;
		initData();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed and shows the quit dialog instead of finishing at once.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			dialogUtil.showQuitDialogFromXML(getString(R.string.alert_dialog_finish_title),getString(R.string.alert_dialog_finish));
			return true;
		}else{
			return super.onKeyDown(keyCode,event);
		}
	}
	
	
	//收到10002消息时从第一页重新加载
	Handler mHandler = new Handler(){
		// Only SUCCESS_MSG is handled; resetting pageNum lets onStart clear and rebuild the list.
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
