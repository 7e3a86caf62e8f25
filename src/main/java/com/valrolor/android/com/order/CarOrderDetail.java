/*
 * Web view screen whose page address and title both come from the launching intent; the base class
 * loads the page, and the back button only finishes the screen.
 */
package com.valrolor.android.com.order;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valrolor.android.activity.R;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.ui.BaseWebView;

/**
 * 货单详情: shows the order page at the "url" extra under the "title" extra.
 */
public class CarOrderDetail extends BaseWebView {

	@SetView(id = R.id.topTitle) TextView topTitle;
	@SetView(id = R.id.backBtn, click = "onViewClick") Button backBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		// A missing extra gives null, which the TextView shows as empty text.
		topTitle.setText(getIntent().getStringExtra("title"));
		initUrlPage(getIntent().getStringExtra("url"), false);
	}

	@Override
	public void onViewClick(View v) {
		// The base class sees every click first; only backBtn is handled here.
		super.onViewClick(v);
		if (v.getId() == R.id.backBtn) {
			finish();
		}
	}
}
