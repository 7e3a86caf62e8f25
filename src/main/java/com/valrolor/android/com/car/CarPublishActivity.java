/*
 * Builds a form for publishing a car-source entry from start and end cities, one of the user's own
 * cars, two radio choices, departure and arrival times, a stock phrase and free text. Radio and
 * spinner listeners write each choice into fields (xslx, jscq, cyy, carId, carNo) as the user
 * picks. postCarData reads all of these fields at once, once publish passes validation. The car
 * list is reloaded in onResume, so a car added through the add-car screen appears on return. After
 * a successful post, a confirm dialog reports back through mHandler with code 1001, which opens
 * the car-source list and closes this screen.
 */
package com.valrolor.android.com.car;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrolor.android.activity.BaseSelectCityActivity;
import com.valrolor.android.activity.R;
import com.valrolor.android.activity.SystemCommon;
import com.valrolor.android.com.dal.CarDal;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.util.CommonUtil;

import java.util.List;
import java.util.Map;

public class CarPublishActivity extends BaseSelectCityActivity {
	@SetView(id=R.id.topTitle)
	TextView topTitle;

	@SetView(id=R.id.CarRadioGroup)
	RadioGroup CarRadioGroup;

	@SetView(id=R.id.CarRadioGroup1)
	RadioGroup CarRadioGroup1;

	@SetView(id=R.id.addCarBtn,click="onViewClick")
	Button addCarBtn;

	@SetView(id=R.id.publishBtn,click="onViewClick")
	Button publishBtn;

	@SetView(id=R.id.startTime,click="onViewClick")
	Button startTime;

	@SetView(id=R.id.endTime,click="onViewClick")
	Button endTime;

	@SetView(id=R.id.editBtn,click="onViewClick")
	Button editBtn;

	@SetView(id=R.id.backBtn,click="onViewClick")
	Button backBtn;

	@SetView(id=R.id.moreAddress)
	EditText moreAddress;

	@SetView(id=R.id.remark)
	EditText remark;
	@SetView(id=R.id.carList)
	Spinner carListSpinner;

	@SetView(id=R.id.cyyList)
	Spinner cyySpinner;

	/**此处根据选择的单选框类型更新*/
	String xslx="回程车";

	/**此处根据选择的单选框类型更新*/
	String jscq="即时车源";

	SystemCommon systemCommon;

	CarDal carDal;

	/**
	 * Stays empty until the phrase spinner reports a selection, and is sent as it stands with the
	 * post.
	 */
	String cyy="";

	/**
	 * Empty means no car is chosen, and publish refuses to post while it is empty; only the car
	 * spinner's listener fills it, with an empty string when the row has no clbh.
	 */
	String carId="";

	String carNo="";

