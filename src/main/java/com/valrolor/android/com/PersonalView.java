/*
 * Shows the logged-in company's profile. The login name comes from the cached user, and the other
 * fields come from a request to orderDal.getUserInfo, which runs with a progress dialog. When the
 * response carries a picture path, a worker thread downloads the ID card image and stores it in
 * idCardBitmap. It then signals mHandler with message 12, and mHandler sets the image on the main
 * thread.
 */
package com.valrolor.android.com;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrolor.android.activity.CacheData;
import com.valrolor.android.activity.R;
import com.valrolor.android.com.dal.OrderDal;
import com.valrolor.android.com.entity.User;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.BaseActivity;
import com.jalnedex.nox.android.util.CommonUtil;

import java.util.Map;

public class PersonalView extends BaseActivity {
	User user;
	/**
	 * 按业务需求定义控件
	 */
	@SetView(click = "onViewClick", id = R.id.backBtn)
	Button backBtn;
	
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	
	@SetView(id = R.id.name)
	TextView name;
	@SetView(id = R.id.userId)
	TextView userId;
	@SetView(id = R.id.qq)
	TextView qq;
	@SetView(id = R.id.tel)
	TextView tel;
	@SetView(id = R.id.address)
	TextView address;
	@SetView(id = R.id.driveAddress)
	TextView driveAddress;	
	@SetView(id = R.id.idCardState)
	TextView idCardState;
	@SetView(id = R.id.idCard)
	ImageView idCard;
	
	private OrderDal orderDal;
	ProgressDialog progressBar;	
	/**
	 * Filled by the download thread and read by mHandler once message 12 arrives.
	 */
	Bitmap mBitmap;
	Bitmap idCardBitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.personal_information);
		orderDal = new OrderDal(this);
		
		topTitle.setText("物流公司信息");
		user = CacheData.getUser(this);
		userId.setText(user.getLoginName());
		
		initData();
	}
	/**
	 * 按钮点击事件
	 */
	public void onViewClick(View v) {
		super.onViewClick(v);
		if (v.getId() == R.id.backBtn) {
			finish();
		}
	}
	private void initData(){
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this, false) {
			public void onStart() {
				super.onStart();
				// The dialog is kept in a field, so whichever of onSuccess or onFailure runs can
				// dismiss it.
				progressBar = commonUtil.showProgressDialog("正在初始化,请稍后....");
			}

			/*
			 * 请求成功
			 * 
			 * @param result 服务器返回的数据
			 */
			public void onSuccess(Object result) {
				super.onSuccess(result);
				formatData(result+"");
				if(progressBar!=null){
					progressBar.dismiss();
				}
			};

			// 请求失败，eg:网络原因，服务器异常等
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				if(progressBar!=null){
					progressBar.dismiss();
				}
			};
		};
		orderDal.getUserInfo(callBack);
	}
	
	
	/**
	 * 根据需要重新整理接口返回的数据
	 * 
	 * @param strResult 服务器返回的数据
	 */
	private void formatData(String strResult) {
		// Only the "drUserInfo" object of the response is read here; when it is null, none of the
		// text fields are set.
		Map<String, String> map = DataConvert.toConvertStringMap(strResult, "drUserInfo");		
		
		if(map!=null){		
			name.setText(map.get("title")==null?"":map.get("title"));
			qq.setText(map.get("qq")==null?"":map.get("qq"));
			address.setText(map.get("address")==null?"":map.get("address"));
			tel.setText(map.get("phone")==null?"":map.get("phone"));
			String city;
			if(map.get("city")==null){
				city="";
			}else{
				city=map.get("city");
			}
			String dist;
			if(map.get("dist")==null){
				dist="";
			}else{
				dist=map.get("dist");
			}
			// Example: city A and dist empty give A─; a missing field becomes an empty string.
			driveAddress.setText(city+"─"+dist);
		}
		
		String picPath;
		// A null map is treated as having no picture, so it gets the placeholder image.
		if(map==null || map.get("picurl")==null){
			picPath="";
		}else{
			picPath=map.get("picurl");
		}		
		if(!picPath.equals("")){
			// The verified label is set only when a picture path exists; otherwise the label keeps
			// its layout text.
			idCardState.setText("已认证");		
			final String picPath1 = picPath;
			new Thread(new Runnable(){ 
				public void run(){ 
					// The download runs off the main thread, and the result reaches the view only
					// through mHandler.
					idCardBitmap = CommonUtil.getURLBitmap("http://www.freight.example/"+picPath1);
				    mHandler.sendEmptyMessage(12);
				} 
			}).start();
		}else{
			idCard.setImageResource(R.drawable.nodatapic);
		}
	}	
	
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 12) {
				// A failed download leaves the bitmap null, which shows the placeholder.
				if(idCardBitmap!=null){
					idCard.setImageBitmap(idCardBitmap);
				}else{
					idCard.setImageResource(R.drawable.nodatapic);
				}			
			}
		}
	};
}
