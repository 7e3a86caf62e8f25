/*
 * Edits an existing vehicle record: the activity loads the car named by the "carId" intent extra,
 * fills the form and photo grid from it, and submits the edited values with the photos. Loading is
 * chained: onCreate starts the record query, and its success callback fills the text fields and
 * stores the saved type, condition and brand ids. It then starts the enum query, whose callback
 * builds those three spinners and selects the saved ids. Stored photos and camera shots both end
 * in addItemGridView, and postCarData reads every grid bitmap back out for the upload.
 */
package com.valrolor.android.com.car;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrolor.android.activity.BaseSelectCityActivity;
import com.valrolor.android.activity.CacheData;
import com.valrolor.android.activity.R;
import com.valrolor.android.com.adapter.CommonAdapter;
import com.valrolor.android.com.dal.CarDal;
import com.valrolor.android.com.entity.User;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.entity.FormFile;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.util.CommonUtil;
import com.jalnedex.nox.android.util.FileUtils;
import com.jalnedex.nox.android.view.YGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Views are bound through SetView annotations; the click and itemClick attributes name onViewClick
 * and onViewItemClick, which receive every button tap and grid tap below.
 */
public class CarManageEdit extends BaseSelectCityActivity {
	
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	
	@SetView(id = R.id.backBtn, click = "onViewClick")
	Button backBtn;
	
	@SetView(id = R.id.publishBtn, click = "onViewClick")
	Button publishBtn;
	
	@SetView(id = R.id.takePhoto, click = "onViewClick")
	Button takePhoto;
	
	@SetView(id = R.id.editBtn, click = "onViewClick")
	Button editBtn;
	
	@SetView(id = R.id.carNo)
	EditText carNo;
	
	@SetView(id = R.id.carLongSpinner)
	Spinner carLongSpinner;
	
	@SetView(id = R.id.carWidth)
	EditText carWidth;
	
	@SetView(id = R.id.carWeight)
	EditText carWeight;
	
	@SetView(id = R.id.carTypeSpinner)
	Spinner carTypeSpinner;
	
	@SetView(id = R.id.carWeightSpinner)
	Spinner carWeightSpinner;
	
	@SetView(id = R.id.ppxhSpinner)
	Spinner ppxhSpinner;
	
	/**
	 * Selected ids for type, condition and brand. formatMyCarData seeds them from the record, the
	 * spinner listeners overwrite them, and postCarData sends whatever they hold, which is an
	 * empty string if neither step set them.
	 */
	String carType = "";
	String carWeightType = "";
	/**
	 * Stays empty when the intent has no "carId" extra; the same value goes to both the lookup
	 * request and the edit request.
	 */
	String carId = "";
	String ppxh = "";
	
	@SetView(id = R.id.linkMan)
	EditText linkMan;
	
	@SetView(id = R.id.linkTel)
	EditText linkTel;
	
	@SetView(id = R.id.cardNo)
	EditText idCard;//身份证号码
	
	@SetView(id = R.id.yGridView, itemClick = "onViewItemClick")
	YGridView yGridView;//用于显示照片
	private CommonAdapter adapter; //适配器
	
	Bitmap mBitmap;
	FileUtils fileUtil;
	/**
	 * The name is fixed, so every shot writes to and is read back from the same file, each one
	 * replacing the previous.
	 */
	private String fileName = ""; // 拍摄的照片名称
	private String strCaptureFilePath;// 拍摄的照片路径
	/**
	 * Request code that onActivityResult matches to recognise the camera result.
	 */
	final int TAKE_PHOTO = 1001;// 拍照请求码
	
	List<Map<String, String>> cllxList;//车辆类型
	List<Map<String, String>> clzkList;//车辆情况
	List<Map<String, String>> ppxhList;//品牌型号
	
	ProgressDialog progressBar;
	
	CarDal carDal;
	User user;
	
