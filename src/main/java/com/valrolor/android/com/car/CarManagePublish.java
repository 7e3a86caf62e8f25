/*
 * Form for publishing a car, with photos, to the server through CarDal. On creation it fills the
 * contact fields from the cached user and loads the spinners. Length comes at once from
 * CarDal.queryLong, while type, condition and brand come from the async listEnum reply. Spinner
 * listeners store the selected ids in fields that postCarData reads later. Camera shots are scaled
 * and kept as Bitmaps in the grid, at most five. Publishing sends every field and photo in one
 * request, and on success the activity opens GoodsSearchListActivity and finishes.
 */
package com.valrolor.android.com.car;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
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
import com.valrolor.android.com.goods.GoodsSearchListActivity;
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

public class CarManagePublish extends BaseSelectCityActivity {

	@SetView(id = R.id.carLongSpinner)
	Spinner carLongSpinner;
	@SetView(id = R.id.carTypeSpinner)
	Spinner carTypeSpinner;
	@SetView(id = R.id.carWeightSpinner)
	Spinner carWeightSpinner;
	@SetView(id = R.id.carNo)
	EditText carNo;
	@SetView(id = R.id.carWidth)
	EditText carWidth;
	@SetView(id = R.id.carWeight)
	EditText carWeight;
	@SetView(id = R.id.linkMan)
	EditText linkMan;
	@SetView(id = R.id.linkTel)
	EditText linkTel;
	@SetView(id = R.id.cardNo)
	EditText idCard;
	@SetView(click = "onViewClick",id=R.id.takePhoto)
	Button takePhoto;
	@SetView(click = "onViewClick" ,id=R.id.publishBtn)
	Button publishBtn;
	@SetView(click = "onViewClick" ,id=R.id.backBtn)
	Button backBtn;
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	@SetView(click = "onViewClick" ,id=R.id.editBtn)
	Button editBtn;
	@SetView(id = R.id.yGridView,itemClick="onViewItemClick")
	YGridView yGridView;
	@SetView(id = R.id.ppxhSpinner)
	Spinner ppxhSpinner;
	
	/**
	 * Selected ids for type, condition and brand. Each stays "" until its spinner reports a
	 * selection and is sent as is.
	 */
	String carType = "";
	String carWeightType = "";
	String ppxh = "";
	
	User user;
	
	CarDal carDal;
	FileUtils fileUtil;
	private CommonAdapter adapter;
	/**
	 * Every capture writes to this one file name, so each photo replaces the last and
	 * onActivityResult reads only the latest.
	 */
	private String fileName = "";

	/**
	 * Request code for the camera, matched in onActivityResult.
	 */
	final int TAKE_PHOTO = 1001;
	/**
	 * Full path of the capture file; takePhoto builds the same path from getSDPATH, "/" and
	 * fileName.
	 */
	private String strCaptureFilePath; // 保存图片的地址
	String carLong = "";
	List<Map<String,String>> carLongArray = null;
	
