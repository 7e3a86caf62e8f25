/*
 * Lets a signed-in user publish a goods shipment. onCreate fills the contact fields from the
 * cached user, pre-selects the origin from the user's province, city and district, and wires
 * spinners whose listeners write the send interval, send count and truck-length id into fields. A
 * camera result is kept as bytes in byteData1. The publish button runs the validations in
 * onViewClick, then postGoodsData passes the startCity/endCity maps from the base class, the form
 * values and any photo to GoodsDal.deliverGoods. Its callback locks the button during the request
 * and, on success, opens GoodsSearchListActivity.
 */
package com.valrolor.android.com.goods;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrolor.android.activity.BaseSelectCityActivity;
import com.valrolor.android.activity.CacheData;
import com.valrolor.android.activity.R;
import com.valrolor.android.activity.SystemCommon;
import com.valrolor.android.com.adapter.CommonAdapter;
import com.valrolor.android.com.dal.CarDal;
import com.valrolor.android.com.dal.GoodsDal;
import com.valrolor.android.com.entity.Citys;
import com.valrolor.android.com.entity.User;
import com.valrolor.android.com.util.NumberUtil;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.entity.FormFile;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.util.CommonUtil;
import com.jalnedex.nox.android.util.FileUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

//发货
public class PublishActivity extends BaseSelectCityActivity {

	private CommonAdapter adapter;
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	@SetView(click = "onViewClick", id = R.id.backBtn)
	Button backBtn;
	@SetView(click = "onViewClick", id = R.id.btn_fb)
	Button btn_fb;

	@SetView(click = "onViewClick", id = R.id.startTime)
	Button startTime;

	@SetView(click = "onViewClick", id = R.id.endTime)
	Button endTime;
	@SetView(id=R.id.spn_time)
	Spinner spn_time;
	@SetView(id=R.id.spn_count)
	Spinner spn_count;
	@SetView(click = "onViewClick", id = R.id.publishBtn)
	Button publishBtn;
	@SetView(click = "onViewClick", id = R.id.orderBtn)
	Button orderBtn;
	@SetView(click = "onViewClick", id = R.id.editBtn)
	Button editBtn;

	@SetView(id=R.id.goodsName)
	EditText goodsName;
	@SetView(id=R.id.carLongSpinner)
	Spinner carLongSpinner;

	@SetView(id=R.id.weight)
	EditText weight;
	@SetView(id=R.id.volume)
	EditText volume;

	@SetView(id=R.id.remark)
	EditText remark;
	@SetView(id=R.id.linkMan)
	EditText linkMan;
	@SetView(id=R.id.linkMobile)
	EditText linkMobile;
	@SetView(id=R.id.linkTel)
	EditText linkTel;
	@SetView(id=R.id.spn_carType)
	Spinner spn_carType;
	@SetView(click = "onViewClick", id = R.id.takePhoto)
	Button takePhoto;
	@SetView(id = R.id.iv_photo)
	ImageView iv_photo;
	@SetView(id = R.id.goodsNameSpinner)
	Spinner goodsNameSpinner;
	/**
	 * Bytes of the last photo the camera returned; null until one arrives, and while it is null no
	 * picture is attached when publishing.
	 */
	byte[] byteData1;
	FileUtils fileUtil;// 文件管理
	SystemCommon systemCommon;
	User user;
	GoodsDal goodsDal;
	private String fileName = "";// 照相照片名字
	private String strCaptureFilePath;// 照相照片路径
	/**
	 * Request code that onActivityResult matches to recognise the camera result.
	 */
	final int TAKE_PHOTO = 1001;// 拍照
	String ysfs="";//运输方式
	String cyy="";//承运员
	String hwlx="";//货物类型
	String zysx="";//注意事项

	/**
	 * Resource string arrays kept in fields so the spinner listeners can turn a position back into
	 * its text.
	 */
	private String[] hwarray=null;
	private String[] timeArray=null;
	private String[] countArray=null;
	private String[] typeArray=null;
	/**
	 * Truck-length rows from CarDal.queryLong: the spinner shows each row's "value" and the post
	 * sends its "id".
	 */
	List<Map<String,String>> carLongArray=null;

	/**
	 * Send interval and count hold the chosen label text and stay empty until their spinner
	 * reports a selection.
	 */
	private String fsjg="";//发送间隔
	private String fscs="";//发送次数