	/**
	 * Relative photo paths from the record's "clzp1" field, read by the download thread in
	 * formatMyCarData.
	 */
	String[] arrayPics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_manage_publish);
		user = CacheData.getUser(this);
		carDal = new CarDal(this);
		fileUtil = new FileUtils();
	 	fileName = "zswl_take_photo.jpg";
	 	strCaptureFilePath = fileUtil.getSDPATH() + "/" + fileName;
	 	// An empty string is used when the extra is absent, so later string operations on carId do
	 	// not meet null.
	 	carId = getIntent().getStringExtra("carId") == null ? "" : getIntent().getStringExtra("carId");
	 	topTitle.setText("编辑车辆");
	 	editBtn.setVisibility(View.VISIBLE);
	 	editBtn.setText("重   置");
	 	publishBtn.setText("确认无误立即提交");
		// The plate cannot be edited here, yet it is still sent on submit and checked for
		// emptiness.
		carNo.setEnabled(false);
		//初始化车辆所在地
		initStartCityBtns();
		
		// The adapter shows the grid's own data source; each item is a map whose "pic" key holds a
		// Bitmap.
		adapter = new CommonAdapter(this, R.layout.photo_item, new String[]{"pic"},new int[]{R.id.icon}, yGridView.getDataSource());
		adapter.isGridView = true;
		adapter.setViewBinder();
		yGridView.setDataSource(adapter);
		
		// Starts the asynchronous load chain; spinner lists for type, condition and brand are
		// built only after this request succeeds.
		initMyCarData();//执行查询车辆信息
		
		
		carLongArray = CarDal.queryLong();
		SimpleAdapter carLongAdapter = new SimpleAdapter(
				this,carLongArray,android.R.layout.simple_spinner_item,
				new String[]{"value"},new int[]{android.R.id.text1});
		carLongAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carLongSpinner.setPrompt("请选择车长");
		carLongSpinner.setAdapter(carLongAdapter);
		carLongSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// The "id" is turned into text with + "", so a row without an id yields the string
				// "null" rather than null.
				if(carLongArray != null) carLong = carLongArray.get(position).get("id") + "";
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
			
		});
	}
	
	@Override
	public void onViewClick(View v) {
		super.onViewClick(v);
		if(v.getId() == R.id.backBtn) finish();
		// The checks run in order (plate, length, weight) and stop at the first empty one; width,
		// contacts and ID number are sent unchecked.
		if(v.getId() == R.id.publishBtn){
			//验证
			if(carNo.getText().toString().equals("")){
				showDialogMsg("系统提示", "车牌号不能为空请重新输入!");
				return;
			}
			// carLong remains empty until the length spinner has reported a selection.
			if(carLong.equals("")){
				showDialogMsg("系统提示", "车辆长度不能为空请重新输入!");
				return;
			}
			if(carWeight.getText().toString().equals("")){
				showDialogMsg("系统提示", "车辆重量不能为空请重新输入!");
				return;
			}
			postCarData();//执行提交车辆信息
		}
		if(v.getId() == R.id.takePhoto){
			//拍照
			if(yGridView.getDataSource().size() < 5){
				takePhoto();
			}else{
				showDialogMsg("系统提示", "车辆信息,最多只能上传5张照片!");
			}
		}
		// The reset clears text and photos only; spinner selections and carLong, carType,
		// carWeightType and ppxh keep their values.
		if(v.getId() == R.id.editBtn){
			clearData();
		}
	}
	
	/**
	 * 清除数据
	 */
	private void clearData(){
		yGridView.clearData();
		yGridView.notifyDataSetChanged();
		// 车牌号在本页不可编辑,重置时保留,否则无法再提交
		if(carNo.isEnabled()) carNo.setText("");
		carWidth.setText("");
		carWeight.setText("");
		linkMan.setText("");
		linkTel.setText("");
		idCard.setText("");
	}
	
	/**
	 * GRIDVIEW的点击事件
	 */
	@Override
	public void onViewItemClick(AdapterView<?> parent, View v, int position,long id) {
		super.onViewItemClick(parent, v, position, id);
		try {
			// A tap removes that photo from the grid, so it will not be uploaded; a bad position
			// is caught and only logged.
			yGridView.getDataSource().remove(position);
			yGridView.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 查询下拉选项数据
	 */
	private void initSpinner(){
		
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this, false){
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				initListSpinner(result + "");
			}
		};
		// Called only from the record callback, so carType, carWeightType and ppxh already hold
		// the saved ids when the lists arrive.
		carDal.listEnum(callBack);
	}
	
	/**
	 * 初始化列表列下拉选项
	 * @param json
	 */
	private void initListSpinner(String json){
		// Each list is null-checked on its own; a missing key leaves only that spinner without an
		// adapter.
		cllxList = DataConvert.toConvertStringList(json, "sea_params_CLLX");//车辆类型
		clzkList = DataConvert.toConvertStringList(json, "sea_params_CLZK");//车辆状况
		ppxhList = DataConvert.toConvertStringList(json, "sea_params_CLPP");//品牌型号
		
		if(cllxList != null){
			SimpleAdapter carTypeAdapter = new SimpleAdapter(this,cllxList,android.R.layout.simple_spinner_item,
					new String[]{"param_key"},new int[]{android.R.id.text1});
			carTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			carTypeSpinner.setPrompt("请选择车辆类型");
			carTypeSpinner.setAdapter(carTypeAdapter);
			carTypeSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
					if(cllxList != null){
						carType = cllxList.get(position).get("param_id");
					}
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
				
			});
			// Preselects the saved type. The loop does not break, so with duplicate ids the last
			// match wins; with no match (for example an empty carType) no selection is set here.
			for (int i = 0; i < cllxList.size(); i++) {
				if(carType.equals(cllxList.get(i).get("param_id"))){
					carTypeSpinner.setSelection(i);
				}
			}
		}
		
		if(clzkList != null){
			SimpleAdapter carWeightAdapter = new SimpleAdapter(this,clzkList,android.R.layout.simple_spinner_item,
					new String[]{"param_key"},new int[]{android.R.id.text1});
			carWeightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			carWeightSpinner.setPrompt("请选择车辆状况");
			carWeightSpinner.setAdapter(carWeightAdapter);
			carWeightSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
					if(clzkList != null){
						carWeightType = clzkList.get(position).get("param_id");
					}
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
				
			});
			// Same preselection as for the type, matching the saved condition id.
			for (int i = 0; i < clzkList.size(); i++) {
				if(carWeightType.equals(clzkList.get(i).get("param_id"))){
					carWeightSpinner.setSelection(i);
				}
			}
		}
		
		if(ppxhList != null){
			SimpleAdapter ppxhAdapter = new SimpleAdapter(this,ppxhList,android.R.layout.simple_spinner_item,
					new String[]{"param_key"},new int[]{android.R.id.text1});
			ppxhAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ppxhSpinner.setPrompt("请选择品牌型号");
			ppxhSpinner.setAdapter(ppxhAdapter);
			ppxhSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
	
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
					if(ppxhList != null){
						ppxh = ppxhList.get(position).get("param_id");
					}
				}
	
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
				
			});
			// Same preselection, matching the saved brand id.
			for (int i = 0; i < ppxhList.size(); i++) {
				if(ppxh.equals(ppxhList.get(i).get("param_id"))){
					ppxhSpinner.setSelection(i);
				}
			}
		}
	}
	
	
	//----------------------------------操作开始--------------------------------------//
	/**
     * 拍照
     */
	private void takePhoto(){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// With no SD card, a toast is shown and the camera is not launched.
		if (fileUtil.checkSDCard()) {
			String filePath = fileUtil.getSDPATH() + "/";// 存放照片的文件夹
			File path = new File(filePath);
			if (!path.exists()) {// 判断若不存在指定目录，则创建之
				path.mkdirs();// 创建指定的文件夹
			}
			File file = new File(filePath, fileName);
			Uri uri = Uri.fromFile(file);
			// Passing an output URI makes the camera write the full image to strCaptureFilePath
			// instead of returning only the data extra.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);// 指定拍摄的文件保存在sd卡中的路径
			startActivityForResult(intent, TAKE_PHOTO);
		} else {
			showToast("sdcard不可用!", false);
		}
	}
	
	/**
	 * 图片回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture adds nothing.
		if(resultCode == RESULT_CANCELED) return;
		if (requestCode == TAKE_PHOTO){
			try {
				if (fileUtil.checkSDCard()) {
					try {
						//压缩图片
						Bitmap bmp = CommonUtil.getSmallBitmap(strCaptureFilePath, 400, 600);
						addItemGridView(bmp);
					} catch (Exception e) {
						System.out.println("图片获取失败!SDCard不可用!");
					}
				}else{
					// Reached only when the card is unavailable on return; then only the small
					// "data" bitmap from the result intent is used.
					Bitmap bmp = (Bitmap) data.getExtras().get("data");//此处获取的是缩略图
					addItemGridView(bmp);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("图片获取失败!");
			}
		}
	}
	
	/**
	 * GRIDVIEW添加PHOTO
	 */
	private void addItemGridView(Bitmap bmp){
		Map<String,Object> map = new HashMap<String,Object>();
		// The "pic" key must match the adapter's from-array and the lookup in postCarData.
		map.put("pic", bmp);
		yGridView.addItem(map);
		yGridView.notifyDataSetChanged();
	}
	
	//----------------------------------操作结束--------------------------------------//
	
	/**
	 * 初始化车辆原始信息
	 */
	private void initMyCarData(){
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this, false){
			@Override
			public void onStart() {
				super.onStart();
				// The dialog opened here is dismissed on both success and failure.
				progressBar = commonUtil.showProgressDialog("正在初始化,请稍后....");
			}

			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				formatMyCarData(result + "");
				// The enum query is chained only on success; after a failure the type, condition
				// and brand spinners stay empty.
				initSpinner();//执行查询自由车辆列下拉数据
				if(progressBar != null) progressBar.dismiss();
			}

			@Override
			public void onFailure(Throwable error, String message) {
				super.onFailure(error, message);
				if(progressBar != null) progressBar.dismiss();
			}
		};
		carDal.findMyCarById(carId, callBack);
	}
	
	String carLong = "";
	List<Map<String, String>> carLongArray = null;
	/**
	 * 整合车辆数据
	 * @param json
	 */
	private void formatMyCarData(String json){
		// Every field falls back to an empty string when its key is missing, so setText and equals
		// never receive null.
		Map<String, String> map = DataConvert.toConvertStringMap(json, "sea_row");
		if(map != null){
			carNo.setText(map.get("cphm") == null ? "" : map.get("cphm"));
			carWidth.setText(map.get("clkd") == null ? "" : map.get("clkd"));
			carWeight.setText(map.get("czzl") == null ? "" : map.get("czzl"));
			linkMan.setText(map.get("cllxr") == null ? "" : map.get("cllxr"));
			linkTel.setText(map.get("clllhm") == null ? "" : map.get("clllhm"));
			idCard.setText(map.get("sfzhm") == null ? "" : map.get("sfzhm"));
			
			carType = map.get("cllx") == null ? "" : map.get("cllx");
			carWeightType = map.get("clzk") == null ? "" : map.get("clzk");
			ppxh = map.get("clpp") == null ? "" : map.get("clpp");
			
			String pics = map.get("clzp1") == null ? "" : map.get("clzp1");
			// A value such as "a.jpg;b.jpg" yields two entries, two downloads and two grid items.
			// An empty value still yields one empty entry, so one download of the bare base path
			// is attempted.
			arrayPics = pics.split(";");
			if(arrayPics != null){
				// Photos are downloaded off the UI thread. Each result rides in message 12001's obj,
				// so that the grid is only changed on the main thread and no photo is overwritten
				// by the next one before it is shown.
				new Thread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < arrayPics.length; i++) {
							// Each entry is appended to a fixed base URL; a download that returns
							// null is skipped by mHandler.
							mBitmap = CommonUtil.getURLBitmap("http://www.freight.example/" + arrayPics[i]);
							mHandler.obtainMessage(12001, mBitmap).sendToTarget();
						}
					}
				}).start();
			}
			
			// The saved length code is matched against the "id" column of carLongArray, the same
			// column the length listener stores in carLong.
			String cl = map.get("clcd") == null ? "" : map.get("clcd");
			for (int i = 0; i < carLongArray.size(); i++) {
				if(cl.equals(carLongArray.get(i).get("id"))){
					carLongSpinner.setSelection(i);
				}
			}
		}
	}
	
	/**
	 * 提交车辆信息
	 */
	private void postCarData(){
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this, false){
			@Override
			public void onStart() {
				super.onStart();
				// The button is disabled while the request runs, so a second tap cannot send a
				// duplicate submission.
				publishBtn.setEnabled(false);
				publishBtn.setText("正在处理请稍后...");
			}
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				Map<String, String> m = DataConvert.toMap(result + "");
				String msg = "信息处理失败请重试";
				if(m != null){
					msg = m.get("msg") == null ? "" : m.get("msg");
					// On success the label is restored and a dialog confirms; otherwise the
					// server's "msg" (possibly empty) is shown on the button itself.
					if("true".equals(m.get("success"))){
						publishBtn.setText("确认无误立即提交");
						showDialogMsg("系统提示", "车辆信息编辑成功!");
					}else{
						publishBtn.setText(msg);
					}
				}else{
					publishBtn.setText(msg);
				}
				// The button is re-enabled after every parsed response, whether or not it
				// succeeded.
				publishBtn.setEnabled(true);
			}
			@Override
			public void onFailure(Throwable error, String message) {
				super.onFailure(error, message);
				publishBtn.setEnabled(true);
				publishBtn.setText("信息处理失败请重试");
			}
		};
		// Each grid bitmap becomes a part named "listPhoto" plus its index, so three photos give
		// listPhoto0 to listPhoto2 with files fileName0.jpg to fileName2.jpg. Any part whose
		// transform() returns false is left out without notice, leaving a gap in the numbering.
		List<FormFile> files = new ArrayList<FormFile>();
		for(int i = 0;i < yGridView.getDataSource().size();i++){
			Bitmap bmp = (Bitmap) yGridView.getItem(i).get("pic");
			byte[] byteData = CommonUtil.Bitmap2Bytes(bmp);
			FormFile mFile = new FormFile("fileName"+ i + ".jpg", byteData, "listPhoto"+ i, null);
			if(mFile.transform()){
				files.add(mFile);
			}
		}
		// Positional arguments must follow CarDal.editMyCarData's parameter order; startCity comes
		// from the city picker set up by initStartCityBtns.
		carDal.editMyCarData(callBack, files,
				startCity, carNo.getText().toString(), carLong, 
				carWidth.getText().toString(), carWeight.getText().toString(), 
				carType, ppxh, carWeightType, 
				linkMan.getText().toString(), linkTel.getText().toString(), 
				idCard.getText().toString(), carId
		);
	}
	
	/**
	 * 图片下载完成后添加到GRIDVIEW
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case 12001:
					if(msg.obj != null) addItemGridView((Bitmap) msg.obj);
					break;
			}
		}
	};
}
