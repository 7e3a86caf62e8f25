/*
 * Loads one existing car source by the sourceId extra, fills the form with it, and posts the
 * edited form back. onCreate starts the fetch. When it returns, formatMyCarData writes the stored
 * values into fields and views, and only then builds the car list and the phrase and status
 * spinners, so their selection loops can find the stored carId, cyy and cyzt. The car list is also
 * fetched on every onResume, so a car added through the add-car page appears on return. Radio and
 * spinner listeners keep the string fields current, and publish checks them before sending the
 * edit.
 */
package com.valrolor.android.com.car;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrolor.android.activity.BaseSelectCityActivity;
import com.valrolor.android.activity.R;
import com.valrolor.android.com.dal.CarDal;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.util.CommonUtil;

import java.util.List;
import java.util.Map;

public class CarSourceEditActivity extends BaseSelectCityActivity {
	@SetView(click = "onViewClick",id = R.id.startTime)
	Button startTime;
	@SetView(click = "onViewClick",id = R.id.editBtn)
	Button editBtn;
	@SetView(click = "onViewClick",id = R.id.addCarBtn)
	Button addCarBtn;
	@SetView(click = "onViewClick",id = R.id.publishBtn)
	Button publishBtn;
	@SetView(click = "onViewClick",id = R.id.backBtn)
	Button backBtn;
	@SetView(click = "onViewClick",id = R.id.endTime)
	Button endTime;
	@SetView(id = R.id.carList)
	Spinner carListSpinner;
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	@SetView(id = R.id.moreAddress)
	EditText moreAddress;
	@SetView(id = R.id.remark)
	EditText remark;
	@SetView(id = R.id.cyztList)
	Spinner cyztSpinner;
	@SetView(id = R.id.cyztLinner)
	LinearLayout cyztLinner;
	CarDal carDal;
	/**
	 * Rows of the latest car list reply. The car spinner's listener reads clbh and cphm from this
	 * list by position.
	 */
	List<Map<String, String>> list;		
	ProgressDialog progressBar;
	@SetView(id = R.id.CarRadioGroup)
	RadioGroup CarRadioGroup;
	@SetView(id = R.id.CarRadioGroup1)
	RadioGroup CarRadioGroup1;
	@SetView(id = R.id.footerMenu)
	LinearLayout footerMenu;
	
