/*
 * Collects car-source search filters and returns them to the calling screen as a result instead of
 * running a search itself. The car-type and condition spinners are built only after listEnum
 * answers, each with an added first row whose empty param_id stands for no filter. The source-type
 * spinner is filled from a local string array. Listeners keep cylx, cllx and clzk current, and the
 * search button copies them, with the chosen city names, into the result intent.
 */
package com.valrolor.android.com.car;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrolor.android.activity.BaseSelectCityActivity;
import com.valrolor.android.activity.R;
import com.valrolor.android.com.dal.CarDal;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CarSearchActivity extends BaseSelectCityActivity {
	@SetView(id=R.id.carFromTypeSpinner)
	Spinner carFromTypeSpinner;
	@SetView(id=R.id.carTypeSpinner)
	Spinner carTypeSpinner;
	@SetView(id=R.id.carWeightSpinner)
	Spinner carWeightSpinner;
	@SetView(id=R.id.topTitle)
	TextView topTitle;

	@SetView(id=R.id.searchBtn,click="onViewClick")
	Button searchBtn;
	@SetView(id=R.id.editBtn,click="onViewClick")
	Button editBtn;
	@SetView(id=R.id.backBtn,click="onViewClick")
	Button backBtn;

	CarDal carDal;

	/**
	 * An empty string means no filter on that field, and each value stays empty until its spinner
	 * reports a selection.
	 */
	String cylx="";//车源类型(回程车,本地车)
	String cllx="";//车辆类型
	String clzk="";//车辆状况
	String[] carFromArray=null;//车源类型

	//车辆类型集合
	List<Map<String, String>> cllxList;
	//车辆状况集合
	List<Map<String, String>> clzkList;
	//品牌型号集合
	List<Map<String, String>> ppxhList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		carDal=new CarDal(this);
		setContentView(R.layout.car_search);
		topTitle.setText("找车源");
		// The back button is hidden, and the relabelled edit button does the closing instead.
		backBtn.setVisibility(View.GONE);
		editBtn.setVisibility(View.VISIBLE);
		editBtn.setText("关闭");
		//初始化出发城市
		initStartCityBtns();
		//初始化到达城市
		initEndCityBtns();
		initSpinner();
	}

	@Override
	public void onViewClick(View view){
		super.onViewClick(view);
		if (view.getId()==R.id.editBtn) {
			finish();
		}
		if (view.getId()==R.id.searchBtn) {
			// A cylx equal to 所有 is sent as an empty string, matching the empty param_id of the
			// catch-all rows in the other two spinners.
			if(cylx.equals("所有")){
				cylx="";
			}
			//增加筛选条件
			Intent intent=new Intent(this,CarSearchListActivity.class);
			intent.putExtra("startCityNames",getCityNames(startCity));
			intent.putExtra("endCityNames",getCityNames(endCity));
			intent.putExtra("cylx",cylx);
			intent.putExtra("cllx",cllx);
			intent.putExtra("clzk",clzk);
			// The intent names CarSearchListActivity but serves only as result data handed back to
			// the caller with RESULT_OK; no activity is started here.
			setResult(RESULT_OK,intent);
			finish();
		}
	}

	private void initSpinner(){
		// Spinner setup waits for the enum response, so until it arrives the car-type and
		// condition spinners have no adapter, and cllx and clzk stay empty.
		AjaxCallBack<Object> callback=new AjaxCallBack<Object>(this,false){
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				initListSpinner(t+"");
			}
		};
		carDal.listEnum(callback);
	}

	private void initListSpinner(String res){
		// The same map object becomes the first row of both lists, so position 0 in either spinner
		// sets an empty filter; for example, picking the first car type gives cllx "".
		Map<String, String> map = new HashMap<String, String>();
		map.put("param_id", "");
		map.put("param_key", "所有");
		//车辆类型
		cllxList=DataConvert.toConvertStringList(res, "sea_params_CLLX");
		cllxList.add(0, map);
		//车辆状况
		clzkList=DataConvert.toConvertStringList(res, "sea_params_CLZK");
		clzkList.add(0, map);
		//初始化车源类型
		carFromArray =getResources().getStringArray(R.array.che_type);
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,carFromArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); //设置下拉列表的风格
		//设置事件
		carFromTypeSpinner.setPrompt("请选择车源类型");
		carFromTypeSpinner.setAdapter(adapter);
		carFromTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (carFromArray!=null) {
					cylx=carFromArray[position];
				}

			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		//初始化车辆类型
		if(cllxList!=null){
			//设置适配器
			SimpleAdapter cllxAdapter=new SimpleAdapter(this,cllxList,android.R.layout.simple_spinner_item,new String[]{"param_key"},new int[]{android.R.id.text1});
			cllxAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); //设置下拉列表的风格
			//设置事件
			carTypeSpinner.setPrompt("请选择车辆类型");
			carTypeSpinner.setAdapter(cllxAdapter);
			carTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (cllxList!=null) {
						// Positions match cllxList because the adapter shows param_key from that
						// same list; the stored value is the row's param_id, not its label.
						cllx=cllxList.get(position).get("param_id");
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
		//初始化车辆状况
		if(clzkList!=null){
			//设置适配器
			SimpleAdapter clzkAdapter=new SimpleAdapter(this,clzkList,android.R.layout.simple_spinner_item,new String[]{"param_key"},new int[]{android.R.id.text1});
			clzkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); //设置下拉列表的风格
			//设置事件
			carWeightSpinner.setPrompt("请选择车辆状况");
			carWeightSpinner.setAdapter(clzkAdapter);
			carWeightSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (clzkList!=null) {
						// Same mapping as the car-type spinner: the row's param_id goes into clzk,
						// and row 0 gives "".
						clzk=clzkList.get(position).get("param_id");
					}
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
	}

}