	/**
	 * Holds the "id" of the chosen truck-length row, not its display text.
	 */
	private String carlong="";
	private String carType="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_publish_new);
		topTitle.setText("发货");
		goodsDal=new GoodsDal(this);
		btn_fb.setVisibility(View.VISIBLE);
		btn_fb.setText("立即发布");
		// onCreate and initLoc call methods on user and on its name, province, city and district
		// with no null checks, so a cached user with these set is required.
		user = CacheData.getUser(this);
		linkMan.setText(user.getUserName());
		linkMobile.setText(user.getLoginName());
		linkTel.setText(user.getUserTel());
		fileUtil = new FileUtils();
		fileName = "zswl_take_photo.jpg";
		strCaptureFilePath = fileUtil.getSDPATH() + "/" + fileName;
		// The city buttons are set up before initLoc writes the default origin into them.
		initStartCityBtns();
		initEndCityBtns();
		initSpinner();
		initLoc();
	}

	/**
	 * 初始化默认地址
	 */
	private void initLoc(){
		// Resolves the user's place names to ids one level at a time, searching the province under
		// parent "0", then the city under the province id, then the district under the city id.
		// Each level is applied only on exactly one match. For example, one province match and two
		// city matches set the province alone and leave city and district blank.
		String proName=user.getProv();
		if(!proName.trim().equals("")){
			List<Citys> list=getCityId("0", proName);
			if(list.size()==1){
				String proId=list.get(0).getAreaId();
				// These keys are what the publish validation and postGoodsData read back.
				startCity.put("provinceId", proId);
				startCity.put("provinceName", proName);
				StartProvinceBtn.setText(proName);
				String cityName=user.getCity();
				if(!cityName.trim().equals("")){
					List<Citys> list2=getCityId(proId, cityName);
					if(list2.size()==1){
						String cityId=list2.get(0).getAreaId();
						startCity.put("cityId", cityId);
						startCity.put("cityName", cityName);
						StartCityBtn.setText(user.getCity());

						String areaName=user.getDist();
						if(!areaName.trim().equals("")){
							List<Citys> list3=getCityId(cityId, areaName);
							if(list3.size()==1){
								String areaId=list3.get(0).getAreaId();
								startCity.put("areaId", areaId);
								startCity.put("areaName", areaName);
								StartAreaBtn.setText(user.getDist());
							}
						}
					}
				}
			}
		}
	}

	/* 按钮事件 */
	@Override
	public void onViewClick(View view) {
		// Lets the base class handle its own clicks before this screen's ids are checked.
		super.onViewClick(view);
		int id = view.getId();
		if (id == R.id.backBtn) {
			finish();
		}
		if (id == R.id.btn_fb) {
			// Checks run in order and the first failure shows a dialog and stops. Only
			// provinceName is required, so a route without a city or district still passes and is
			// sent with empty strings.
			if(startCity.get("provinceName")==null){
				showDialogMsg("系统提示", "请选择出发地!");
			}else if(endCity.get("provinceName")==null){
				showDialogMsg("系统提示", "请选择到达地!");
			}else if(goodsName.getText().toString().trim().equals("")){
				showDialogMsg("系统提示", "货物名称不能为空!");
			}else if(linkMan.getText().toString().trim().equals("")){
				showDialogMsg("系统提示", "联系人不能为空!");
			}else if(linkMobile.getText().toString().trim().equals("")){
				showDialogMsg("系统提示", "联系人电话不能为空!");
			}else if(!NumberUtil.isCellPhone(linkMobile.getText().toString().trim())){
				showDialogMsg("系统提示", "联系人电话格式有误!");
			}else if(!linkTel.getText().toString().trim().equals("")){
				if(NumberUtil.isFixedPhone(linkTel.getText().toString().trim())){
					postGoodsData();
				}else{
					showDialogMsg("系统提示", "固定号码输入格式有误!");
				}
			}else{
				postGoodsData();
			}
		}
		if (id == R.id.startTime) {
			// commonUtil is created in onResume, which always runs before the user can click.
			commonUtil.getTime(startTime);
		}
		if (id == R.id.endTime) {
			commonUtil.getTime(endTime);
		}
		if (id == R.id.takePhoto) {
			takePhoto();
		}
	}

	private void clearData() {

	}

	/**
	 * The four spinners are built the same way: an adapter over the data, a prompt, then a
	 * listener that saves the selection.
	 */
	private void initSpinner(){
		hwarray = getResources().getStringArray(R.array.select_name);
		ArrayAdapter<String> hwAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, hwarray);
		hwAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		goodsNameSpinner.setPrompt("请选择货物名称");
		goodsNameSpinner.setAdapter(hwAdapter);
		goodsNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id) {
				// Copies the chosen name into the editable text field, so the user can still
				// change it by hand and the typed text is what gets posted.
				if(hwarray!=null){
					goodsName.setText(hwarray[position]);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});


		timeArray= getResources().getStringArray(R.array.send_time);
	    ArrayAdapter<String> timeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, timeArray);
		timeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn_time.setPrompt("请选择发送间隔");
		spn_time.setAdapter(timeAdapter);
		spn_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id) {
				fsjg=timeArray[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		countArray= getResources().getStringArray(R.array.send_count);
		ArrayAdapter<String> countAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, countArray);
		countAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spn_count.setPrompt("请选择发送次数");
		spn_count.setAdapter(countAdapter);
		// Makes the third send-count entry the default; fscs takes its value once the listener
		// reports it.
		spn_count.setSelection(2);
		spn_count.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id) {
				fscs=countArray[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		//车长
		carLongArray = CarDal.queryLong();
		// Maps each row's "value" entry into the standard text1 view of the spinner item.
		SimpleAdapter carLongAdapter = new SimpleAdapter(
				this,
				carLongArray,
				android.R.layout.simple_spinner_item,
				new String[] { "value"},
				new int[] { android.R.id.text1 });
		carLongAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carLongSpinner.setPrompt("请选择车长");
		carLongSpinner.setAdapter(carLongAdapter);
		carLongSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
									   long id) {
				if(carLongArray!=null){
					carlong=carLongArray.get(position).get("id");
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});


	}

	@Override
	protected void onResume() {
		super.onResume();
		// commonUtil is rebuilt on every resume, with this activity as its context.
		commonUtil = new CommonUtil(PublishActivity.this);

	}

	/* 调用系统相机 */
	private void takePhoto() {
		// Without an output file this camera intent returns only a small thumbnail bitmap in the
		// "data" extra, which is what onActivityResult reads.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, TAKE_PHOTO);
	}

	/* 照相处理方法 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent paramIntent) {
		super.onActivityResult(requestCode, resultCode, paramIntent);
		// A cancelled capture changes nothing, so any earlier photo and its bytes stay in place.
		if (resultCode == RESULT_CANCELED) {

		} else {
			switch (requestCode) {
			case TAKE_PHOTO:
				try {
					// Missing extras or a missing bitmap throw here and are only logged; byteData1
					// keeps its previous value.
					Bitmap bmp = (Bitmap) paramIntent.getExtras().get("data");
					iv_photo.setImageBitmap(bmp);
					byteData1=CommonUtil.Bitmap2Bytes(bmp);
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("图片获取失败!");
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 发布货源信息
	 */
	private void postGoodsData(){
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(
				PublishActivity.this,
				false) {
			@Override
			public void onStart() {
				super.onStart();
				// Disabling the button blocks a second submit while the request is in flight.
				btn_fb.setEnabled(false);
				btn_fb.setText("正在处理请稍后...");
			}

			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				// The reply is parsed into a map. A null map shows the generic failure text; a map
				// without "msg" shows an empty toast unless "success" is the string "true".
				Map<String, String> m = DataConvert.toMap(result + "");
				String msg = "信息处理失败请重试";
				if (m != null) {
					if (m.get("msg") == null) {
						msg = "";
					} else {
						msg = m.get("msg");
					}
					if("true".equals(m.get("success"))){
						showToast("发布成功！",false);
						Intent intent = new Intent(PublishActivity.this, GoodsSearchListActivity.class);
						// CLEAR_TOP reuses an existing list screen and removes the activities
						// stacked above it.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}else{
						showToast(msg,false);
					}
				} else {
					showToast(msg,false);
				}
				// The button is restored after every reply, including a success that has already
				// called finish.
				btn_fb.setEnabled(true);
				btn_fb.setText("立即发布");
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				showToast(strMsg,false);
				btn_fb.setEnabled(true);
				btn_fb.setText("立即发布");
			}
		};
		List<FormFile> files = new ArrayList<FormFile>();
		FormFile f = null;
		// The photo is attached only if one was taken and FormFile.transform returns true;
		// otherwise the goods are posted with an empty file list.
		if (byteData1 != null) {
			f = new FormFile("pic1.jpg", byteData1, "hyzp", null);
			boolean isSuccess = false;
			isSuccess = f.transform();
			if (isSuccess) {
				files.add(f);
			}
		}

		// Missing map entries become empty strings so deliverGoods never receives null place
		// names.
		String startProvince=startCity.get("provinceName")==null?"":startCity.get("provinceName");
		String startCityName=startCity.get("cityName")==null?"":startCity.get("cityName");
		String startArea=startCity.get("areaName")==null?"":startCity.get("areaName");

		String endProvince=endCity.get("provinceName")==null?"":endCity.get("provinceName");
		String endCityName=endCity.get("cityName")==null?"":endCity.get("cityName");
		String endArea=endCity.get("areaName")==null?"":endCity.get("areaName");

		// Arguments go in deliverGoods' positional order. Text fields are trimmed except remark,
		// which is sent as typed.
		goodsDal.deliverGoods(startProvince, startCityName, startArea, endProvince, endCityName,
				endArea, goodsName.getText().toString().trim(),
				weight.getText().toString().trim(), volume.getText().toString().trim(), remark.getText().toString(),
				linkMan.getText().toString().trim(), linkMobile.getText().toString().trim(),
				linkTel.getText().toString().trim(),fscs,fsjg,carlong, callBack,files);
	}


}
