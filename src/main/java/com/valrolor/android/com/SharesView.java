/*
 * Prefills an editable share message and, on send, opens the SMS app with that message as the
 * draft body.
 */
package com.valrolor.android.com;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valrolor.android.activity.R;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.ui.BaseActivity;

/**
 * 给好友发短信分享消息
 *
 */
public class SharesView extends BaseActivity {
	/**
	 * 按业务需求定义控件
	 */
	@SetView(click = "onViewClick", id = R.id.backBtn)
	Button backBtn;
	
	@SetView(click = "onViewClick", id = R.id.sendBtn)
	Button sendBtn;
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	
	@SetView(id = R.id.content)
	EditText content;
	String msgStr = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.shares);
		
		topTitle.setText("分享");
		// The text holds two download links, and it is both shown in content and kept in msgStr
		// for sending.
		msgStr = "亲，我在物流云等你哦！物流云—更丰富的物流信息、更完善的服务！司机版手机下载地址：\n"
				+"http://www.freight.example/down/app.apk\n货主版手机下载地址：\n"
				+"http://www.freight.example/down-hz/app-hz.apk\n快来体验吧！！！";
		content.setText(msgStr);
	}
	/**
	 * 按钮点击事件
	 */
	public void onViewClick(View v) {
		super.onViewClick(v);
		if (v.getId() == R.id.sendBtn) {
			// "smsto:" with no number lets the user pick the recipient in the messaging app.
			Uri smsToUri = Uri.parse("smsto:");    
			Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
			// The body is msgStr as built in onCreate; the text in content is not read here.
			mIntent.putExtra("sms_body", msgStr);
			startActivity(mIntent);
		}
		if (v.getId() == R.id.backBtn) {
			finish();
		}
	}
}
