/*
 * Collects a freight listing (origin and destination cities, goods name, times, weight, contacts,
 * handling flags and up to five camera thumbnails) and posts it through GoodsDal.postMyGoodsData.
 * Spinner listeners and the radio group write their choices into string fields (ysfs, cyy, hwlx),
 * which postGoodsData reads at submit time, while zysx is rebuilt from the checkboxes on each
 * publish click. Photos are kept as maps under the key "pic" in the grid's data source; they are
 * added from the camera result, removed by tapping, and each is turned into a FormFile when the
 * listing is sent. The request callback locks the publish button while the request runs and shows
 * the outcome as the button's text. On success it opens a confirm dialog wired to mHandler with
 * message 1001, and mHandler then moves to the goods management list.
 */
package com.valrolor.android.com.goods;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrolor.android.activity.BaseSelectCityActivity;
import com.valrolor.android.activity.CacheData;
import com.valrolor.android.activity.R;
import com.valrolor.android.activity.SystemCommon;
import com.valrolor.android.com.adapter.CommonAdapter;
import com.valrolor.android.com.dal.GoodsDal;
import com.valrolor.android.com.entity.User;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.entity.FormFile;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.util.CommonUtil;
import com.jalnedex.nox.android.util.FileUtils;
import com.jalnedex.nox.android.view.YGridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * startCity, endCity, commonUtil, dialogUtil and showDialogMsg are used but not declared here, so
 * they are inherited.
 */
public class GoodsPublishActivity extends BaseSelectCityActivity {
	
	@SetView(id = R.id.topTitle)
	TextView topTitle;

	@SetView(id = R.id.backBtn, click = "onViewClick")
	Button backBtn;
	@SetView(id = R.id.editBtn, click = "onViewClick")
	Button editBtn;
	@SetView(id = R.id.publishBtn, click = "onViewClick")
	Button publishBtn;
	
	@SetView(id = R.id.goodsName)
	EditText goodsName;
	@SetView(id = R.id.goodsNameSpinner)
	Spinner goodsNameSpinner;
	
	@SetView(id = R.id.startTime, click = "onViewClick")
	Button startTime;
	@SetView(id = R.id.endTime, click = "onViewClick")
	Button endTime;

	@SetView(id = R.id.volume)
	EditText volume;
	@SetView(id = R.id.weight)
	EditText weight;
	@SetView(id = R.id.numberSpinner)
	Spinner numberSpinner;
	@SetView(id = R.id.number)
	EditText number;
	@SetView(id = R.id.price)
	EditText price;
	@SetView(id = R.id.linkMan)
	EditText linkMan;
	@SetView(id = R.id.linkTel)
	EditText linkTel;
	@SetView(id = R.id.linkMobile)
	EditText linkMobile;
	@SetView(id = R.id.remark)
	EditText remark;
	@SetView(id = R.id.orderBtn, click = "onViewClick")
	Button orderBtn;
	
	@SetView(id = R.id.cyyList)
	Spinner cyySpinner;
	@SetView(id = R.id.ysTypeSpinner)
	Spinner ysTypeSpinner;
	
	@SetView(id = R.id.HuoRadioGroup)
	RadioGroup HuoRadioGroup;
	
	/**
	 * The grid's data source is the photo list, each entry a map whose "pic" value is a Bitmap;
	 * item clicks go to onViewItemClick.
	 */
	@SetView(id = R.id.yGridView,itemClick="onViewItemClick")
	YGridView yGridView;
	@SetView(id = R.id.takePhoto, click = "onViewClick")
	Button takePhoto;
	
	@SetView(id = R.id.check_xs)
	CheckBox check_xs;
	@SetView(id = R.id.check_fc)
	CheckBox check_fc;
	@SetView(id = R.id.check_ys)
	CheckBox check_ys;
	@SetView(id = R.id.check_wxp)
	CheckBox check_wxp;
	
	private CommonAdapter adapter;
	
