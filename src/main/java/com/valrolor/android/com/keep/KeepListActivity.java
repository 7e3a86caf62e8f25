/*
 * Shows the signed-in user's followed entries in a paged list, with layout and field mapping
 * chosen by role: role "1" gets goods rows from formatGoodsData, other roles get vehicle rows from
 * formatCarData. initData sends pageNum to GoodsDal.listMyGz behind the isLoading gate, and each
 * idle scroll asks for another page. Tapping a row opens ComWebViewPage with a details URL built
 * from the row id. A row's delete button reaches mHandler, which calls deleteData; on success the
 * list is cleared and reloaded from page 0.
 */
package com.valrolor.android.com.keep;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolor.android.activity.CacheData;
import com.valrolor.android.activity.ComWebViewPage;
import com.valrolor.android.activity.R;
import com.valrolor.android.com.adapter.CommonAdapter;
import com.valrolor.android.com.dal.GoodsDal;
import com.valrolor.android.com.entity.User;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.BaseActivity;
import com.jalnedex.nox.android.view.YListView;

import java.util.List;
import java.util.Map;

public class KeepListActivity extends BaseActivity  implements AbsListView.OnScrollListener {


	@SetView(id=R.id.topTitle)
	TextView topTitle;
	
	@SetView(id=R.id.listView,itemClick="onViewItemClick")
	YListView listView;
	/**
	 * Counts page requests; onStart sees 0 only on the first load or after a successful delete
	 * resets it.
	 */
	int pageNum=0;
	/**
	 * True when no page request is pending; cleared by initData when sending and restored in both
	 * callbacks.
	 */
	boolean isLoading=true;
	@SetView(id=R.id.editBtn,click="onViewClick")
	Button editBtn;
	@SetView(id=R.id.backBtn,click="onViewClick")
	Button backBtn;
	GoodsDal goodsDal;
	@SetView(id=R.id.footerMenu)
	LinearLayout footerMenu;
	User user;
	private CommonAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_search_list);
		
		topTitle.setText("我的关注");
		
		goodsDal=new GoodsDal(this);
		user=CacheData.getUser(this);
		// The shared layout's footer menu is not used on this screen.
		footerMenu.setVisibility(View.GONE);
		listView.setOnScrollListener(this);
		initData();
		
		
	}
	@Override
	public void onViewClick(View view) {
		super.onViewClick(view);
		
        if(view.getId()==R.id.backBtn){
        	finish();
        }
	}
	@Override
	public void onViewItemClick(AdapterView<?> adapterView, View view,int position, long id) {
		super.onViewItemClick(adapterView, view, position, id);
		Intent intent=new Intent(this,ComWebViewPage.class);
		String sourceId=""+listView.getItem(position).get("id");
		// The row id is the follow record's GZBH, set in formatCarData and formatGoodsData.
		if(user.getRoleId().equals("1")){
			intent.putExtra("title", "货源详情");
			intent.putExtra("tag", "hy");
			intent.putExtra("sourceId", sourceId);
			intent.putExtra("url", "http://app.example/android/hyxx/viewHyxxInfo?sourceId="+sourceId);
		}else{
			intent.putExtra("tag", "car");
			intent.putExtra("sourceId", sourceId);
			intent.putExtra("title", "车源详情");
			intent.putExtra("url", "http://app.example/android/cyxx/viewCyClxxInfo?sourceId="+sourceId);
		}
		
		startActivity(intent);
	}
		
	private void initData(){
		AjaxCallBack<Object> ajaxCallBack=new AjaxCallBack<Object>(this, false){
	
			@Override
			public void onStart() {
				super.onStart();
				// Removing before adding keeps a single loading bar at the bottom; both callbacks
				// remove it.
				listView.removeFooterView(commonUtil.loadingLayout);
				listView.addFooterView(commonUtil.addFootBar(R.layout.publicloadingprogress));
				// The first page clears old rows and builds the role's adapter; hasDeleteBtn and
				// mHandler let each row's delete button post back to this activity.
				if(pageNum==0){
					listView.clearData();
					if(user.getRoleId().equals("1")){
						adapter=new CommonAdapter(KeepListActivity.this, R.layout.keep_list_item, new String[]{"fromToaddress","goodType","weight","name","time","tel","carNo","carLong"}, new int[]{R.id.fromToaddress,R.id.carType,R.id.weight,R.id.name,R.id.time,R.id.tel,R.id.carNo,R.id.carLong}, listView.getDataSource());
					}else{
						adapter=new CommonAdapter(KeepListActivity.this, R.layout.car_manage_list_item, new String[]{"fromToaddress","carNo","carType","weight","carLong","remark","name","time"}, new int[]{R.id.fromToaddress,R.id.carNo,R.id.carType,R.id.weight,R.id.carLong,R.id.remark,R.id.name,R.id.time}, listView.getDataSource());
					}
					adapter.hasDeleteBtn=true;
					adapter.mHandler=mHandler;
					listView.setDataSource(adapter);
				}
				pageNum++;
			}
	
			@Override
			public void onSuccess(Object obj) {
				super.onSuccess(obj);
				// The same role check as in onStart picks the parser whose keys match the
				// adapter's bound fields.
				if(user.getRoleId().equals("1")){
					formatGoodsData(obj+"");
				}else{
					formatCarData(obj+"");
				}
				isLoading=true;
				listView.removeFooterView(commonUtil.loadingLayout);
			}
			
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				// The failure text passed in by the callback is shown to the user as is.
				showToast(arg1, false);
				listView.removeFooterView(commonUtil.loadingLayout);
				isLoading=true;
			}
	
			
			
		};
		// A call made while a page is loading sends nothing.
		if(isLoading){
			goodsDal.listMyGz(ajaxCallBack, pageNum);
			isLoading=false;
		}
		
	
	}
	/**
	 * Renames server fields to the adapter's keys: CYCFD "A" and CYDDD "B" give fromToaddress
	 * "A->B", CZZL 10 gives weight "10吨" and CLCD 9.6 gives carLong "9.6米".
	 */
	private void formatCarData(String Json){
		List<Map<String,Object>> list=DataConvert.toConvertObjectList(Json, "sea_result");
		if(list != null && list.size() > 0 && list.get(0).get("success").equals("true")){
			Map<String,Object> map;
			for(int i=0;i<list.size();i++){
				map=list.get(i);
				map.put("id", map.get("GZBH"));
				map.put("fromToaddress", map.get("CYCFD")+"->"+map.get("CYDDD"));
				map.put("carNo", map.get("CPHM"));
				map.put("carType", map.get("XSLX"));
				map.put("weight", map.get("CZZL") +"吨");
				map.put("carLong", map.get("CLCD") +"米");
				map.put("remark", map.get("CYSM"));
				map.put("name", map.get("CL_CLLXR"));
				map.put("time", map.get("FCSJ"));
				listView.addItem(map);
			}
			listView.notifyDataSetChanged();
		}
	}
	/**
	 * Same renaming for goods rows; carNo and carLong are set to empty strings because the role
	 * "1" adapter binds those keys too, leaving those views blank.
	 */
	private void formatGoodsData(String Json){
		List<Map<String,Object>> list=DataConvert.toConvertObjectList(Json, "sea_result");
		if(list != null && list.size() > 0 && list.get(0).get("success").equals("true")){
			Map<String,Object> map;
			for(int i=0;i<list.size();i++){
				map=list.get(i);
				
				map.put("id", map.get("GZBH"));
				map.put("fromToaddress", map.get("HYCFD")+"->"+map.get("HYDDD"));
				map.put("goodType", map.get("HYMC"));
				map.put("weight", map.get("HYZL") +"吨");
				map.put("name", map.get("HYLXR"));
				map.put("time", map.get("FHZZSJ"));
				map.put("tel",map.get("HYLXDH") );
				map.put("carNo", "");
				map.put("carLong", "");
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
		// Each idle scroll requests the next page through initData.
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
			initData();
		}	
	}
	
	// Receives delete requests sent by the adapter's delete button
	Handler mHandler = new Handler() {  
        @Override
        public void handleMessage(Message msg) {  
            // Only the adapter's DELETEMSG is handled; the row's id is read from the "sourceId"
            // bundle entry.
            if(msg.what==CommonAdapter.DELETEMSG){  	
            	String sourceId=msg.getData().getString("sourceId");
            	deleteData(sourceId);
            }  
        }  
	};
	
	/**
	 * Unfollows one entry; on success the list is reloaded from the first page instead of removing
	 * the single row.
	 */
	private void deleteData(String sourceId){
		AjaxCallBack<Object> ajaxCallBack=new  AjaxCallBack<Object>(this, false) {

			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				showToast("取消关注失败!"+arg1, false);
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object obj) {
				super.onSuccess(obj);

				Map<String,String> map=DataConvert.toMap(obj+"");
				if(map!=null){
					if("true".equals(map.get("success"))){
						showToast("取消关注成功!",false);
						// Resetting pageNum before initData makes onStart rebuild the adapter and
						// request page 0; if a page load is still pending, isLoading is false and
						// the reload is not sent.
						pageNum=0;
						listView.clearData();
						initData();
					}else{
						showToast("取消关注失败!",false);
					}
				}else{
					showToast("取消关注失败!",false);
				}
				
			}
			
		};
		
		goodsDal.deleteMyGz(sourceId, ajaxCallBack);
	}
}
