/*
 * Shows a web page in a WebView with a title, and lets the user follow the listing behind it, book
 * an order, or resend or close their own listing. onCreate reads the intent extras into fields
 * (sourceId, the listing kind, the owner id and the list position), checks the follow state, loads
 * the URL and sizes the text. The page's JavaScript can call doCall to dial a number, which also
 * records a log entry. Every server call goes through GoodsDal or MyDal with an AjaxCallBack, and
 * the results change the shared isGz and isAlert flags and the state of the follow button.
 */
package com.valrolor.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolor.android.com.IBase.IConfirmDialog;
import com.valrolor.android.com.IBase.NoxComUtil;
import com.valrolor.android.com.dal.GoodsDal;
import com.valrolor.android.com.dal.MyDal;
import com.valrolor.android.com.entity.User;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.BaseWebView;

import java.util.Map;

public class ComWebViewPage extends BaseWebView {
	
	@SetView(id = R.id.topTitle) TextView topTitle;
	@SetView(id = R.id.buttom) LinearLayout buttom;
	@SetView(id = R.id.buttom1) LinearLayout buttom1;
	@SetView(id = R.id.backBtn, click = "onViewClick") Button backBtn;
	@SetView(id = R.id.editBtn, click = "onViewClick") Button editBtn;
	@SetView(id = R.id.orderBtn, click = "onViewClick") Button orderBtn;
	@SetView(id = R.id.cfBtn, click = "onViewClick") Button cfBtn;
	@SetView(id = R.id.cjBtn, click = "onViewClick") Button cjBtn;
	@SetView(id = R.id.gpsBtn, click = "onViewClick") Button gpsBtn;
	User user;
	// webview
	private WebSettings settings;
	String fixUrl = "";
	String title = "";
	GoodsDal goodsDal;
	MyDal myDal;
	SystemCommon sysCommon;
	/**
	 * Any non-empty tag other than "car" switches cyhy and CYHYLB to the cargo values. After
	 * onCreate, tag is never null, because the private getStringExtra maps a missing extra to "".
	 */
	String tag = "car";
	/**
	 * CYHYLB and cyhy are sent together with every log and follow check, so they must stay paired:
	 * "1" goes with 车源 and "0" with 货源.
	 */
	String CYHYLB = "1";
	String hzUserId = "";
	/**
	 * Position passed in by the caller. It is returned as the "pos" extra when a listing is
	 * closed, so the caller can tell which row changed. It stays -1 if the extra is missing.
	 */
	int pos;
	String hyzt = "";
	String sourceId = "";
	String cyhy = "车源";
	/**
	 * Decides whether addLogs reports its result to the user. The follow button sets it to true,
	 * and the silent log made on a JavaScript call sets it to false.
	 */
	boolean isAlert = true;
	/**
	 * Set only by changeGzBtn, once the server confirms a follow. Once set, calls from the page no
	 * longer send their "2" log.
	 */
	boolean isGz = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.com_webview_page);
		goodsDal=new GoodsDal(this);
		myDal=new MyDal(this);
		user=CacheData.getUser(this);
		sysCommon=new SystemCommon(this);
		// The "wdxx" flag opens the page for the user's own listing, which shows the resend and
		// close bar. The close button stays visible only while hyzt equals 发布中.
		if(this.getIntent().getBooleanExtra("wdxx", false)){
			buttom1.setVisibility(View.VISIBLE);
			hyzt=this.getStringExtra("hyzt");
			if(!hyzt.equals("发布中"))cjBtn.setVisibility(View.GONE);
			pos=this.getIntent().getIntExtra("pos",-1);
		}
		// sourceId, the kind and the owner id are read only when a tag is present. Without one,
		// checkGz never runs and logs are sent with an empty sourceId.
		tag=getStringExtra("tag");
		if(tag!=null&&!tag.equals("")){
			sourceId=this.getIntent().getStringExtra("sourceId")==null?"":this.getIntent().getStringExtra("sourceId");
			if(!tag.equals("car")){
				cyhy="货源";
				CYHYLB="0";
			}
			// The owner id is read from the "czUserId" extra, not "hzUserId".
			hzUserId=getStringExtra("czUserId");
			checkGz();
		}
		fixUrl = this.getStringExtra("url");
		title = this.getStringExtra("title");
		topTitle.setText(title);
		// A missing "url" extra becomes "", so the page shows a toast instead of loading. The
		// JavaScript bridge is also installed only when a URL is loaded.
		if (!fixUrl.equals("")) {
			initUrlPage(fixUrl, false);
			initClient();
		} else {
			showToast("无效的连接地址", false);
		}
		setFontSize();
	}
	/**
	 * Returns "" instead of null for any absent extra, so callers can use equals without a null
	 * check.
	 */
	private String getStringExtra(String Name){
		return this.getIntent().getStringExtra(Name)==null?"":(this.getIntent().getStringExtra(Name));
	}
	@Override
	public void onViewClick(View v) {
		super.onViewClick(v);
		if(v.getId()==R.id.backBtn){
			finish();
		}
		if(v.getId()==R.id.editBtn){
			// Clicking follow sends log type "1" and turns alerts on, so the user sees success or
			// failure.
			isAlert = true;
			addLogs("1");
		}
		if(v.getId()==R.id.orderBtn){
			sysCommon.showSelectOrder(sourceId,hzUserId);
		}
		if(v.getId()==R.id.cfBtn){
			NoxComUtil.getInstance().showConfirmDialog(this, "系统提示", "是否确认重发该信息？", new IConfirmDialog() {
				@Override
				public void onConfirm() {
					cfHyxx();
				}
				@Override
				public void onCancel() {
				}
			});
		}
		if(v.getId()==R.id.cjBtn){
			NoxComUtil.getInstance().showConfirmDialog(this, "系统提示", "是否确认成交该信息？", new IConfirmDialog() {
				@Override
				public void onConfirm() {
					cjHyxx();
				}
				@Override
				public void onCancel() {
				}
			});
		}
	}
	private void initClient() {
		// Exposes an object to page scripts under the name "android", so the page calls
		// android.doCall(number) to start a call.
		webView.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void doCall(final String telNo) {
				// 网页在WebView自己的线程上调用这里，对话框交给主线程弹出
				Handler mHandler = new Handler(Looper.getMainLooper());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A call started from the page logs silently. It still marks the listing
						// as followed on success, because addLogs calls changeGzBtn whatever the
						// type.
						isAlert = false;
						if(!isGz){
							addLogs("2");
						}
						dialogUtil.showCallDialog("系统提示", "您是否确定拔打"+telNo, telNo);
					}
				});
			}
		}, "android");
	}
	
	/**
	 * Posts a log of the given type for the current listing. Success means the reply parses to a
	 * map whose "success" value is "true". A null reply or an unparsable one counts as failure,
	 * and onFailure adds nothing beyond the base class.
	 */
	private void addLogs(String typeId){
		AjaxCallBack<Object> ajax =new AjaxCallBack<Object>(this,false){
			@Override
			public void onSuccess(Object arg0) {
				super.onSuccess(arg0);
				boolean isSuccess = false;
				if(arg0!=null){
					Map<String,String> map = DataConvert.toMap(arg0+"");
					if(map != null){
						if("true".equals(map.get("success"))){
							isSuccess = true;
						}
					}
				}
				if (isSuccess){
					if(isAlert)showDialogMsg("系统提示", "成功添加到我的关注!请点击我的注查看!");
					// Runs whatever the value of isAlert, so a silent log that succeeds also greys
					// out the follow button.
					changeGzBtn();
				}else{
					if(isAlert)showToast("添加关注失败", false);
				}
			}
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
			}
		};
		goodsDal.addLogsByGoods(ajax,sourceId,typeId,CYHYLB,cyhy);
	}
	/**
	 * Asks whether the user already follows this listing. A "true" success value disables the
	 * follow button right away, and any other reply leaves it unchanged.
	 */
	private void checkGz(){
		AjaxCallBack<Object> ajax =new AjaxCallBack<Object>(this,false){
			@Override
			public void onSuccess(Object arg0) {
				super.onSuccess(arg0);
				Map<String,String> map = DataConvert.toMap(arg0+"");
				if(map != null){
					if("true".equals(map.get("success"))){
						changeGzBtn();
					}
				}
			}
		};
		goodsDal.checkGz(ajax, sourceId, CYHYLB);
	}
	/**
	 * One-way state change: nothing here turns the button back on or clears isGz.
	 */
	private void changeGzBtn(){
		isGz = true;
		editBtn.setEnabled(false);
		editBtn.setBackgroundResource(R.drawable.img_btn_grays);
		editBtn.setText("已添加关注");
		editBtn.setTextColor(Color.BLACK);
	}
	/**
	 * Chooses the WebView text size from the screen width. For example, a 320-pixel screen gets
	 * SMALLER, while 720 or 1080 pixels both get NORMAL.
	 */
	private void setFontSize(){
		settings=webView.getSettings();
		int width=getWidthPixels(this);
		if (width < 480) {
			settings.setTextSize(WebSettings.TextSize.SMALLER); 
		}else if (width >= 480 && width < 800) {    
			settings.setTextSize(WebSettings.TextSize.NORMAL);   
		}else if(width >= 800 && width < 1024){
			settings.setTextSize(WebSettings.TextSize.NORMAL);
		}else{
			settings.setTextSize(WebSettings.TextSize.NORMAL);
		}
	}
	
	
	
	/**
	 * Reads the width in pixels of the activity's default display, in its current orientation.
	 */
	public static int getWidthPixels(Activity mContext) {
		DisplayMetrics dm = new DisplayMetrics();
		mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
	
	private void cjHyxx(){
		AjaxCallBack<String> ajax = new AjaxCallBack<String>(this,false){
			@Override
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onSuccess(String arg0) {
				super.onSuccess(arg0);
				System.out.println(arg0);
				try {
					Map<String, String> map = DataConvert.toMap(arg0);
					// A reply without a "success" key shows nothing. A reply whose parse throws
					// shows a generic failure toast instead.
					if(map.get("success")!=null){
						if(map.get("success").equals("true")){
							Intent intent = new Intent();
							Bundle b=new Bundle();
							b.putInt("pos", pos);
							intent.putExtras(b);
							// On success, result code 20 carries the list position back to the
							// caller before the activity closes. The server's msg is still shown
							// as a toast after finish.
							setResult(20, intent);
							finish();
						}
						showToast(map.get("msg"), false);
					}
				} catch (Exception e) {
					showToast("成交失败！", false);
				}
			}
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				showToast(arg1, false);
			}
		};
		myDal.doSubmitHyxx(sourceId, ajax);
	}
	private void cfHyxx(){
		AjaxCallBack<String> ajax = new AjaxCallBack<String>(this,false){
			@Override
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onSuccess(String arg0) {
				super.onSuccess(arg0);
				System.out.println(arg0);
				try {
					Map<String, String> map = DataConvert.toMap(arg0);
					if(map.get("success")!=null){
						if(map.get("success").equals("true")){
							// Resend returns result code 10 with no extras, unlike a close, which
							// returns 20 with "pos".
							setResult(10);
							finish();
						}
						showToast(map.get("msg"), false);
					}
				} catch (Exception e) {
					showToast("重发失败！", false);
				}
			}
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				showToast(arg1, false);
			}
		};
		myDal.doReCreateHyxx(sourceId, ajax);
	}
}