	GoodsDal goodsDal;
	
	SystemCommon systemCommon; 
	
	FileUtils fileUtil;
	
	private String fileName = "";// 照片名称
	/**
	 * 照片文件路径
	 */
	private String strCaptureFilePath;
	
	/**
	 * Request code matched in onActivityResult to recognise the camera's reply.
	 */
	final int TAKE_PHOTO = 1001;
	
	/**
	 * Selections gathered for upload: ysfs and cyy from spinners, hwlx from the radio group (stays
	 * "" until the group changes), zysx from the checkboxes.
	 */
	String ysfs = "";
	String cyy="";
	String hwlx ="";
	String  zysx = "";
	
	/**
	 * Kept as fields so the spinner listeners can map a selected position back to its string.
	 */
	String[] cyyArray = null;
	String[] hwarray = null;
	String[] ysArray = null;
	String[] numberArray = null;
	
	User user;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_publish);
		
		topTitle.setText("发布货源");
		
		editBtn.setVisibility(View.VISIBLE);
		editBtn.setText("重   置");
		
		
		goodsDal = new GoodsDal(this); 
		
		systemCommon = new SystemCommon(this);
		
		systemCommon.initFooterMenu(2);
		
		user = CacheData.getUser(this); 
		
		// The cached user must be present; a null here would throw before the screen finishes
		// setting up.
		linkMan.setText(user.getUserName());
		linkMobile.setText(user.getUserTel());
		
		fileUtil = new FileUtils();
		
		fileName = "zswl_take_photo.jpg";
		strCaptureFilePath = fileUtil.getSDPATH() + "/" + fileName;
		
		initStartCityBtns();
		initEndCityBtns();
		
		// The adapter wraps the grid's own data source list, so addItem and remove on yGridView
		// show up after notifyDataSetChanged; "pic" is drawn into R.id.icon.
		adapter = new CommonAdapter(this, R.layout.photo_item,
				new String[] { "pic" }, new int[] { R.id.icon }, yGridView.getDataSource());
		adapter.isGridView = true;
		adapter.setViewBinder();
		yGridView.setDataSource(adapter);
		
		initSpinner();
		
		HuoRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than huo or zhuo falls through to 轻货.
				if(checkedId==R.id.huo){
					hwlx = "货";
				}else if(checkedId==R.id.zhuo){
					hwlx = "重货";
				}else{
					hwlx = "轻货";
				}
			}
		});
	}
	
	@Override
	public void onViewClick(View v){
		// Each id is tested with its own if, so only the branch for the clicked view runs.
		super.onViewClick(v);
		if (v.getId() == R.id.backBtn) {
			finish();
		}
		if(v.getId()==R.id.publishBtn){
			
			// Checks run in order and the first failure shows a dialog and returns without
			// posting.
			if(startCity.get("provinceName")==null){
				showDialogMsg("系统提示","请认真选择货源出发地!");
				return;
			}
			if(endCity.get("provinceName")==null){
				showDialogMsg("系统提示","请认真选择货源到达地!");
				return;
			}
			if(goodsName.getText().toString().equals("")){
				showDialogMsg("系统提示","货源名称不能为空,请认真填写!");
				return;
			}
			if(startTime.getText().toString().equals("")){
				showDialogMsg("系统提示","请选择希望货源发货时间!");
				return;
			}
			if(endTime.getText().toString().equals("")){
				showDialogMsg("系统提示","请选择货源到达期望时间!");
				return;
			}
			if(linkMan.getText().toString().equals("")){
				showDialogMsg("系统提示","联系人不能为空,请认真输入!");
				return;
			}
			if(linkMobile.getText().toString().equals("")){
				showDialogMsg("系统提示","联系人电话不能为空,请认真输入!");
				return;
			}
			if(weight.getText().toString().equals("")){
				showDialogMsg("系统提示","货物重量不能为空,请认真输入!");
				return;
			}
			// Reset before appending so repeated presses don't accumulate; for example, with xs
			// and ys checked the result is "向上;易碎;".
			zysx = "";
			
			if(check_xs.isChecked())
				zysx = "向上;";
			if(check_fc.isChecked())
				zysx +="防潮;";
			if(check_ys.isChecked())
				zysx +="易碎;";
			if(check_wxp.isChecked())
				zysx +="危险品";
				
				
			postGoodsData();
			
		}
		if (v.getId() == R.id.startTime) {
			// commonUtil is recreated in onResume, so it is in place before any click reaches
			// here.
			commonUtil.getTime(startTime);
		}
		if (v.getId() == R.id.endTime) {
			commonUtil.getTime(endTime);
		}
		if(v.getId()==R.id.orderBtn){
			
			Intent intent = new Intent(this,SelectOrderUser.class);
			// Opens SelectOrderUser with an empty "id" extra.
			intent.putExtra("id","");
			startActivity(intent);
			
		}
		if(v.getId()==R.id.takePhoto){
			// With five photos already in the grid the camera is not opened; the sixth press only
			// shows a message.
			if(yGridView.getDataSource().size()<5)
				takePhoto();
			else{
				showDialogMsg("系统提示","车辆信息,最多只能上传5张照片!");
			}
		}
		if(v.getId()==R.id.editBtn){
			clearData();
		}
	}
	
	/**
	 * Clears photos and the text fields, but leaves linkMan, linkMobile, the spinners, checkboxes,
	 * radio group and chosen cities as they are.
	 */
	private void clearData(){
		yGridView.clearData();
		yGridView.notifyDataSetChanged();
		goodsName.setText("");
		startTime.setText("");
		endTime.setText("");
		weight.setText("");
		remark.setText("");
		price.setText("");
		volume.setText("");
		weight.setText("");
		number.setText("");
		linkTel.setText("");
	}
	
	@Override
	public void onViewItemClick(AdapterView<?> parent, View v, int position, long id){
		super.onViewItemClick(parent, v, position, id);

		// 点击照片即将其移除
		try {
			// A tap removes the photo at that position; an out-of-range index is caught and only
			// logged.
			yGridView.getDataSource().remove(position);
			yGridView.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 初始化下拉列表
	 */
	private void initSpinner() {
		// Each spinner is backed by a string array resource and its listener copies the chosen
		// entry by position.
		cyyArray = getResources().getStringArray(R.array.talk);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, cyyArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		cyySpinner.setPrompt("请选择常用语");
		cyySpinner.setAdapter(adapter);
		cyySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if(cyyArray!=null)
					cyy = cyyArray[arg2];
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		hwarray = getResources().getStringArray(R.array.select_name);
		ArrayAdapter<String> hwAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, hwarray);
		hwAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		goodsNameSpinner.setPrompt("请选择货物名称");
		goodsNameSpinner.setAdapter(hwAdapter);
		goodsNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Choosing a name overwrites whatever was typed into goodsName.
				if(hwarray!=null)
					goodsName.setText(hwarray[arg2]);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		ysArray = getResources().getStringArray(R.array.trans_mode);
		ArrayAdapter<String>  ysAdapter = new ArrayAdapter<String> (this, android.R.layout.simple_spinner_item,ysArray);
		ysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		ysTypeSpinner.setPrompt("请选择运输方式");
		ysTypeSpinner.setAdapter(ysAdapter);
		ysTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if(ysArray!=null)
					ysfs = ysArray[arg2];
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		numberArray = getResources().getStringArray(R.array.unit);
		ArrayAdapter<String> numberAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,numberArray);
		numberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		numberSpinner.setPrompt("请选择数量单位");
		numberSpinner.setAdapter(numberAdapter);
		numberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			// The unit choice is not stored and is not part of the upload.
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A fresh CommonUtil is built on every resume; startTime and endTime use it to pick times.
		commonUtil = new CommonUtil(this);
	}
	
	private void takePhoto() {
		// No output location is passed, so the camera returns only a thumbnail Bitmap in the
		// result extras under "data".
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		startActivityForResult(intent, TAKE_PHOTO);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled capture is ignored; any other result for TAKE_PHOTO is read as a thumbnail.
		if (resultCode == RESULT_CANCELED) {
		} else {
			// 拍照返回
			if (requestCode == TAKE_PHOTO) {
				Bitmap bmp = null;
				try {
					// If the result carries no extras this throws, and the failure is printed
					// instead of adding a photo.
					bmp = (Bitmap) data.getExtras().get("data");

					addItemGridView(bmp);

				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("图片获取失败!");
				}
			}

		}
	}
	
	private void addItemGridView(Bitmap bmp) {
		// Stored under "pic" so the adapter and postGoodsData find the Bitmap by the same key.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("pic", bmp);
		yGridView.addItem(map);
		yGridView.notifyDataSetChanged();
	}
	
	//发布货源信息
	private void postGoodsData(){
		
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this,false) {
			
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				
				// The reply is parsed as a string map; if parsing yields null, the default failure
				// text stays on the button.
				Map<String, String> map = DataConvert.toMap(result + "");
				String msg = "信息处理失败请重试";
				if (map != null) {
					// A missing "msg" leaves an empty string, so a failed reply without one clears
					// the button label.
					if(map.get("msg")==null)
						msg = "";
					else
						msg = map.get("msg");
					if ("true".equals(map.get("success"))) {
						publishBtn.setText("确认无误立即发布");
						
						// Message 1001 here is the handler's what value and is unrelated to
						// TAKE_PHOTO, even though the number is the same.
						dialogUtil.showConfirmDialog("系统提示", "货源信息添加成功!查看列表请点击'确定',继续发布点击‘取消’", mHandler, 1001);
						clearData();
					} else {
						publishBtn.setText(msg);
					}
				} else {
					publishBtn.setText(msg);
				}
				// Re-enabled on every success path, including when the server reports a failure.
				publishBtn.setEnabled(true);
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				publishBtn.setEnabled(true);
				publishBtn.setText("信息处理失败请重试");
			}

			@Override
			public void onStart() {
				super.onStart();
				publishBtn.setEnabled(false);
				publishBtn.setText("正在处理请稍后...");
			}
		};
		
		List<FormFile> files = new ArrayList<FormFile>();
		// Photos are numbered by index; three photos give fileName0.jpg to fileName2.jpg under the
		// fields listPhoto0 to listPhoto2, and only those whose transform() returns true are sent.
		for(int i=0;i<yGridView.getDataSource().size();i++){
			Bitmap bmp = (Bitmap)yGridView.getItem(i).get("pic");
			
			byte[] byteData = CommonUtil.Bitmap2Bytes(bmp);
			
			FormFile mFile = new FormFile("fileName"+i+".jpg", byteData, "listPhoto"+i,null);
			if (mFile.transform()) {
				files.add(mFile);
			}
		}
		
		// Arguments are passed by position, so their order must match postMyGoodsData's
		// parameters; cities are flattened with getCityNames.
		goodsDal.postMyGoodsData(callBack ,files,getCityNames(startCity),getCityNames(endCity),goodsName.getText().toString(),
				ysfs,hwlx,zysx,startTime.getText().toString(),endTime.getText().toString(),linkMan.getText().toString(),
				linkMobile.getText().toString(),linkTel.getText().toString(),price.getText().toString(),volume.getText().toString(),
				weight.getText().toString(),number.getText().toString(),cyy,remark.getText().toString());
		
	}
	
	/**
	 * After the confirm dialog's OK, opens the goods list with NEW_TASK and CLEAR_TOP and closes
	 * this form.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// 确认对话框点击“确定”后跳转到货源管理列表
			if(msg.what==1001){
				
				Intent intent = new Intent(GoodsPublishActivity.this,GoodsSourceManageList.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
				finish();
			}
		}
	};
}
