/*
 * Lets the user pick a vehicle owner and one of that owner's vehicle entries, then submits an
 * order for the item whose id arrived as the intent's "id" extra (kept in HYBH). The top list is
 * paged by initData, which sends pageNum and HYBH to GoodsDal.listCarMain and appends rows through
 * formatData. Tapping a top row stores userId and calls initCarData("1") to fill the lower list.
 * The two mode buttons switch loadType between "1" (vehicles of the chosen owner) and "2" (the
 * signed-in user's followed vehicles, with the top list hidden). Tapping a lower row sets CYBH and
 * CZID, which postData sends.
 */
package com.valrolor.android.com.goods;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.valrolor.android.activity.CacheData;
import com.valrolor.android.activity.R;
import com.valrolor.android.com.adapter.CommonAdapter;
import com.valrolor.android.com.dal.GoodsDal;
import com.valrolor.android.com.entity.User;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.BaseActivity;
import com.jalnedex.nox.android.view.YListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectOrderUser extends BaseActivity  implements AbsListView.OnScrollListener {
	@SetView(id=R.id.topTitle)
	TextView topTitle;
	@SetView(id=R.id.listView,itemClick="onViewItemClick")
	YListView listView;
	@SetView(id=R.id.listView1,itemClick="onViewItemClick1")
	YListView listView1;
	@SetView(id=R.id.showMsg)
	TextView showMsg;
	/**
	 * Counts page requests started by initData; onStart reads it before incrementing, so the first
	 * request sends 0 and later ones send 1, 2 and so on.
	 */
	int pageNum=0;
	/**
	 * True means no page request is in flight: initData clears it when sending and both callbacks
	 * set it back, so idle-scroll events during a load send nothing.
	 */
	boolean isLoading=true;
	@SetView(id=R.id.backBtn,click="onViewClick")
	Button backBtn;
	@SetView(id=R.id.submitBtn,click="onViewClick")
	Button submitBtn;
	
	private CommonAdapter adapter;
	private CommonAdapter cadapter;
	@SetView(id=R.id.editBtn,click="onViewClick")
	Button editBtn;
	@SetView(id=R.id.gzBtn,click="onViewClick")
	Button gzBtn;
	@SetView(id=R.id.allBtn,click="onViewClick")
	Button allBtn;
	GoodsDal goodsDal;
	
	private User user;
	private String HYBH="";
	private String CYBH="";
	private String userId="";
	/**
	 * Stays empty until a lower-list row is picked; submit refuses to post while it is empty.
	 */
	private String CZID="";
	
	/**
	 * Decides in onViewItemClick1 where CZID and userName come from; it starts at "1", matching
	 * the followed-vehicles button being the inactive one.
	 */
	private String loadType="1";
	private String userName="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_order_user_list);
		topTitle.setText("查找车主");
		listView.setOnScrollListener(this);
		goodsDal=new GoodsDal(this);
		user=CacheData.getUser(this);
		HYBH=getIntent().getStringExtra("id");
		
		// initData binds cadapter to listView inside its onStart callback, so the top list's
		// adapter is created there rather than here.
		initData();
		// Rows added by initCarData keep the server's own keys, so this adapter binds CPHM, XSLX,
		// CYCFD and CYDDD directly with no renaming step.
		adapter=new CommonAdapter(this, R.layout.select_order_usercar_item, new String[]{"CPHM","XSLX","CYCFD","CYDDD"}, new int[]{R.id.carNo,R.id.carType,R.id.cycfd,R.id.cyddd}, listView1.getDataSource());
		listView1.setDataSource(adapter);
	}
	@Override
	public void onViewClick(View view) {
		super.onViewClick(view);
		if(view.getId()==R.id.backBtn){
        	finish();
        }
		if(view.getId()==R.id.submitBtn){
        	if(CZID.equals("")){
        		showToast("请先选择车源然后再提交!",false);
        		return;
        	}
        	postData();
        }
		// Switches back to per-owner mode: shows the owner list and empties the lower list; CZID
		// is not cleared here, so an earlier pick can still be submitted.
		if(view.getId()==R.id.gzBtn){
			gzBtn.setBackgroundColor(Color.WHITE);
        	gzBtn.setEnabled(false);
        	
        	allBtn.setBackgroundResource(R.drawable.img_btn_grays);
        	allBtn.setEnabled(true);
        	loadType="1";
        	listView.setVisibility(View.VISIBLE);
        	listView1.clearData();
        	listView1.notifyDataSetChanged();
        }
		// Hides the owner list and loads followed vehicles for the signed-in user's id instead of
		// a picked owner.
		if(view.getId()==R.id.allBtn){
			allBtn.setBackgroundColor(Color.WHITE);
        	allBtn.setEnabled(false);
        	
        	gzBtn.setBackgroundResource(R.drawable.img_btn_grays);
        	gzBtn.setEnabled(true);
        	
        	listView.setVisibility(View.GONE);
        	loadType="2";
        	userId=user.getUserId();
        	initCarData("2");
        }
		
		
	}
	@Override
	public void onViewItemClick(AdapterView<?> adapterView, View view,int position, long id) {
		super.onViewItemClick(adapterView, view, position, id);
		try{
			// The userId and realName keys are copies that formatData makes from NAME and
			// TRUENAME; any exception here is printed and the tap ignored.
			userId=""+listView.getDataSource().get(position).get("userId");
			userName=""+listView.getDataSource().get(position).get("realName");
			initCarData("1");
		
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	public void onViewItemClick1(AdapterView<?> adapterView, View view,int position, long id) {
		super.onViewItemClick(adapterView, view, position, id);
		CYBH=""+listView1.getItem(position).get("CYBH");
		// In mode "1" the owner is the one picked in the top list; in mode "2" each row carries
		// its own USER_NAME and USERID.
		if(loadType.equals("1")){
			CZID=userId;
		}else{
			userName=""+listView1.getItem(position).get("USER_NAME");
			CZID=""+listView1.getItem(position).get("USERID");
		}
		String CPHM=""+listView1.getItem(position).get("CPHM");
		
		showMsg.setText("你选择了车主:"+userName+",车牌号:"+CPHM);
		
	}
	private void TestinitData(){
		cadapter=new CommonAdapter(this, R.layout.select_order_user_item, new String[]{"name","tel"}, new int[]{R.id.name,R.id.tel}, listView.getDataSource());
		listView.setDataSource(cadapter);
		for(int i=0;i<20;i++){
			Map<String,Object> map=new HashMap<String, Object>();
			map.put("id", i+"");
			map.put("name", "测试用户");
			map.put("tel", "000000000");
		
			listView.addItem(map);
		}
		listView.notifyDataSetChanged();
	}
	/**
	 * The parameter shadows the loadType field, so callers pass the mode explicitly; "1" lists one
	 * owner's vehicles, anything else lists followed vehicles.
	 */
	private void initCarData(String loadType){
		AjaxCallBack<Object> ajaxCallBack=new AjaxCallBack<Object>(this, false){

			@Override
			public void onStart() {
				super.onStart();
				// Empties the lower list before each request so rows from a previous owner or mode
				// never mix with the new result.
				listView1.clearData();
				listView1.notifyDataSetChanged();
			}

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
			}

			@Override
			public void onSuccess(Object obj) {
				super.onSuccess(obj);
				if(obj!=null){
					List<Map<String,Object>> list=DataConvert.toConvertObjectList(obj+"", "sea_result");
					// Only the first element's "success" value is checked; when it is not "true"
					// the list stays empty as cleared in onStart.
					if(list != null && list.size() > 0 && list.get(0).get("success").equals("true")){
						for(Map<String,Object> map:list){
							listView1.addItem(map);
						}
						listView1.notifyDataSetChanged();
						
					}
				}
			}
			
		};
		if(loadType.equals("1")){
			goodsDal.listCarByUser(userId, ajaxCallBack);
		}else{
			goodsDal.listMyGzCarByUser(userId,"","",ajaxCallBack);
		}
		
	}
	
	private void initData(){

		AjaxCallBack<Object> ajaxCallBack=new AjaxCallBack<Object>(this, false){
	
			@Override
			public void onStart() {
				super.onStart();
				// Removing before adding keeps at most one loading bar; both callbacks remove it
				// again.
				listView.removeFooterView(commonUtil.loadingLayout);
				listView.addFooterView(commonUtil.addFootBar(R.layout.publicloadingprogress));
				// Only the first page builds and binds the adapter over listView's own data
				// source; later pages just append to that same list.
				if(pageNum==0){
					cadapter=new CommonAdapter(SelectOrderUser.this, R.layout.select_order_user_item, new String[]{"realName","tel"}, new int[]{R.id.name,R.id.tel}, listView.getDataSource());
					listView.setDataSource(cadapter);
				}
				pageNum++;
			}
	
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				listView.removeFooterView(commonUtil.loadingLayout);
				isLoading=true;
			}
	
			@Override
			public void onSuccess(Object obj) {
				super.onSuccess(obj);
				if(obj!=null){
					formatData(obj+"");
				}
				listView.removeFooterView(commonUtil.loadingLayout);
				isLoading=true;
			}
			
		};
		// While a request is pending this call does nothing and pageNum is unchanged.
		if(isLoading){
			goodsDal.listCarMain(pageNum,HYBH, "0",ajaxCallBack);
			isLoading=false;
		}
		
	
	}
	private void postData(){
		AjaxCallBack<Object> ajaxCallBack=new AjaxCallBack<Object>(this, false){
	
			@Override
			public void onStart() {
				super.onStart();
				// Disabled while the order is in flight so a second tap cannot post a duplicate;
				// every outcome re-enables it.
				submitBtn.setEnabled(false);
				submitBtn.setText("正在提交...");
			}
	
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				showToast("提交失败，请重试",false);
				submitBtn.setEnabled(true);
				submitBtn.setText("请重试...");
				
			}
	
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object obj) {
				super.onSuccess(obj);
				Map<String,String> map=DataConvert.toMap(obj+"");
				if(map!=null){
					if("true".equals(map.get("success"))){
						showToast("订单已生成!",false);
						
						Intent intent=new Intent(SelectOrderUser.this,GoodsSourceManageList.class);
						// CLEAR_TOP returns to an existing GoodsSourceManageList instance if it is
						// on the stack, dropping activities above it; finish also closes this
						// screen.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP); 
						startActivity(intent);
						finish();
					}else{
						showToast("提交失败，请重试",false);
						submitBtn.setText("请重试...");
						
					}
				}else{
					showToast("提交失败，请重试",false);
					submitBtn.setText("请重试...");
					
				}
				submitBtn.setEnabled(true);
			}
			
		};
		
		// Sends the item id from the intent, the chosen vehicle's CYBH, the owner id CZID and the
		// signed-in user's id.
		goodsDal.postOrder(HYBH,CYBH,CZID,user.getUserId(),ajaxCallBack);
	}
	/**
	 * Copies NAME, TRUENAME and PHONE into the userId, realName and tel keys; a row with NAME "a"
	 * and TRUENAME "b" gets userId "a" and realName "b".
	 */
	private void formatData(String Json){
		List<Map<String,Object>> list=DataConvert.toConvertObjectList(Json, "sea_result");
		if(list != null && list.size() > 0 && list.get(0).get("success").equals("true")){
			Map<String,Object> map;
			for(int i=0;i<list.size();i++){
				map=list.get(i);
				map.put("userId", map.get("NAME"));
				map.put("realName", map.get("TRUENAME"));
				map.put("tel", map.get("PHONE"));
				listView.addItem(map);
			}
			listView.notifyDataSetChanged();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Each time scrolling settles another page is requested; isLoading keeps it to one request
		// at a time.
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			initData();
		}	
	}

}