	/**
	 * These defaults equal the values the listeners write for the hc and js buttons.
	 * formatMyCarData overwrites them with the stored source.
	 */
	String xslx ="回程车";
	String jscq ="即时车源";
	String cyy="";
	/**
	 * Empty until a car is picked in the spinner or loaded from the stored source. The publish
	 * check refuses to send while it is empty.
	 */
	String carId="";
	String carNo="";
	String sourceId= "";	
	String cyzt="";
	@SetView(id = R.id.cyyList)
	Spinner cyySpinner;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_publish); 	
		carDal = new CarDal(this);
		footerMenu.setVisibility(View.GONE);		
        // The same id drives both the load in initMyCarData and the edit request in postCarData.
        sourceId = getIntent().getStringExtra("sourceId");
        topTitle.setText("编辑车源");
        cyztLinner.setVisibility(View.VISIBLE);
        
		initStartCityBtns();
		initEndCityBtns();
		initMyCarData();
		
		CarRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==R.id.hc){
					xslx="回程车";
				}else{
					xslx="本地车";
				}
			}
		});
		CarRadioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId==R.id.js){
					jscq="即时车源";
				}else{
					jscq="长期车源";
				}
			}
		});		
	}
	
	@Override
	public void onViewClick(View v) {
		super.onViewClick(v);
		if(v.getId()==R.id.backBtn){
			finish();
		}  
		if(v.getId()==R.id.publishBtn){
			// The checks run in this order and stop at the first failure, which shows one dialog.
			// The edit is sent only when all of them pass.
			if(startCity.get("provinceName")==null){
				showDialogMsg("系统提示", "出发城市不能为空,请重新选择!");
			  	return;
			}
			if(endCity.get("provinceName")==null){
				showDialogMsg("系统提示", "到达城市不能为空,请重新选择!");
				return;
			}
			if(carId.equals("")){
				showDialogMsg("系统提示", "请选选择车辆,如果没有车辆请返回到车辆管理添加车辆!");
				return;
			}
			if(startTime.getText().toString().equals("")){
				showDialogMsg("系统提示", "发车时间不能为空!请重新选择");
				return;
			}
			if(endTime.getText().toString().equals("")){
				showDialogMsg("系统提示", "到达时间不能为空!请重新选择");
				return;
			}	
			postCarData();		
		}
		if(v.getId()==R.id.startTime){
			commonUtil.getTime(startTime);
		}
		if(v.getId()==R.id.endTime){
			commonUtil.getTime(endTime);
		}
		if(v.getId()==R.id.addCarBtn){
			Intent intent = new Intent(this,CarManagePublish.class);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		commonUtil = new CommonUtil(this);
		// Fetching again here picks up cars added on the page that addCarBtn opens.
		initCarListData();
	}
	
	/**
	 * Kept as fields so the spinner listeners can map a selected position back to its string.
	 */
	String[] cyyArray = null;
	String[] cyztArray = null;
	private void initSpinner(){
		cyyArray = getResources().getStringArray(R.array.cheyuan_talk);
		ArrayAdapter<String> arrayAdapter =
        new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, cyyArray);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cyySpinner.setPrompt("请选择常用语");
		cyySpinner.setAdapter(arrayAdapter);
		cyySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(cyyArray!=null)
					cyy=cyyArray[position];

			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        });
		// Selects the entry equal to cyy, which formatMyCarData sets before calling this method.
		// If nothing matches, no selection is made here.
		for (int i = 0; i < cyyArray.length; i++) {
			if(cyyArray[i].equals(cyy)){
				cyySpinner.setSelection(i);
			}
		}
		cyztArray = getResources().getStringArray(R.array.cyzt_array);		
		ArrayAdapter<String> cyztAdapter =
	    new ArrayAdapter<String>(this,  android.R.layout.simple_spinner_item, cyztArray);
		cyztAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cyztSpinner.setPrompt("请选择车源状态");
		cyztSpinner.setAdapter(cyztAdapter);
		cyztSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(cyztArray!=null)
					cyzt=cyztArray[position];

			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        });
		for (int i = 0; i < cyztArray.length; i++) {
			if(cyztArray[i].equals(cyzt)){
				cyztSpinner.setSelection(i);
			}
		}
	}
	
	/**
	 * Rows with no clbh or cphm give an empty carId or carNo, which the publish check then
	 * rejects. A reply that does not convert leaves the spinner and the list it reads as they were.
	 */
	private void initCarListSpinner(String str){
		List<Map<String, String>> rows = DataConvert.toConvertStringList(str, "sea_result");
		if(rows!=null){
			list = rows;
			SimpleAdapter arrayAdapter =
	        new SimpleAdapter(this,  list, android.R.layout.simple_spinner_item,
	        	new String[]{"cphm"}, new int[]{android.R.id.text1});
			arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			carListSpinner.setPrompt("请选择车辆");
			carListSpinner.setAdapter(arrayAdapter);
			carListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					carId= list.get(position).get("clbh")==null?"":list.get(position).get("clbh");
					carNo= list.get(position).get("cphm")==null?"":list.get(position).get("cphm");
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
	        });
			// Selects again the row whose clbh equals carId, so a refreshed list keeps the current
			// or stored car. While carId is empty, no row matches.
			for(int i=0;i<list.size();i++){
				if(carId.equals(list.get(i).get("clbh"))){
					carListSpinner.setSelection(i);
				}
			}
		}
	}
	
	private void initCarListData(){
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this, false) {		
		    @Override
		    public void onSuccess(Object t) {
		    	super.onSuccess(t);		    	
		    	initCarListSpinner(t+"");
		    }
		};
		carDal.listMyCar(0, callBack);
	}
	
	
		private void postCarData(){		
			AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this, false) {
				@Override
				public void onStart() {
					super.onStart();
					// Disabling the button while the request is pending blocks a second submit.
					// Both onSuccess and onFailure enable it again.
					publishBtn.setText("正在处理,请稍后...");
					publishBtn.setEnabled(false);
				}
				@Override
				public void onSuccess(Object t) {
					super.onSuccess(t);	
					Map<String, String> map = DataConvert.toMap(t+"");
					// state stays false and msg keeps its default unless a reply map was parsed. A
					// parsed map without msg leaves an empty button text on failure. For example,
					// a reply with success false and msg X leaves the button reading X.
					boolean state = false;
					String msg = "信息处理失败请重试";
					if(map!=null){
						msg = map.get("msg")==null?"":map.get("msg");
						if(map.get("success").equals("true")){
							state=true;
						}
					}
					if(state){
						publishBtn.setText("确认无误立即发布");
						showToast("车源信息修改成功!", true);
					}else{
						publishBtn.setText(msg);
					}
					publishBtn.setEnabled(true);
				}
				@Override
			    public void onFailure(Throwable t, String strMsg) {
					super.onFailure(t, strMsg);
					publishBtn.setText("信息提交失败请重试");
					publishBtn.setEnabled(true);
				}
			};		
			// startCity and endCity are the maps the publish check validated, and the two time
			// buttons carry the chosen times as their text.
			carDal.postEditCarSource(callBack, sourceId,startCity,endCity,moreAddress.getText().toString(),
					carId, carNo, xslx, jscq, startTime.getText().toString(), endTime.getText().toString(),
					cyy,remark.getText().toString(),cyzt);
		}
	
	
	private void initMyCarData(){
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this, false) {
		    @Override
		    public void onStart() {
		    	super.onStart();
		    	// Both onSuccess and onFailure dismiss this dialog, each behind a null check on
		    	// the field.
		    	progressBar = commonUtil.showProgressDialog("正在初始化,请稍后....");
		    }
		    @Override
		    public void onSuccess(Object t) {
		    	super.onSuccess(t);
		    	formatMyCarData(t+"");
		    	if(progressBar!=null){
		    	    progressBar.dismiss();
		    	}
		    }
			@Override
		    public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				if(progressBar!=null){
		    	    progressBar.dismiss();
		    	}
			}
		};		
		carDal.findMyCarSourceById(sourceId, callBack);
	}
	
	private void formatMyCarData(String str){
    	// If the reply does not convert to a sea_row map, the form stays unfilled, but onSuccess
    	// still dismisses the progress dialog.
    	Map<String, String> map = DataConvert.toConvertStringMap(str, "sea_row");
    	if(map!=null){    		
    		carId = map.get("clbh")==null?"":map.get("clbh");
    		carNo = map.get("cphm")==null?"":map.get("cphm");
    		moreAddress.setText(map.get("cytjd")==null?"":map.get("cytjd"));
    		remark.setText(map.get("cysm")==null?"":map.get("cysm"));
    		startTime.setText(formatDate(map.get("fcsj")));
    		endTime.setText(formatDate(map.get("ddsj")));
    		cyy = map.get("cyy")==null?"":map.get("cyy");
    		cyzt = map.get("cyzt")==null?"":map.get("cyzt");
    		xslx = map.get("xslx")==null?"":map.get("xslx");
    		jscq = map.get("cylx")==null?"":map.get("cylx");
    		// Checking a radio button that differs from the current one fires the listeners set in
    		// onCreate, which then rewrite xslx and jscq from the button. For example, a stored
    		// xslx other than 回程车 checks bd, and the listener sets xslx to 本地车.
    		if(xslx.equals("回程车")){
    			CarRadioGroup.check(R.id.hc);
    		}else{
    			CarRadioGroup.check(R.id.bd);
    		}
    		if(jscq.equals("即时车源")){
    			CarRadioGroup1.check(R.id.js);
    		}else{
    			CarRadioGroup1.check(R.id.cq);
    		}    		
    		// true is passed with the start address cycfd and false with the end address cyddd, so
    		// the boolean picks which city is filled.
    		setEditCity(map.get("cycfd")==null?"":map.get("cycfd"), true);
    		setEditCity(map.get("cyddd")==null?"":map.get("cyddd"), false);
    		// Only sources still being published can be edited and re-submitted
    		if(!(map.get("cyzt")==null?"":map.get("cyzt")).equals("发布中")){
    			publishBtn.setVisibility(View.GONE);
    		}
    		// These run after carId, cyy and cyzt are set, so their selection loops select the
    		// stored car, phrase and status. This call repeats the fetch made in onResume, which
    		// may have returned before carId was known.
    		initCarListData();
    		initSpinner();
    	}
    }
}
