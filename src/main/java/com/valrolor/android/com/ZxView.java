/*
 * Shows one freight line's details. It takes the line id and phone from the extras set by
 * ZxListActivity, requests the line through goodsDal.viewZx, and fills the views from the
 * response's "drZx" object. Picture loading follows the same pattern as PersonalView: a worker
 * thread fetches the image into bmap and signals mHandler, which updates pic on the main thread.
 * The phone numbers shown can be tapped to open a call confirmation dialog.
 */
package com.valrolor.android.com;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrolor.android.activity.R;
import com.valrolor.android.com.dal.GoodsDal;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.BaseActivity;
import com.jalnedex.nox.android.util.CommonUtil;

import java.util.Map;

public class ZxView extends BaseActivity {
	
	/**
	 * 按业务需求定义控件
	 */
	@SetView(click = "onViewClick", id = R.id.backBtn)
	Button backBtn;
	
	@SetView(click = "onViewClick", id = R.id.tel)
	TextView tel;
	@SetView(click = "onViewClick", id = R.id.tel1)
	TextView tel1;
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	@SetView(id = R.id.title)
	TextView title;
	@SetView(id = R.id.address)
	TextView address;
	@SetView(id = R.id.count)
	TextView count;
	@SetView(id = R.id.pic)
	ImageView pic;	
	@SetView(id = R.id.tv_line)
	TextView tv_line;	
	String zxid;
	GoodsDal goodsDal;
	/**
	 * Taken from the intent extras, so the tel dialog uses the list's number even after tel's text
	 * is replaced from the response.
	 */
	String phone;
	/**
	 * Null until the response arrives, and empty when the line has no second number.
	 */
	String phone1;
	Bitmap bmap = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.zxview);
		
		goodsDal = new GoodsDal(this);
		topTitle.setText("专线详情");
		zxid = getIntent().getStringExtra("zxbh");
		phone = getIntent().getStringExtra("phone");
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
		if(v.getId() == R.id.tel){
			// A null number, for example when the extra was absent, shows no dialog.
			if(phone!=null){
				dialogUtil.showCallDialog("系统提示", "您确定打"+phone+"吗?",phone);
			}			
		}
		if(v.getId() == R.id.tel1){
			if(phone1!=null){
				dialogUtil.showCallDialog("系统提示", "您确定打"+phone1+"吗?",phone1);
			}			
		}	
	}
	private void initData() {
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this, false) {
			public void onStart() {
				super.onStart();
			}

			/*
			 * 请求成功
			 * 
			 * @param result 服务器返回的数据
			 */
			public void onSuccess(Object result) {
				super.onSuccess(result);
				Map<String,String> summary = DataConvert.toMap(result+"");
				if(summary!=null){
					// The fields are filled only when the summary says success is "true".
					if(summary.get("success").equals("true")){
						Map<String,String> zx = DataConvert.toConvertStringMap(result+"", "drZx");		
						title.setText(zx.get("zxname"));
						String line = zx.get("zxcfd")+" → "+zx.get("zxddd");
						// Each extra destination is added only when it is non-empty. Example: cfd
						// A, ddd B, ddd1 empty and ddd2 C give A → B → C.
						line +=zx.get("zxddd1").equals("")?"":" → "+zx.get("zxddd1");
						line +=zx.get("zxddd2").equals("")?"":" → "+zx.get("zxddd2");
						tv_line.setText(line);
						tel.setText(zx.get("zxphone"));						
						count.setText("浏览 "+zx.get("zxdjnum")+" 次");
						address.setText(zx.get("remark")+"");
						if(zx.get("zxphone1")==null){
							phone1="";
						}else{
							phone1=zx.get("zxphone1");
						}
						// tel1 is shown only for a non-empty second number, so it can be tapped
						// only after a response has set phone1.
						if(!phone1.equals("")){
							tel1.setVisibility(View.VISIBLE);
							tel1.setText(phone1);
						}					
						String picPath;
						if(zx.get("zxpic")==null){
							picPath="";
						}else{
							picPath=zx.get("zxpic");
						}
						// With no picture path, no download starts and pic keeps its layout image.
						if(!picPath.equals("")){
							final String pic = picPath;
							new Thread(new Runnable(){ 
								public void run(){ 
								    bmap = CommonUtil.getURLBitmap("http://www.freight.example/"+pic);
								    mHandler.sendEmptyMessage(111);
								} 
							}).start();
						}					
					}
				}
			};

			// 请求失败，eg:网络原因，服务器异常等
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
			};
		};
		goodsDal.viewZx(zxid, callBack);
	}
	
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The message code is not checked; a null bitmap from a failed download shows the
			// placeholder.
			if (bmap!=null) {
				pic.setImageBitmap(bmap);
			}else{
				pic.setImageResource(R.drawable.nodatapic);
			}
		}
	};
	
}
