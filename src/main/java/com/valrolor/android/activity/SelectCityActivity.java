/*
 * Lets the user pick a region level by level from the local FinalDb Citys table and returns the
 * chosen name to the caller. Each level lists the areas whose parentid matches the parent picked
 * one level up, starting from "0". Grid clicks raise depth and store the pick in a four-slot path
 * indexed by depth, and the back button lowers depth and reloads the parent's level.
 */
package com.valrolor.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.valrolor.android.com.entity.Citys;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.db.FinalDb;
import com.jalnedex.nox.android.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 系统通用城市选择界面
 */
public class SelectCityActivity extends BaseActivity {
	@SetView(click = "onViewClick", id = R.id.backBtn)
	Button backBtn;
	@SetView(click = "onViewClick", id = R.id.okBtn)
	Button okBtn;
	private GridView gridView; // 城市列表项
	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>(); // 省份数据
	/**
	 * Four id/name/pid slots, one for each depth 0 to 3, created by initCitys before any click and
	 * then overwritten by setCitysData.
	 */
	private List<Map<String, String>> citys = new ArrayList<Map<String, String>>(); // 当前选择省份
	private TextView selectCity; // 当前选中城市
	SimpleAdapter mAdapter; // 数据绑定适配器
	protected FinalDb db;
	int depth = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_city_dialog);
		((TextView) findViewById(R.id.pTitle)).setText("选择完之后点[确认]");
		selectCity = (TextView) findViewById(R.id.selectCityName);
		gridView = (GridView) findViewById(R.id.yGridView);
		db = FinalDb.create(this);
		initCitys();
		loadData("0");
	}

	/**
	 * 初始化城市表格
	 */
	public void initGridView() {
		try {
			mAdapter = new SimpleAdapter(context, data,
					R.layout.city_view_dialog_item,
					new String[] { "cityName" }, new int[] { R.id.cityBtn });
			gridView.setAdapter(mAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String cityName = data.get(position)
							.get("cityName").toString();
					String cityId = data.get(position).get("id")
							.toString();
					String parentId = data.get(position).get("parentId")
							.toString();
					selectCity.setText(cityName);
					// Depth stops at 3. Province at depth 0 goes to 1 and loads its cities, city
					// goes to 2 and loads its districts, and district goes to 3 and loads nothing.
					// Later clicks at depth 3 only overwrite slot 3.
					if (depth < 3) {
						depth++;
						if (depth < 3) {
							loadData(cityId);
						}
					}
					setCitysData(depth, cityId, cityName, parentId);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onViewClick(View v) {
		super.onViewClick(v);
		if (v.getId() == R.id.backBtn) {
			// Depth never goes below 0. For example, going back from 2 to 1 reloads the children
			// of the id in slot 1, which are that province's cities.
			if (depth > 0) {
				depth = depth - 1;
			}
			String pid = "";
			if (depth == 3) {
				pid = citys.get(depth).get("pid");
			} else if (depth == 0) {
				pid = "0";
				// At the top level, slot 0 is reset to 全国, so both the label and the confirm
				// result fall back to it.
				setCitysData(0, "", "全国", "0");
			} else {
				pid = citys.get(depth).get("id");
			}
			selectCity.setText(citys.get(depth).get("name"));
			loadData(pid);
		}
		if (v.getId() == R.id.okBtn) {
			// 确认按钮
			String name = "全国";
			// Slot 0's name stays empty until a back press resets it, so confirming before any
			// pick returns 全国.
			if (!"".equals(citys.get(depth).get("name"))) {
				name = String.valueOf(citys.get(depth).get("name"));
			}
			Intent intent = new Intent(this, ZxListActivity.class);
			intent.putExtra("name", name);
			// 设置返回操作
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * 加载省份城市数据
	 */
	private void loadData(String pId) {
		// Runs on every load and binds a fresh adapter and listener to the same data list. It must
		// run before mAdapter is used below.
		initGridView();
		data.clear();
		mAdapter.notifyDataSetChanged();
		// 查询条件
		List<Citys> list = db.findAllByWhere(Citys.class, " parentid ='" + pId
				+ "'");
		// Each row carries the id, cityName and parentId keys that the click handler reads back.
		for (Citys citys : list) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", citys.getAreaId());
			map.put("cityName", citys.getAreaName());
			map.put("parentId", citys.getParentId());
			data.add(map);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 初始化城市数据
	 */
	private void initCitys() {
		for (int i = 0; i < 4; i++) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("id", "");
			m.put("name", "");
			m.put("pid", "");
			citys.add(m);
		}
	}

	/**
	 * 设置城市数据
	 */
	private void setCitysData(int index, String id, String name, String pid) {
		citys.get(index).put("id", id);
		citys.get(index).put("name", name);
		citys.get(index).put("pid", pid);
	}
}
