/*
 * Drives password recovery in three server steps: request a code for the phone number, verify that
 * code, then set the new password. getCode starts a 60-second countdown on the code button and
 * reveals the hidden input area once the code is sent. The submit button runs checkCode4Zhmm, and
 * only a verified code leads on to doChangePwd. All three callbacks show progress and the result
 * by changing the button text and enabled state. After a successful change, the phone number is
 * saved as the remembered user name and the activity closes.
 */
package com.valrolor.android.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolor.android.com.dal.LoginDal;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.BaseActivity;

import java.util.Map;

public class GetPwd extends BaseActivity {
	
	@SetView(id = R.id.topTitle) TextView topTitle;
	@SetView(id = R.id.linnerView) LinearLayout linnerView;
	@SetView(id = R.id.tel, click = "onViewClick") Button telBtn;
	@SetView(id = R.id.phone) EditText phone;
	@SetView(id = R.id.newPwd) EditText newPwd;
	@SetView(id = R.id.code) EditText code;
	@SetView(id = R.id.backBtn, click = "onViewClick") Button backBtn;
	@SetView(id = R.id.registerBtn, click = "onViewClick") Button registerBtn;
	@SetView(id = R.id.codeBtn, click = "onViewClick") Button codeBtn;
	private LoginDal loginDal;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.getpwd);
		loginDal = new LoginDal(this);
		topTitle.setText("找回密码");
	}
	
	@Override
	public void onViewClick(View v) {
		super.onViewClick(v);
		if(v.getId()==R.id.tel){
			dialogUtil.showCallDialog("系统提示","您确定拨400-000-0000号码吗?" , "400-000-0000");
		}
		if(v.getId()==R.id.backBtn){
			finish();
		}
		if(v.getId()==R.id.codeBtn){
			// A code is requested only for a non-empty phone field. No format is checked here.
			if(phone.getText().toString().equals("")){
				showDialogMsg("系统提示", "登录账号不能为空,请重新输入!");
				return;
			}else{
				getCode();
			}
		}
		// The fields are checked in order (phone, then code, then new password), and only the
		// first empty one is reported.
		if(v.getId()==R.id.registerBtn){
			if(phone.getText().toString().equals("")){
				showDialogMsg("系统提示", "登录账号不能为空,请重新输入!");
			}else if(code.getText().toString().equals("")){
				showDialogMsg("系统提示", "验证码不能为空,请重新输入!");
			}else if(newPwd.getText().toString().equals("")){
				showDialogMsg("系统提示", "新密码不能为空!");
			}else{
				checkCode4Zhmm();
			}
		}
	}
	/**
	 * The phone text is read when the request is sent, so later edits do not affect the request in
	 * flight.
	 */
	private void getCode(){
		AjaxCallBack<Object> ajax = new AjaxCallBack<Object>(this, false) {
			@Override
			public void onStart() {
				super.onStart();
				codeBtn.setText("正在获取...");
				codeBtn.setEnabled(false);
				// The countdown starts as soon as the request begins, whatever the server later
				// answers.
				setTimer();
			}
			@Override
			public void onSuccess(Object arg0) {
				super.onSuccess(arg0);
				boolean isSuccess = false;
				Map<String, String> m = DataConvert.toMap(arg0 + "");
				if (m != null) {
					if (m.get("success").equals("true")) {
						isSuccess = true;
					}
				}
				if (isSuccess) {
					showToast("验证码已发送，请注意查收!", false);
					// Only now is linnerView shown, which holds the code and new password inputs
					// that were hidden before.
					topTitle.setText("修改密码");
					linnerView.setVisibility(View.VISIBLE);
				} else {
					showToast("验证码获取失败!", false);
					codeBtn.setText("重新获取");
					codeBtn.setEnabled(true);
				}
			}
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				showToast("验证码获取失败!", false);
				codeBtn.setText("重新获取");
				codeBtn.setEnabled(true);
			}
		};
		loginDal.getCode(ajax, phone.getText().toString());
	}
	
		// Countdown on the code button, ticking once per second until it re-enables
		Handler timerHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 1111 is the only message type used here. Each one comes from timerRunnable after
				// it has lowered timeCount.
				if (msg.what == 1111) {
					codeBtn.setText("(" + timeCount + ")正在获取");
					// Trace: setTimer sets 60 and the first tick shows "(59)". After 60 ticks the
					// count reaches 0, so "(0)" is shown briefly. Then the pending tick is removed
					// and the button resets.
					if (timeCount < 1) {
						timeCount = 0;
						timerHandler.removeCallbacks(timerRunnable);
						codeBtn.setText("获取验证码");
						codeBtn.setEnabled(true);
					}
				}
			}
		};
		/**
		 * This field is read and written only on the main thread, by the runnable and the handler.
		 */
		int timeCount = 60;
		Runnable timerRunnable = new Runnable() {
			@Override
			public void run() {
				timeCount--;
				// Reschedules before sending its message, so the handler's removeCallbacks cancels
				// this newly posted tick and stops the loop.
				timerHandler.postDelayed(timerRunnable, 1000);
				timerHandler.sendEmptyMessage(1111);
			}
		};

		/**
		 * Cancels any countdown already running before restarting at 60, so repeated requests
		 * never start two loops.
		 */
		private void setTimer() {
			if (timerHandler != null) {
				timerHandler.removeCallbacks(timerRunnable);
			}
			timeCount = 60;
			timerHandler.postDelayed(timerRunnable, 1000);
		}
		
	/**
	 * Sends the phone and code to the server for checking. The default error text is used only
	 * when the reply cannot be parsed into a map. Otherwise the server's msg is shown, even when
	 * it is null.
	 */
	private void checkCode4Zhmm(){
		AjaxCallBack<Object> ajax = new AjaxCallBack<Object>(this, false) {
			@Override
			public void onStart() {
				super.onStart();
				registerBtn.setText("正在检测验证码...");
				registerBtn.setEnabled(false);
			}
			@Override
			public void onSuccess(Object arg0) {
				super.onSuccess(arg0);
				boolean isSuccess = false;
				Map<String, String> m = DataConvert.toMap(arg0 + "");
				String msg = "验证码错误,请重试";
				if (m != null) {
					msg = m.get("msg");
					if (m.get("success").equals("true")) {
						isSuccess = true;
					}
				}
				if (isSuccess) {
					// The button stays disabled here, and doChangePwd's onStart sets its next
					// label. The password change is requested only after the server accepts the
					// code.
					doChangePwd();
					return;
				} else {
					showToast(msg, false);
					registerBtn.setText("验证码错误,请重试");
					registerBtn.setEnabled(true);
				}
			}
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				showToast(arg1, false);
				registerBtn.setText("服务器异常,请重试");
				registerBtn.setEnabled(true);
			}
		};
		loginDal.checkCode4Zhmm(ajax, phone.getText().toString(), code.getText().toString());
	}
	
	private void doChangePwd(){
		AjaxCallBack<Object> ajax = new AjaxCallBack<Object>(this, false) {
			@Override
			public void onStart() {
				super.onStart();
				registerBtn.setText("正在修改密码...");
				registerBtn.setEnabled(false);
			}
			@Override
			public void onSuccess(Object arg0) {
				super.onSuccess(arg0);
				boolean isSuccess = false;
				Map<String, String> m = DataConvert.toMap(arg0 + "");
				String msg = "修改失败,请重试";
				if (m != null) {
					msg = m.get("msg");
					if (m.get("success").equals("true")) {
						isSuccess = true;
					}
				}
				if (isSuccess) {
					showToast("修改成功,下次请使用该密码登录!", false);
					// Keeps the phone number as the remembered user name and replaces the stored
					// userPwd with an empty string. commit writes the change before finish runs.
					SharedPreferences keep = getSharedPreferences(
							"USER_REMEMBER_PASSWORD",
							Context.MODE_PRIVATE);
					keep.edit()
							.putString("userName",
									phone.getText().toString())
							.putString("userPwd", "").commit();
					finish();
				} else {
					showToast(msg, false);
					registerBtn.setText("修改失败,请重试");
				}
				// Re-enables the button on both branches, including just after finish on success.
				registerBtn.setEnabled(true);
			}
			@Override
			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				showToast(arg1, false);
				registerBtn.setText("修改失败,请重试");
				registerBtn.setEnabled(true);
			}
		};
		loginDal.doChangePwd(ajax, phone.getText().toString(),newPwd.getText().toString());
	}
		
}