	String[] cyyArray=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_publish);
		carDal=new CarDal(this);
		systemCommon=new SystemCommon(this);
		systemCommon.initFooterMenu(2);
		topTitle.setText("发布车源");

		editBtn.setVisibility(View.VISIBLE);
		editBtn.setText("重   置");
		//初始化出发城市
		initStartCityBtns();
		//初始化到达城市
		initEndCityBtns();

		//初始化常用语
		initSpinner();
		//初始化选择行驶类型后事件
		CarRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			// Any button other than hc gives the second label, so the group works as a two-way
			// switch over xslx.
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId==R.id.hc) {
					xslx="回程车";
				}else{
					xslx="本地车";
				}
			}
		});

		CarRadioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId==R.id.js) {
					jscq="即时车源";
				}else{
					jscq="长期车源";
				}
			}
		});
	}

	/**
	 * Runs on first start and on each return, so the car spinner is rebuilt from the server every
	 * time; commonUtil is created here, before either time button can use it.
	 */
	protected void onResume(){
		super.onResume();
		commonUtil=new CommonUtil(CarPublishActivity.this);
		initCarListData();
	}

	@Override
	public void onViewClick(View view){
		super.onViewClick(view);
		if (view.getId()==R.id.backBtn) {
			finish();
		}
		if (view.getId()==R.id.publishBtn) {
			// Checks run in order and stop at the first failure, so only one message shows;
			// postCarData is reached only when both cities, a car and both times are set.
			if(startCity.get("provinceId")==null){
			    showDialogMsg("系统提示", "出发城市不能为空,请重新选择!");
				return;
			}
			if(endCity.get("provinceId")==null){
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
		if (view.getId()==R.id.startTime) {
			commonUtil.getTime(startTime);
		}
		if (view.getId()==R.id.endTime) {
			commonUtil.getTime(endTime);
		}
		// Reset clears only the text fields and the two times; cities, radio choices, car and
		// phrase keep their values.
		if (view.getId()==R.id.editBtn) {
			clearData();
		}
		if (view.getId()==R.id.addCarBtn) {
			Intent intent=new Intent(this,CarManagePublish.class);
			startActivity(intent);
		}
	}

	private void initSpinner(){
		cyyArray =getResources().getStringArray(R.array.cheyuan_talk);
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,cyyArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); //设置下拉列表的风格
		//设置事件
		cyySpinner.setPrompt("请选择常用语");
		cyySpinner.setAdapter(adapter);
		cyySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			// position indexes the same array the adapter was built from, so it matches the text
			// shown.
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (cyyArray!=null) {
					cyy=cyyArray[position];
				}

			}
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * Rows come from the "sea_result" array. "cphm" is displayed and "clbh" becomes carId. A null
	 * conversion leaves the spinner and the list it reads as they were.
	 */
	private void initCarListSpinner(String res){
		//转换数据
		List<Map<String,String>> rows=DataConvert.toConvertStringList(res, "sea_result");
		if (rows!=null) {
			list=rows;
			//设置适配器
			SimpleAdapter adapter=new SimpleAdapter(this,list,android.R.layout.simple_spinner_item,new String[]{"cphm"},new int[]{android.R.id.text1});
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); //设置下拉列表的风格
			//设置事件
			carListSpinner.setPrompt("请选择车辆");
			carListSpinner.setAdapter(adapter);
			carListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Reads the list field, which was set to rows just before this adapter, so the
					// position lines up with the displayed row.
					carId=list.get(position).get("clbh")==null?"":list.get(position).get("clbh");
					carNo=list.get(position).get("cphm")==null?"":list.get(position).get("cphm");
				}
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});
		}
	}

	List<Map<String,String>> list;//我拥有的车辆

	/**
	 * The response arrives later on the callback, so until then the spinner and carId keep their
	 * previous state.
	 */
	private void initCarListData(){
		AjaxCallBack<Object> callback=new AjaxCallBack<Object>(this,false){
			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				initCarListSpinner(t+"");
			}
		};
		carDal.listAllMyCar(callback);
	}

	private void clearData(){
		moreAddress.setText("");
		startTime.setText("");
		endTime.setText("");
		remark.setText("");
	}

	/**
	 * Sends every current form value in one call; the button is disabled in onStart and re-enabled
	 * on success and on failure, so a second tap cannot post again while a request is in flight.
	 */
	private void postCarData(){

		AjaxCallBack<Object> callback=new AjaxCallBack<Object>(this,false){

			@Override
			public void onStart() {
				//防止重复提交
				super.onStart();
				publishBtn.setText("正在处理,请稍后...");
				publishBtn.setEnabled(false);
			}

			@Override
			public void onSuccess(Object t) {
				super.onSuccess(t);
				// A null map leaves the default retry text on the button; success true restores
				// the label, offers the list and clears the text fields; any other success value
				// puts the server's msg, or an empty label when msg is absent, on the button.
				Map<String, String> map=DataConvert.toMap(t+"");
				//提示信息
				String msg="信息处理失败请重试";
				if(map!=null){
					if(map.get("msg")==null){
						msg="";
					}else{
						msg=map.get("msg");
					}
					if(map.get("success").equals("true")){
						publishBtn.setText("确认无误立即发布");
						// Code 1001 reaches mHandler only when the user confirms; cancel stays on
						// this form for another post.
						dialogUtil.showConfirmDialog("系统提示", "车源信息添加成功!查看列表请点击'确定',继续发布点击‘取消’", mHandler, 1001);
						//对数据进行清理
						clearData();
					}else{
						publishBtn.setText(msg);
					}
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

		carDal.postCarSource(callback,startCity,endCity,
		moreAddress.getText().toString(),carId,carNo,xslx,jscq,
		startTime.getText().toString(),endTime.getText().toString(),cyy,remark.getText().toString());
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP reuses an existing list screen in the task and drops the screens
	 * above it, and finish removes this form too; other message codes are ignored.
	 */
	Handler mHandler=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1001: //确定
				Intent intent=new Intent(CarPublishActivity.this,CarSourceManageList.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
				break;
			default:
				break;
			}
		}
	};

}
