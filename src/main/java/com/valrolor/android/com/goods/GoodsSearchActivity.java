/*
 * Gathers search filters: start, end and a second end city (endCity1) from the base class, a goods
 * name and a car length, and hands them back to the caller as a RESULT_OK intent. Car lengths come
 * from CarDal.queryLong as maps; the spinner shows "value" and stores the chosen "id" in carlong,
 * which gets a 米 suffix at search time unless it is empty or 其它.
 */
package com.valrolor.android.com.goods;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrolor.android.activity.BaseSelectCityActivity;
import com.valrolor.android.activity.R;
import com.valrolor.android.com.dal.CarDal;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;

import java.util.List;
import java.util.Map;

public class GoodsSearchActivity extends BaseSelectCityActivity {
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	@SetView(id = R.id.searchBtn, click = "onViewClick")
	Button searchBtn;
	@SetView(id = R.id.backBtn, click = "onViewClick")
	Button backBtn;
	@SetView(id = R.id.editBtn, click = "onViewClick")
	Button editBtn;
	@SetView(id = R.id.goodsName)
	EditText goodsName;

	@SetView(id = R.id.carLongSpinner)
	Spinner carLongSpinner;

	private String ysfs = "";
	private String hwlx = "";
	private String carlong = "";
	
	String[] carFromArray = null;
	String[] carTypeArray = null;
	List<Map<String, String>> carLongArray = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_search);

		topTitle.setText("找货源");

		// Back is hidden; editBtn, relabelled 关闭, closes the screen instead.
		backBtn.setVisibility(View.GONE);
		editBtn.setVisibility(View.VISIBLE);

		editBtn.setText("关闭");

		initStartCityBtns();
		initEndCityBtns();
		initEndCityBtns1();

		initSpinner();
	}

	@Override
	public void onViewClick(View v) {
		super.onViewClick(v);
		if (v.getId() == R.id.editBtn) {
			finish();
		}
		if (v.getId() == R.id.searchBtn) {
			// "所有" means no filter and is sent as an empty string.
			if(ysfs.equals("所有"))
				ysfs = "";
			if(hwlx.equals("所有"))
				hwlx = "";
			
			Intent intent = new Intent(this,GoodsSearchListActivity.class);
			
			// Uses getAreaNames to flatten each city selection into a string extra.
			intent.putExtra("startCityNames",getAreaNames(startCity));
			intent.putExtra("endCityNames", getAreaNames(endCity));
			intent.putExtra("endCity1Names", getAreaNames(endCity1));
			
			intent.putExtra("transType",ysfs);
			intent.putExtra("goodsType", hwlx);
			intent.putExtra("goodsName", goodsName.getText().toString());
			
			// For example, an id of "9.6" is sent as "9.6米", while "" and "其它" go unchanged.
			if(carlong.equals("") || carlong.equals("其它")){
				intent.putExtra("carlong",carlong);
			}else
				intent.putExtra("carlong",carlong+"米");
			
			// The intent is returned as the result, not started, so GoodsSearchListActivity is not
			// launched from here; the caller reads the extras in its onActivityResult.
			setResult(RESULT_OK, intent);
				
			finish();
		}
	}

	/**
	 * 初始化车长下拉列表
	 */
	private void initSpinner() {
		// Each map must hold "value" for display and "id" for the stored choice.
		carLongArray = CarDal.queryLong();
		SimpleAdapter carLongAdapter = new SimpleAdapter(this, carLongArray,android.R.layout.simple_spinner_item, 
				new String[]{"value"}, new int[]{android.R.id.text1});
		carLongAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		carLongSpinner.setPrompt("请选择车长");
		carLongSpinner.setAdapter(carLongAdapter);
		carLongSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The position indexes carLongArray directly, so it relies on the adapter list and
				// this list being the same.
				if(carLongArray!=null)
					carlong = carLongArray.get(arg2).get("id");
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
}