	List<Map<String, String>> cllxList;
	List<Map<String, String>> clzkList;
	List<Map<String, String>> ppxhList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_manage_publish);
		user = CacheData.getUser(this);
		carDal = new CarDal(this);
		fileUtil =  new FileUtils();
		fileName = "zswl_take_photo.jpg";
		strCaptureFilePath = fileUtil.getSDPATH() + "/" + fileName;
		topTitle.setText("发布车辆");
		editBtn.setVisibility(View.VISIBLE);
		editBtn.setText("重   置");
		// Requires CacheData.getUser to return a user, because its name and phone are read here
		// directly.
		linkMan.setText(user.getUserName());
		linkTel.setText(user.getUserTel());
		// startCity, inherited from BaseSelectCityActivity, is what postCarData sends as the start
		// city.
		initStartCityBtns();
		// Each grid item holds a Bitmap under "pic", which is shown in the R.id.icon view of
		// photo_item.
		adapter = new CommonAdapter(this, R.layout.photo_item, new String[]{"pic"}, new int[]{R.id.icon}, yGridView.getDataSource());
		adapter.isGridView = true;
		adapter.setViewBinder();
		yGridView.setDataSource(adapter);
		initSpinner();
	}

	@Override
	public void onViewClick(View v){
		super.onViewClick(v);
		if (v.getId() == R.id.backBtn) {
			this.finish();
		}
		if (v.getId() == R.id.publishBtn) {
			// Only length and weight are checked before sending; every other field may be empty.
			if (carLong.equals("")){
				showDialogMsg("系统提示","车辆长度不能为空请重新输入!");
				return;
			}
			if (carWeight.getText().toString().equals("")){
				showDialogMsg("系统提示","车辆重量不能为空请重新输入!");
				return;
			}
			postCarData();
		}
		if (v.getId() == R.id.takePhoto) {
			// The count covers photos already in the grid, so with 4 present one more capture is
			// allowed and with 5 none.
			if (yGridView.getDataSource().size() < 5){
				takePhoto();
			}else {
				showDialogMsg("系统提示","车辆信息,最多只能上传5张照片!");
			}
		}
		if (v.getId() == R.id.editBtn) {
			this.clearData();
		}
	}

	/**
	 * Resets photos and text fields, including the contact fields filled in onCreate, but leaves
	 * spinner selections and their stored ids as they are.
	 */
	private void clearData() {
		yGridView.clearData();
		yGridView.notifyDataSetChanged();
		carNo.setText("");
		carWidth.setText("");
		carWeight.setText("");
		linkMan.setText("");
		linkTel.setText("");
		idCard.setText("");
	}

	public void onViewItemClick(AdapterView<?> parent, View view,
            int position, long id){
		super.onViewItemClick(parent, view, position, id);
		try {
			// Tapping a photo removes it. A failure here, such as a bad position, is printed and
			// the grid is left unchanged.
			yGridView.getDataSource().remove(position);
			yGridView.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void initSpinner(){
        //读取数据初始化下拉框
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(CarManagePublish.this, false){
			
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				initListSpinner(result + "");
			}
		};
		
		// The listEnum reply arrives later and fills three spinners in initListSpinner, while the
		// length spinner below is filled at once from local data.
		carDal.listEnum(callBack);
		
		carLongArray = CarDal.queryLong();
		SimpleAdapter carLongAdapter = new SimpleAdapter(this, carLongArray, android.R.layout.simple_spinner_item, new String[]{"value"}, new int[]{android.R.id.text1});
		carLongAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carLongSpinner.setPrompt("请选择车长");
		carLongSpinner.setAdapter(carLongAdapter);
		carLongSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (carLongArray != null)
					carLong = carLongArray.get(position).get("id") + "";
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	
	private void initListSpinner(String data){
		// Each list comes from its own key in the reply. A null list leaves that spinner without
		// an adapter and its id field at "".
		cllxList = DataConvert.toConvertStringList(data, "sea_params_CLLX");
		clzkList = DataConvert.toConvertStringList(data, "sea_params_CLZK");
		ppxhList = DataConvert.toConvertStringList(data, "sea_params_CLPP");
		if (cllxList != null){
		// Shows "param_key" to the user but stores "param_id" on selection; the other two spinners
		// follow the same pattern.
		SimpleAdapter carTypeAdapter = new SimpleAdapter(this, cllxList, android.R.layout.simple_spinner_item, new String[]{"param_key"}, new int[]{android.R.id.text1});
		carTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carTypeSpinner.setPrompt("请选择车辆类型");
		carTypeSpinner.setAdapter(carTypeAdapter);
		carTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (cllxList != null)
					carType= cllxList.get(position).get("param_id");
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		}
		
		if (clzkList != null){
		SimpleAdapter carWeightAdapter = new SimpleAdapter(this, clzkList, android.R.layout.simple_spinner_item, new String[]{"param_key"}, new int[]{android.R.id.text1});
		carWeightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carWeightSpinner.setPrompt("请选择车辆状况");
		carWeightSpinner.setAdapter(carWeightAdapter);
		carWeightSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if (clzkList != null)
					carWeightType= clzkList.get(position).get("param_id");
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		}
		
		
		if (ppxhList != null){
			SimpleAdapter ppxhAdapter = new SimpleAdapter(this, ppxhList, android.R.layout.simple_spinner_item, new String[]{"param_key"}, new int[]{android.R.id.text1});
			ppxhAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			ppxhSpinner.setPrompt("请选择品牌型号");
			ppxhSpinner.setAdapter(ppxhAdapter);
			ppxhSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					if (ppxhList != null)
						ppxh= ppxhList.get(position).get("param_id");
				}
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
			}
	}
	
	
	private void takePhoto(){
		
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		
        // The camera is started only when the SD card check passes, and its output goes to the
        // same file that strCaptureFilePath names.
        if (fileUtil.checkSDCard() ){
        	String filePath = fileUtil.getSDPATH() + "/";
        	File dir = new File(filePath);
	        if (!dir.exists()) dir.mkdirs();
	        Uri uri = Uri.fromFile(new File(filePath, fileName));
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); //指定图片输出地址
	        startActivityForResult(intent,TAKE_PHOTO//启动照相
	        		);
        }else {
            showToast("sdcard不可用!", false);
        }
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled capture adds nothing to the grid.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		if (requestCode == TAKE_PHOTO) {
			try {
				Bitmap bmp;
				//拍张照片原图肯定大 这里做点压缩
				if (fileUtil.checkSDCard() ){ //sdcard 正常
					try {
						bmp = CommonUtil.getSmallBitmap(strCaptureFilePath, 400, 600);
						addItemGridView(bmp);
					} catch (Exception e) {
						// A failed read is logged and no photo is added.
						System.out.println("图片获取失败!SDCard不可用!");
					}
				} else {
					bmp = (Bitmap) data.getExtras().get("data");
					addItemGridView(bmp);
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("图片获取失败!");
			}
		}
	}
	
	private void addItemGridView(Bitmap bmp){
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("pic", bmp);
		yGridView.addItem(map);
		yGridView.notifyDataSetChanged();
	}
	
	private void postCarData(){
		// 创建回调类，回调类中包含了成功与失败处理的方法回调
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(CarManagePublish.this, false) {
			
			@Override
			public void onStart() {
				super.onStart();
				// Disabled while the request runs to block duplicate submits. It is re-enabled when
				// the reply or the failure arrives.
				publishBtn.setEnabled(false);
				publishBtn.setText("正在处理请稍后...");
			}
			
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				// msg starts as a generic failure text used when the reply cannot be parsed. It
				// becomes "" when there is no "msg" key, or the server's text otherwise, and is
				// shown on the button unless publishing succeeded.
				Map<String, String> m = DataConvert.toMap(result+"");
				String msg = "信息处理失败请重试";
				if (m != null){
					if (m.get("msg") == null)
						msg = "";
					else
						msg = m.get("msg");
					if (m.get("success").equals("true")){
						showToast("车辆信息添加成功!",true);
						// 跳转到货源查询列表
						startActivity(new Intent(CarManagePublish.this, GoodsSearchListActivity.class));
						finish();
					}
					else {
						publishBtn.setText(msg);
					}
				}else {
					publishBtn.setText(msg);
				}
				// Re-enabled after every parsed reply; on success the activity is already
				// finishing.
				publishBtn.setEnabled(true);
			}
			public void onFailure(Throwable throwable, String message) {
				super.onFailure(throwable, message);
				publishBtn.setEnabled(true);
				publishBtn.setText("信息处理失败请重试");
			}
		};
		
		List<FormFile> files = new ArrayList<FormFile>();
		// Photo i is sent as part "listPhoto"+i with file name "fileName"+i+".jpg". A photo whose
		// transform() returns false is dropped, but the others keep their index, so if photo 1
		// fails only parts 0 and 2 are sent.
		for (int i = 0; i < yGridView.getDataSource().size(); i++ )
		{
			Bitmap bmp = (Bitmap) yGridView.getItem(i).get("pic");
			byte[] byteData = CommonUtil.Bitmap2Bytes(bmp);
			FormFile mFile = new FormFile("fileName" + i + ".jpg", byteData, "listPhoto" + i, null);
			if (mFile.transform())
				files.add(mFile);
		}

		// Arguments are positional and must match postMyCarData's parameter order; note that ppxh
		// comes before carWeightType, the condition id.
		carDal.postMyCarData(callBack, files, startCity, carNo.getText().toString(), carLong, carWidth.getText().toString(), carWeight.getText().toString(), carType, ppxh, carWeightType, linkMan.getText().toString(), linkTel.getText().toString(), idCard.getText().toString());
		return;
	}
}
