/*
 * Binds each map in a list to a row view through SimpleAdapter, then adds optional row behaviour
 * switched on by the public flags isGridView, hasDeleteBtn, isOrder, isTel and isCheck, which
 * callers set before rows are drawn. Delete and order clicks copy row values into fields and open
 * a confirm dialog wired to myHandler. myHandler turns code 111 into a DELETEMSG carrying sourceId
 * for the caller's mHandler, and turns code 112 into commitOrder, which sends the stored fields
 * through OrderDal and signals SUCCESS_MSG on success. setData swaps new rows into the list given
 * at construction.
 */
package com.valrolor.android.com.adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valrolor.android.activity.CacheData;
import com.valrolor.android.activity.R;
import com.valrolor.android.com.dal.OrderDal;
import com.valrolor.android.com.entity.User;
import com.valrolor.android.com.map.CarHistoryInMap;
import com.jalnedex.nox.android.http.FinalBitmap;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.DialogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommonAdapter extends SimpleAdapter{   
	/**
	 * Two translucent ARGB colours used in turn as row backgrounds; the 0x30 alpha keeps both
	 * mostly see-through.
	 */
	private int[] colors = new int[] { 0x30FFFFFF, 0x30BDBABD };
	/**
	 * The same list object handed to SimpleAdapter, so getView reads per-row keys from it and
	 * setData must refill it rather than replace it.
	 */
	public List<? extends Map<String, ?>> list;
	private Activity activity;
	private Bitmap defaultBmp=null;
	private Bitmap noPic=null;
	private DialogUtil dialogUtil;
	/**
	 * Codes sent to mHandler: DELETEMSG after a confirmed delete, SUCCESS_MSG after an order
	 * update reports success.
	 */
	public static final int DELETEMSG=10001;
	public static final int SUCCESS_MSG=10002;
	/**
	 * Set by the caller; while null, delete confirmations and order successes are not forwarded.
	 */
	public Handler mHandler;
	/**
	 * Id of the row whose delete button was clicked last, read later by myHandler; blank when that
	 * row has no id.
	 */
	private String sourceId;
	public boolean isGridView=false;//是否是gridview
	public boolean hasDeleteBtn=false;//是否有删除按钮
	public boolean isOrder=false;//是否是接单
	public boolean isCheck=false;//是否有多选择框
	public boolean isTel=false;//是否有电话
	/**
	 * Read once at construction; its role id decides which order buttons a row shows.
	 */
	User user;
	
	
	public CommonAdapter(Activity activity, int id, String[] keys, int[] viewIds, List<? extends Map<String, ?>> data){
		super(activity, data, id, keys, viewIds);
		this.list = data;
		this.activity = activity;
		this.dialogUtil=new DialogUtil(activity);
		user=CacheData.getUser(activity);
		Resources res= activity.getResources();
		// Loaded once here and passed to FinalBitmap whenever an ImageView is bound to a URL
		// string.
		defaultBmp = BitmapFactory.decodeResource(res, R.drawable.loading);
		noPic = BitmapFactory.decodeResource(res, R.drawable.nodatapic);
		
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// SimpleAdapter binds the mapped keys first and the code below adjusts the result;
		// convertView may still show an earlier row, so visibility is set in both directions.
		View view = super.getView(position, convertView, parent);
		
		if(!isGridView){
			// Even positions take the first colour and odd ones the second, e.g. position 5 gives
			// 5 % 2 = 1 and picks 0x30BDBABD.
			int colorPos = position % colors.length;
			view.setBackgroundColor(colors[colorPos]);
		}
		if(hasDeleteBtn){
			boolean isHiddenDel = false;
			// A missing isHiddenDel key counts as false, so the delete button shows by default.
			if(list.get(position).get("isHiddenDel")==null){
				isHiddenDel=false;
			}else{
				isHiddenDel=(Boolean) list.get(position).get("isHiddenDel");
			}
			
			Button deleteBtn=(Button)view.findViewById(R.id.deleteBtn);
			if(isHiddenDel){
				deleteBtn.setVisibility(View.GONE);
			}else{
				deleteBtn.setVisibility(View.VISIBLE);
			}
			
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The id is captured at click time because one dialog result in myHandler
					// serves every row; a missing id becomes an empty string.
					sourceId=list.get(position).get("id")==null?"":(""+list.get(position).get("id"));
					// Code 111 is what myHandler treats as a confirmed delete.
					dialogUtil.showConfirmDialog("系统提示", "您确定要删除此条信息吗?", myHandler, 111);
				}
			});
		}
		
		//====用于司机端是否确认接单====
		if(isOrder){
			String ddzt="";
			// A missing ddzt becomes blank, which never matches the pending status below, and a
			// missing is_imp becomes "0".
			ddzt=(list.get(position).get("ddzt")==null?"":(""+list.get(position).get("ddzt")));
			String isImp="0";
			isImp=(list.get(position).get("is_imp")==null?"0":(""+list.get(position).get("is_imp")));
			
			Button orderBtn=(Button)view.findViewById(R.id.orderBtn);
			Button hisBtn=(Button)view.findViewById(R.id.hisBtn);
			// For role "2", a pending row shows orderBtn unless is_imp is "1", and any other
			// status shows hisBtn instead.
			if(user.getRoleId().equals("2")){ //货主
				if(ddzt.equals("待确认")){
					if(isImp.equals("1")){
						orderBtn.setVisibility(View.GONE);
					}else{
						orderBtn.setVisibility(View.VISIBLE);
					}
					hisBtn.setVisibility(View.GONE);
				}else{
					orderBtn.setVisibility(View.GONE);
					hisBtn.setVisibility(View.VISIBLE);
				}
			}else{
				// Other roles see the relabelled button only on pending rows whose is_imp is "1";
				// hisBtn keeps whatever visibility the layout or recycled view had.
				if(ddzt.equals("待确认")){
					if(isImp.equals("1")){
						orderBtn.setText("确认接单");
						orderBtn.setVisibility(View.VISIBLE);
					}else{
						orderBtn.setVisibility(View.GONE);
					}
				}else{
					orderBtn.setVisibility(View.GONE);
				}
			}
			
			orderBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// These fields feed commitOrder after confirmation. "" + null yields the text
					// "null" when a key is missing.
					orderId=""+list.get(position).get("ddbh");
					hybh=""+list.get(position).get("hybh");
					is_imp=list.get(position).get("is_imp")==null?"0":(""+list.get(position).get("is_imp"));
					// Code 112 makes myHandler call commitOrder with the fields just set.
					dialogUtil.showConfirmDialog("系统提示", "您确定要生成此订单吗?,如果点击确定则立即生效。", myHandler, 112);
				}
			});
			hisBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Opens the map history screen for this row, passing cphm, cllxr and clllhm as
					// extras.
					Intent historyIntent = new Intent(activity,CarHistoryInMap.class);
					historyIntent.putExtra("carId", ""+list.get(position).get("cphm"));
					historyIntent.putExtra("cllxr", ""+list.get(position).get("cllxr"));
					historyIntent.putExtra("cllxhm", ""+list.get(position).get("clllhm"));
					activity.startActivity(historyIntent);
				}
			});
			
			
		}
		
		//拨打电话
		if(isTel){
			String zxPhone="";
			zxPhone=list.get(position).get("zxphone")==null?"":(""+list.get(position).get("zxphone"));
			// The call listener is attached only when the row has a non-empty phone number. A
			// recycled row without one loses the listener of the row it showed before.
			if(!zxPhone.equals("")){
				TextView tel=(TextView)view.findViewById(R.id.tel);
				final String phone=zxPhone;
				tel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// ACTION_CALL places the call directly and needs the platform's call-phone
						// permission.
						Intent callIntent = new Intent(Intent.ACTION_CALL); 
						 callIntent.setData(Uri.parse("tel:" + phone)); 
						 activity.startActivity(callIntent); 
					}
				});
				
			}else{
				view.findViewById(R.id.tel).setOnClickListener(null);
			}
			
		}
		
		//是否有多选择框
		if(isCheck){
			CheckBox check=(CheckBox)view.findViewById(R.id.check);
			boolean flag_check = false;
			// A missing selected key shows unchecked; the box is set either way so a recycled row
			// drops an old tick.
			if(list.get(position).get("selected")==null){
				flag_check=false;
			}else{
				flag_check=(Boolean) list.get(position).get("selected");
			}
			if(flag_check){
				check.setChecked(true);
			}else{
				check.setChecked(false);
			}
		}
		
		
		return view;
	}
	
	
	//============处理货主端确认订单业务=================
	String orderId="";
	/**
	 * With orderId above, these hold the values copied by the latest order click and are read by
	 * commitOrder once the dialog is confirmed.
	 */
	String hybh="";
	String is_imp="0";
	
	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates the adapter. Code 111 forwards the delete to mHandler as a new Message with sourceId
	 * in its Bundle; code 112 starts the order update.
	 */
	Handler myHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
		
			if(msg.what==111){//删除
				if(mHandler != null){
					Message m_msg=new Message();
					m_msg.what=DELETEMSG;
					Bundle data=new Bundle();
					data.putString("sourceId", sourceId);
					m_msg.setData(data);
					mHandler.sendMessage(m_msg);
				}
			}
			if(msg.what==112){//确认接单
				commitOrder();
			}
			
		}
		
	};
	
	/**
	 * The callback parses the reply into a map. When success is "true" it notifies mHandler with
	 * SUCCESS_MSG and shows a confirmation; otherwise it shows the reply's msg (blank if absent),
	 * or a generic failure text when the reply does not parse.
	 */
	private void commitOrder(){
		OrderDal orderDal=new OrderDal(activity);
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(activity,false) {    
            @Override    
            public void onSuccess(Object obj) {
            	super.onSuccess(obj);
            	Map<String,String> map=DataConvert.toMap(""+obj);
            	String msg="信息处理失败请重试";
            	if(map!=null){
            		msg=map.get("msg")==null?"":map.get("msg");
            		if(map.get("success").equals("true")){
            			if(mHandler != null){
            				mHandler.sendEmptyMessage(SUCCESS_MSG);
            			}
            			dialogUtil.showMsg("系统提示", "订单确认成认成功!");
            		}else{
            			dialogUtil.showMsg("系统提示", msg);
            		}
            		
            	}else{
            		dialogUtil.showMsg("系统提示", msg);
            	}
               
            }    

            @Override    
            public void onFailure(Throwable t, String strMsg) {
            	super.onFailure(t, strMsg);
            	// Request failures show a fixed message and do not notify mHandler.
            	dialogUtil.showMsg("系统提示", "服务器异常,订单确认失败!");
            }    
        };
        orderDal.updateOrderByHz(orderId, hybh, is_imp, callBack);
	}
	

	/** 需要先在ListActivity的onCreate方法内，调用适配器的setViewBinder方法 **/
	public class MyViewBinder implements ViewBinder {

		/**
		 * Chooses a binding by value type: a Bitmap or resource id goes straight into an
		 * ImageView, and a String for an ImageView is loaded by FinalBitmap as a URL. Any value
		 * for a TextView is cast to String and rendered as HTML. Returning false for null data or
		 * other ImageView values leaves the binding to SimpleAdapter's default.
		 */
		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			boolean bind = false;
			if (data != null && view instanceof ImageView & data instanceof Bitmap) {
				ImageView iv = (ImageView) view;
				Bitmap bm = (Bitmap) data;
				iv.setImageBitmap(bm);

				bind = true;
			} else if (data != null && view instanceof ImageView & data instanceof Integer) {

				ImageView iv = (ImageView) view;

				Integer bm = (Integer) data;

				iv.setImageResource(bm);

				bind = true;
			} else if (data != null && view instanceof ImageView & data instanceof String) {

				ImageView iv = (ImageView) view;

				String bm = (String) data;
				// A FinalBitmap is created for each bound image, with the constructor-loaded
				// defaultBmp and noPic passed along.
				FinalBitmap fb = FinalBitmap.create(activity);
				fb.display(iv, bm, defaultBmp, noPic);

				bind = true;
			}else if (data != null && view instanceof TextView) {
				((TextView) view).setText(Html.fromHtml((String) data));
				bind = true;
			}
			
				else if (data != null & view instanceof ImageView & data instanceof Bitmap) {

				ImageView iv = (ImageView) view;

				Bitmap bm = (Bitmap) data;

				iv.setImageBitmap(bm);
				bind = true;
			}

			return bind;
		}

	}

	/** 需要先在ListActivity的onCreate方法内，调用适配器的setViewBinder方法 **/
	public void setViewBinder() {
		// Without this call, Bitmap, resource-id and URL values get SimpleAdapter's default
		// binding instead of the custom image handling.
		super.setViewBinder(new MyViewBinder());
	}
	
	/** SimpleAdapter只认构造时传入的列表，故把新数据换进这个列表 */
	@SuppressWarnings("unchecked")
	public void setData(List<Map<String, Object>> data) {
		// Copying first keeps the rows intact if the caller passes this adapter's own list, which
		// clear() would otherwise empty before addAll.
		List<Map<String, Object>> rows=new ArrayList<Map<String, Object>>(data);
		((List<Map<String, Object>>) this.list).clear();
		((List<Map<String, Object>>) this.list).addAll(rows);
		notifyDataSetChanged();
	}

}
