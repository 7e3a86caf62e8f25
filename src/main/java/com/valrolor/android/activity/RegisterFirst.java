/*
 * First registration step: the user enters a phone number, requests a verification code, and
 * submits the code together with a referrer. getCode sends the request and starts a 60-second
 * countdown driven by timerRunnable and timerHandler, which share timeCount. checkCode verifies
 * the entries on the server and, on success, opens RegisterActivity with the phone as "loginName"
 * plus the code and referrer, then finishes.
 */
package com.valrolor.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valrolor.android.com.dal.LoginDal;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.BaseActivity;

import java.util.Map;

public class RegisterFirst extends BaseActivity {

	@SetView(id = R.id.backBtn, click = "onViewClick")
	Button backBtn;

	@SetView(id = R.id.topTitle)
	TextView topTitle;

	@SetView(id = R.id.tel, click = "onViewClick")
	Button telBtn;

	@SetView(id = R.id.registerBtn, click = "onViewClick")
	Button registerBtn;

	@SetView(id = R.id.code)
	EditText code;
	@SetView(id = R.id.phone)
	EditText phone;
	
	@SetView(id = R.id.comend)
	EditText comend;

	@SetView(id = R.id.codeBtn, click = "onViewClick")
	Button codeBtn;
	
	private LoginDal loginDal;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regster_first);
		loginDal=new LoginDal(this);
		topTitle.setText("用户注册");
	}

	public void onViewClick(View v) {
		super.onViewClick(v);

		if (v.getId() == R.id.tel) {
			dialogUtil.showCallDialog("系统提示", "您确定拨400-000-0000号码吗?", "400-000-0000");
		}
		if (v.getId() == R.id.backBtn) {
			finish();
		}
		// Requesting a code needs only a non-empty phone; registering also needs the code and the
		// referrer, checked in that order.
		if (v.getId() == R.id.codeBtn) {
			if (phone.getText().toString().equals("")) {
				showDialogMsg("系统提示", "登录账号不能为空,请重新输入!");
			}else{
				getCode();
			}
		}
		if (v.getId() == R.id.registerBtn) {
			if (phone.getText().toString().equals("")) {
				showDialogMsg("系统提示", "登录账号不能为空,请重新输入!");
			} else if (code.getText().toString().equals("")) {
				showDialogMsg("系统提示", "验证码不能为空,请重新输入!");
			} else if (comend.getText().toString().equals("")) {
				showDialogMsg("系统提示", "推荐人不能为空,请重新输入!");
			}else{
				checkCode();
			}
		}
	}

	private void getCode() {
		// onStart disables the button and starts the countdown before any reply arrives; a failed
		// reply re-enables the button as "重新获取".
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this,false){
			public void onStart() {
				super.onStart();
				codeBtn.setText("正在获取...");
				codeBtn.setEnabled(false);
				setTimer();
			};
			public void onSuccess(Object arg0) {
				super.onSuccess(arg0);
				Map<String, String> m = DataConvert.toMap(arg0 + "");
				boolean isSuccess = false;
				// Only a map whose "success" value is exactly "true" counts as success; anything
				// else, including a null map, is treated as failure.
				if (null != m&&m.get("success").equals("true")) {
					isSuccess=true;
				}
				if (isSuccess) {
					showToast("验证码已发送，请注意查收!", false);
				}else{
					showToast("验证码获取失败!", false);
					codeBtn.setText("重新获取");
					codeBtn.setEnabled(true);
				}
			}
			
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				showToast("验证码获取失败!", false);
				codeBtn.setText("重新获取");
				codeBtn.setEnabled(true);
			}
		};
		loginDal.getCode(callBack, phone.getText().toString());
	}
	
	
	/**
	 * Restarts the countdown. Pending ticks are removed first so two runs cannot decrement
	 * timeCount twice per second, then the first tick is scheduled one second out.
	 */
	private void setTimer(){
		if (timerHandler != null) {
			timerHandler.removeCallbacks(timerRunnable);
		}
		timeCount = 60;
		timerHandler.postDelayed(timerRunnable, 1000);
	}
	
	
	Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1111) {
				codeBtn.setText("(" + timeCount + ")"+"正在获取");
				if (timeCount < 1) {
					timeCount = 0;
					timerHandler.removeCallbacks(timerRunnable);
					codeBtn.setText("获取验证码");
					codeBtn.setEnabled(true);
				}
			}
		};
	};

	/**
	 * Shared by setTimer, the runnable and the handler, which all run on the main thread that
	 * created the handler.
	 */
	int timeCount = 60;

	Runnable timerRunnable = new Runnable() {
		public void run() {
			// The next tick is posted before the message is sent, which is why the handler must
			// remove timerRunnable to stop the loop.
			timeCount--;
			timerHandler.postDelayed(timerRunnable, 1000);
			timerHandler.sendEmptyMessage(1111);
		}
	};
	
	
	
	private void checkCode() {
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this,false){
			public void onStart() {
				super.onStart();
				registerBtn.setText("正在验证...");
				registerBtn.setEnabled(false);
			};
			public void onSuccess(Object arg0) {
				super.onSuccess(arg0);
				Map<String, String> m = DataConvert.toMap(arg0 + "");
				boolean isSuccess = false;
				String msg="验证失败,请重试";
				if (null != m) {
					// Whenever a map arrives, its "msg" value replaces the default text shown on
					// failure.
					msg=m.get("msg");
					if(m.get("success").equals("true")){
						isSuccess=true;
					}
				}
				if (isSuccess) {
					showToast("验证成功!下一步请完善个人详细信息。", false);
					// The phone becomes the account name for the next step; RegisterActivity reads
					// the "loginName" and "comend" extras.
					Intent intent=new Intent(RegisterFirst.this,RegisterActivity.class);
					intent.putExtra("loginName", phone.getText().toString());
					intent.putExtra("code", code.getText().toString());
					intent.putExtra("comend", comend.getText().toString());
					startActivity(intent);
					registerBtn.setEnabled(true);
					finish();
				}else{
					showToast(msg, false);
					registerBtn.setText("验证失败,请重试");
					registerBtn.setEnabled(true);
				}
			}
			
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				// On transport failure, the toast shows the error string passed to onFailure.
				showToast(arg1, false);
				registerBtn.setText("验证失败,请重试");
				registerBtn.setEnabled(true);
			}
		};
		
		loginDal.checkCode(callBack, phone.getText().toString(),code.getText().toString(),comend.getText().toString());
	}

}
