/*
 * Base screen that hides the title bar and resolves resources through a context created for the
 * theme package. It tracks itself in ActivityStackControl from creation to destruction, and on
 * start it shows a network settings dialog when no connection is found. Subclasses fill in the
 * empty click hooks and may intercept the back key through backKeyPressed.
 */
package com.jalnedex.nox.android.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.jalnedex.nox.android.util.ActivityStackControl;
import com.jalnedex.nox.android.util.CommonUtil;
import com.jalnedex.nox.android.util.ThemeUtils;

public class BaseActivity extends FinalActivity {

	public View contentView;
	public Context context;
	public CommonUtil commonUtil;
	public DialogUtil dialogUtil;
	private static final float TARGET_HEAP_UTILIZATION = 0.75f;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before any subclass calls setContentView, as the window requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContext();
		commonUtil = new CommonUtil(this);
		dialogUtil = new DialogUtil(this);
		// 为了方便调用注册到堆栈
		ActivityStackControl.add(this);
		try {
			if (!commonUtil.checkNetWork()) {
				// 提示网络初始化
				dialogUtil.showSettingNetworkDialog();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 从布局文件加载布局
	 */
	private View findLayout(int id) {
		contentView = LayoutInflater.from(context).inflate(id, null);
		return contentView;
	}

	/**
	 * 获取上下文，加载资源文件
	 */
	public void setContext() {
		// CONTEXT_INCLUDE_CODE with CONTEXT_IGNORE_SECURITY lets the other package's resources and
		// classes load; getResourceId resolves names against this context.
		try {
			// 创建指定包的上下文
			context = createPackageContext(
					ThemeUtils.getPackageName(this), Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
		} catch (Exception e) {
			// 主题包没装时沿用当前的上下文，还没有时用本应用的
			if (context == null) {
				context = this;
			}
			e.printStackTrace();
		}
	}

	public int getResourceId(String resName, String resType) {
		// Looks names up in the theme context, whereas findView resolves ids against this
		// activity.
		return ThemeUtils.getResourceId(context, resName, resType);
	}

	// 查找对应的控件
	public View findView(String classType, String fieldName) {
		return findViewById(ThemeUtils.findResClassId(this,
				classType, fieldName));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// The theme context is recreated each time the activity comes back.
		setContext();
	}
	
	protected boolean backKeyPressed() {
		return false;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    	if(keyCode==KeyEvent.KEYCODE_BACK){
    		// A subclass returns true from backKeyPressed to handle back itself; in both cases the
    		// event is consumed here.
    		if (!backKeyPressed()) {
    			System.gc();
    			finish();
    		}
    		return true;
    	}else{
    		return super.onKeyDown(keyCode, keyEvent);
    	}
    }
    
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the add in onCreate, so only live activities stay registered.
		ActivityStackControl.remove(this);
	}

	public void onViewClick(View v) {
	}


	public void onViewLongClick(View v) {
	}

	public void onViewItemClick(AdapterView<?> parent, View v, int position,
			long id) {
	}

	public void onViewItemLongClick(AdapterView<?> parent, View v,
			int position, long id) {
	}

	public void onViewItemSelected(AdapterView<?> parent, View v, int position,
			long id) {
	}

	public void onViewNothingSelected(AdapterView<?> parent) {
	}
	
	//显示吐丝
	public void showToast(String msg,boolean isLong) {
		commonUtil.showToast(msg,isLong);
	}
	
	//显示错误
	public void showDialogMsg(String title,String msg) {
		this.dialogUtil.showMsg(title, msg);
	}

}
