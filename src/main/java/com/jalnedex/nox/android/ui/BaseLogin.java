/*
 * Base login screen that binds the name, password, button, message and remember-password views by
 * id. It prefills the credentials stored in private SharedPreferences and checks that both fields
 * are filled. Subclasses implement onLogin and onCancel, and may do background work in
 * onLoginProgress.
 */
package com.jalnedex.nox.android.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public abstract class BaseLogin extends BaseActivity {

	protected Button loginBtn;//登录按钮
	protected Button quitBtn;//退出登录
	protected EditText loginName;//用户名
	protected EditText loginPwd;//密码
	protected CheckBox keepPassword;//记住密码
	protected TextView loginMessage;//登录提示信息
	/**
	 * The default Handler has no handleMessage override, so those codes only act if a subclass
	 * assigns its own.
	 */
	protected Handler loginHandler = new Handler();//DelayedLoginTask结束后收到10101，出错时-10101
	private final String RuserName = "userName";
	private final String RuserPwd = "userPwd";
		
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	//加载控件资源
	protected void initView(int loginNameId,int loginPwdId,int loginBtnId,int quitBtnId,int loginMessageId,int keepPasswordId) {
		//登录账号，密码组件
		loginName = (EditText)findViewById(loginNameId);
		loginPwd = (EditText)findViewById(loginPwdId);
		// Prefilled only when both ids are given; the login button id is always looked up, so that
		// view must exist.
		if (loginNameId!=0 &&loginPwdId!=0) {
			initInput();
		}
		// 添加登录按钮监听
		loginBtn = (Button)findViewById(loginBtnId);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onLogin();
			}
		});
		// Zero marks an optional view as absent and leaves its field null, so setLoadingMsg needs
		// a non-zero loginMessageId.
		if (quitBtnId!=0) {
			quitBtn = (Button)findViewById(quitBtnId);
			quitBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onCancel();
				}
			});
		}
		if (loginMessageId!=0) {
			loginMessage = (TextView)findViewById(loginMessageId);
		}
		
		if (keepPasswordId!=0) {
			keepPassword = (CheckBox)findViewById(keepPasswordId);
			keepPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
					// Checking saves the name and password currently typed; unchecking overwrites
					// both stored entries with empty strings.
					if (keepPassword.isChecked()) {
						rememberPwd(getName(),getPwd());
					} else {
						rememberPwd("","");
					}
				}
			});
			// A stored password restored by initInput pre-checks the box, which fires the listener
			// and saves the same values again.
			if (!getPwd().equals("")) {
				keepPassword.setChecked(true);
			}
		}
	}
	
	public void rememberPwd(String userName,String userPwd) {
		SharedPreferences keep =  getSharedPreferences("USER_REMEMBER_PASSWORD", MODE_PRIVATE);
		keep.edit().putString(RuserName, userName).putString(RuserPwd, userPwd).commit();
	}
	
	private void initInput() {
		SharedPreferences keep =  getSharedPreferences("USER_REMEMBER_PASSWORD", MODE_PRIVATE);
		loginName.setText(keep.getString(RuserName,""));
		loginPwd.setText(keep.getString(RuserPwd,""));
	}
	
	public String getName() {
		return loginName.getText().toString();
	}
	
	public String getPwd() {
		return loginPwd.getText().toString();
	}
	
	public void setLoadingMsg(String msg) {
		loginMessage.setText(msg);
	}
	
	public abstract void onCancel();

	public abstract void onLogin();

	//DelayedLoginTask在后台线程等待后调用，子类在此登录
	public void onLoginProgress() {
	}
	

	/**
	 * 检查输入的用户名密码，若有错误，在错误提示位置显示错误信息
	 * 返回登录账号密码正确与否
	 */
	public boolean checkLogin(boolean isShowToast) {
		// The name is tested first, so with both fields empty only the name message appears;
		// isShowToast picks a short toast over a dialog.
		boolean isRight=false;
		if (getName().equals("")) {
			if (isShowToast) {
				showToast("登录账号不能为空!", false);
			}else {
				showDialogMsg("系统提示","登录账号不能为空!");
			}
		} else if (getPwd().equals("")) {
			if (isShowToast) {
				showToast("登录密码不能为空!",false);
			}else {
				showDialogMsg("系统提示","登录密码不能为空!");
			}
		} else {
			isRight=true;
		}
		return isRight;
	}

}
