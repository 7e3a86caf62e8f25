/*
 * Shows a list of three themes and saves the tapped theme's package name through Settings, then
 * rebuilds the screen. onCreate creates the list once, and onStart refills it and builds the
 * views, so the list must exist before onStart runs. A tap writes the preference, calls
 * setContext, then calls setViews again so the layout is inflated afresh.
 */
package com.jalnedex.nox.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.valrolor.android.activity.R;
import com.jalnedex.nox.android.util.Settings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SetupActivity extends BaseActivity {

	/**
	 * Each row maps "title" to the text shown and "packageName" to the value saved on tap; a row's
	 * list index equals its adapter position.
	 */
	private List<Map<String, String>> themes;

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		themes = new ArrayList<Map<String, String>>();
	}

	@Override
	protected void onStart() {
		super.onStart();
		loadThemes();
		setViews();
	}

	private void setViews() {
		this.setContentView(R.layout.car_order_list);

		listView = (ListView) this.findViewById(R.id.listView);

		// Only the "title" key is bound to col_text; the other keys are read back in the click
		// handler.
		SimpleAdapter adapter = new SimpleAdapter(context, themes,
				R.layout.car_order_change, new String[] { "title" },
				new int[] { R.id.col_text });

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes straight into themes, so tapping the second row saves the
				// red theme's package.
				Settings.setUpPackage(SetupActivity.this,
						themes.get(position).get("packageName"));
				setContext();
				setViews();
			}
		});
	}

	private void loadThemes() {
		// Cleared first because onStart runs each time the activity returns; without it the three
		// entries would be appended again on every return.
		themes.clear();
		Map<String, String> map;
		// default theme
		map = new HashMap<String, String>();
		map.put("id", "1");
		// The default entry uses the app's own package, which is the same value
		// getSetUpPackageName returns when nothing is saved.
		map.put("packageName", this.getPackageName());
		map.put("title", "默认模板");
		themes.add(map);

		// red theme
		map = new HashMap<String, String>();
		map.put("id", "1");
		map.put("packageName", "com.jalnedex.nox.theme.red");
		map.put("title", "红色模板");
		themes.add(map);

		// blue theme
		map = new HashMap<String, String>();
		map.put("id", "1");
		map.put("packageName", "com.jalnedex.nox.theme.blue");
		map.put("title", "蓝色模板");
		themes.add(map);
	}
}
