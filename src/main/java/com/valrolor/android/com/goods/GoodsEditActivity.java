/*
 * Loads one goods record by the hybh extra, fills the publish form with it, lets the user change
 * fields and photos, and posts the whole form back through GoodsDal. onCreate binds the views,
 * fills in the cached user's contact details, sets up the city buttons and the photo grid, then
 * calls initMyGoodsData. That call's success callback runs formatMyGoodsData and then initSpinner.
 * Photos reach the grid through addItemGridView, either from the camera (takePhoto, then
 * onActivityResult) or from the record's picture list, which a background thread loads and passes
 * to mHandler. The string fields ysfs, cyy, hwlx, zysx and hyzt carry the current choices from the
 * spinner, radio and checkbox listeners to postGoodsData.
 */
package com.valrolor.android.com.goods;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrolor.android.activity.BaseSelectCityActivity;
import com.valrolor.android.activity.CacheData;
import com.valrolor.android.activity.R;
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

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 发布货源
 * 
 * */
public class GoodsEditActivity extends BaseSelectCityActivity {
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	@SetView(id = R.id.linkMobile)
	EditText linkMobile;
	@SetView(id = R.id.linkTel)
	EditText linkTel;
	@SetView(id = R.id.price)
	EditText price;
	@SetView(id = R.id.volume)
	EditText volume;
	@SetView(id = R.id.weight)
	EditText weight;
	@SetView(id = R.id.number)
	EditText number;
	@SetView(id = R.id.remark)
	EditText remark;
	@SetView(id = R.id.goodsName)
	EditText goodsName;
	@SetView(click = "onViewClick", id = R.id.startTime)
	Button startTime;
	@SetView(click = "onViewClick", id = R.id.endTime)
	Button endTime;
	@SetView(click = "onViewClick", id = R.id.publishBtn)
	Button publishBtn;
	@SetView(click = "onViewClick", id = R.id.backBtn)
	Button backBtn;
	@SetView(click = "onViewClick", id = R.id.takePhoto)
	Button takePhoto;
	@SetView(click = "onViewClick", id = R.id.editBtn)
	Button editBtn;
	@SetView(id = R.id.linkMan)
	EditText linkMan;
	@SetView(id = R.id.cyyList)
	Spinner cyySpinner;
	@SetView(id = R.id.goodsNameSpinner)
	Spinner goodsNameSpinner;
	@SetView(id = R.id.ysTypeSpinner)
	Spinner ysTypeSpinner;
	@SetView(id = R.id.numberSpinner)
	Spinner numberSpinner;
	@SetView(id = R.id.HuoRadioGroup)
	RadioGroup HuoRadioGroup;
	@SetView(id = R.id.check_xs)
	CheckBox check_xs;
	@SetView(id = R.id.check_ys)
	CheckBox check_ys;
	@SetView(id = R.id.check_fc)
	CheckBox check_fc;
	@SetView(id = R.id.check_wxp)
	CheckBox check_wxp;
	@SetView(id = R.id.yGridView, itemClick = "onViewItemClick")
	YGridView yGridView;
	@SetView(click = "onViewClick", id = R.id.orderBtn)
	Button orderBtn;
	@SetView(id = R.id.footerMenu)
	LinearLayout footerMenu;
	@SetView(id = R.id.cyztList)
	Spinner cyztSpinner;
	@SetView(id = R.id.cyztLinner)
	LinearLayout cyztLinner;

	FileUtils fileUtil;
	private String fileName = "";
	/**
	 * Request code that onActivityResult matches to recognise a return from the camera intent
	 * started in takePhoto.
	 */
	final int TAKE_PHOTO = 1001;
	private CommonAdapter adapter;
	ProgressDialog progressBar;
	/**
	 * These strings hold the current choices; they start empty, formatMyGoodsData fills them from
	 * the record, and the listeners overwrite them.
	 */
	String ysfs = "";
	String cyy = "";
	String hwlx = "";
	String zysx = "";
	String hybh = "";
	String hyzt = "";
	String goodName = "";
	/**
	 * The arrays stay null until initSpinner loads them from resources; the listeners check for
	 * null before indexing.
	 */
	String[] cyyArray = null;
	String[] hwarray = null;
	String[] ysArray = null;
	String[] numberArray = null;
	String[] cyztArray = null;
	/**
	 * Absolute path of the file the camera is asked to write; onActivityResult reads the photo
	 * back from it.
	 */
	private String strCaptureFilePath;

	User user;
	GoodsDal goodsDal;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goods_publish);
		// Only the presence of the title extra is checked, not its value: when it is present the
		// heading switches to edit mode and footerMenu is hidden.
		if (getIntent().getStringExtra("title") != null) {
			topTitle.setText("编辑货源");
			footerMenu.setVisibility(View.GONE);
		} else {
			topTitle.setText("发布货源");
		}
		cyztLinner.setVisibility(View.VISIBLE);
		orderBtn.setVisibility(View.GONE);
		// hybh falls back to "" when the extra is missing; it is the lookup key for
		// findMyGoodsById, is sent back with every post, and is passed to SelectOrderUser.
		hybh = getIntent().getStringExtra("hybh") == null ? "" : getIntent().getStringExtra("hybh");

		goodsDal = new GoodsDal(this);
		user = CacheData.getUser(this);
		// These are defaults only; formatMyGoodsData overwrites both fields with the record's
		// hylxr and hylxdh when the record loads.
		linkMan.setText(user.getUserName());
		linkMobile.setText(user.getUserTel());

		fileUtil = new FileUtils();
		// The file name is fixed, so each capture overwrites the previous file; each photo
		// survives only as the bitmap already added to the grid.
		fileName = "zswl_take_photo.jpg";
		strCaptureFilePath = fileUtil.getSDPATH() + "/" + fileName;

		initStartCityBtns();
		initEndCityBtns();

		// The adapter binds the "pic" entry of each grid item to R.id.icon and uses the grid's own
		// data source list, so addItem and remove on yGridView show up after notifyDataSetChanged.
		adapter = new CommonAdapter(this, R.layout.photo_item, new String[] { "pic" },
				new int[] { R.id.icon }, yGridView.getDataSource());
		adapter.isGridView = true;
		adapter.setViewBinder();
		yGridView.setDataSource(adapter);
		initMyGoodsData();
		HuoRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than huo or zhuo, including qhuo, maps to 轻货.
				if (checkedId == R.id.huo) {
					hwlx = "货";
				} else if (checkedId == R.id.zhuo) {
					hwlx = "重货";
				} else {
					hwlx = "轻货";
				}
			}
		});
	}

	@Override
	public void onViewClick(View v) {
		super.onViewClick(v);
		if (v.getId() == R.id.backBtn) {
			finish();
		}
		if (v.getId() == R.id.publishBtn) {
			// startCity and endCity come from BaseSelectCityActivity; a missing provinceName means
			// no city has been picked yet.
			if (startCity.get("provinceName") == null) {

				showDialogMsg("系统提示", "请认真选择货源出发地!");

				return;
			}
			if (endCity.get("provinceName") == null) {
				showDialogMsg("系统提示", "请认真选择货源到达地!");
				return;
			}
			// Checks run in order and stop at the first empty field, so only one dialog shows.
			// Price, volume, number, linkTel and remark may be left empty.
			if (goodsName.getText().toString().equals("")) {

				showDialogMsg("系统提示", "货源名称不能为空,请认真填写!");

				return;
			}
			if (startTime.getText().toString().equals("")) {

				showDialogMsg("系统提示", "请选择希望货源发货时间!");
				return;
			}
			if (endTime.getText().toString().equals("")) {

				showDialogMsg("系统提示", "请选择货源到达期望时间!");
				return;
			}
			if (linkMan.getText().toString().equals("")) {
				showDialogMsg("系统提示", "联系人不能为空,请认真输入!");
				return;
			}
			if (linkMobile.getText().toString().equals("")) {

				showDialogMsg("系统提示", "联系人电话不能为空,请认真输入!");
				return;
			}
			if (weight.getText().toString().equals("")) {
				showDialogMsg("系统提示", "货物重量不能为空,请认真输入!");
				return;
			}
			// zysx is rebuilt from scratch on each publish. For example, with check_xs and
			// check_wxp ticked it becomes "向上;危险品"; formatMyGoodsData splits the stored value on
			// ';' to tick the boxes again.
			zysx = "";
			if (check_xs.isChecked()) {
				zysx = "向上;";
			}
			if (check_fc.isChecked()) {
				zysx += "防潮;";
			}
			if (check_ys.isChecked()) {
				zysx += "易碎;";
			}
			if (check_wxp.isChecked()) {
				zysx += "危险品";
			}
			postGoodsData();
		}
		if (v.getId() == R.id.startTime) {
			// commonUtil is recreated in onResume, so the time pickers use the instance built for
			// the current resume.
			commonUtil.getTime(startTime);
		}

		if (v.getId() == R.id.endTime) {
			commonUtil.getTime(endTime);
		}

		if (v.getId() == R.id.orderBtn) {
			Intent orderIntent = new Intent(this, SelectOrderUser.class);
			orderIntent.putExtra("id", hybh);
			startActivity(orderIntent);

		}
		if (v.getId() == R.id.takePhoto) {
			// The limit of five counts every grid item, including pictures loaded from the record,
			// so an edited record with five pictures refuses new photos until one is tapped away.
			if (yGridView.getDataSource().size() < 5) {
				takePhoto();
			} else {
				showDialogMsg("系统提示", "车辆信息,最多只能上传5张照片!");
			}
		}
		if (v.getId() == R.id.editBtn) {
			clearData();
		}

	}

	/**
	 * Clears the grid and the text fields but keeps linkMan, linkMobile, the cities, the spinners,
	 * the radio, the checkboxes and hybh, so a later publish still edits the same hybh.
	 */
	private void clearData() {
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
	public void onViewItemClick(AdapterView<?> parent, View v, int position, long id) {
		super.onViewItemClick(parent, v, position, id);
		try {
			yGridView.getDataSource().remove(position);
			yGridView.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * For each spinner: load the resource array, attach an adapter and a listener that writes the
	 * pick into its field, then select the entry equal to the value loaded from the record.
	 */
	private void initSpinner() {

		cyyArray = getResources().getStringArray(R.array.talk);
		ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, cyyArray);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cyySpinner.setPrompt("请选择常用语");
		cyySpinner.setAdapter(arrayAdapter);
		cyySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (cyyArray != null) {
					cyy = cyyArray[position];
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// With duplicate entries the last match wins; with no match the selection is left as the
		// adapter's default.
		for (int i = 0; i < cyyArray.length; i++) {
			if (cyyArray[i].equals(cyy)) {
				cyySpinner.setSelection(i);
			}
		}

		hwarray = getResources().getStringArray(R.array.select_name);
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, hwarray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		goodsNameSpinner.setPrompt("请选择货物名称");
		goodsNameSpinner.setAdapter(adapter);
		goodsNameSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (hwarray != null && goodName == null) {
					goodsName.setText(hwarray[position]);
				}
				goodName = null;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// The goods-name listener writes the selected entry into goodsName, except on the spinner's
		// own first pick, which clears goodName: a loaded name that is not in hwarray stays.
		for (int i = 0; i < hwarray.length; i++) {
			if (hwarray[i].equals(goodName)) {
				goodsNameSpinner.setSelection(i);
			}
		}
		ysArray = getResources().getStringArray(R.array.trans_mode);
		ArrayAdapter orderAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, ysArray);
		orderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		ysTypeSpinner.setPrompt("请选择运输方式");
		ysTypeSpinner.setAdapter(orderAdapter);
		ysTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (ysArray != null) {
					ysfs = ysArray[position];
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		for (int i = 0; i < ysArray.length; i++) {
			if (ysArray[i].equals(ysfs)) {
				ysTypeSpinner.setSelection(i);
			}
		}

		// 数量单位加载
		numberArray = getResources().getStringArray(R.array.unit);
		ArrayAdapter numberAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, numberArray);
		numberAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		numberSpinner.setPrompt("请选择数量单位");
		numberSpinner.setAdapter(numberAdapter);
		numberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// 车源状态状态加载
		cyztArray = getResources().getStringArray(R.array.cyzt_array);
		ArrayAdapter cyztAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, cyztArray);
		cyztAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cyztSpinner.setPrompt("请选择车源状态");
		cyztSpinner.setAdapter(cyztAdapter);
		// hyzt holds the picked status; postGoodsData sends it as the last argument.
		cyztSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (cyztArray != null) {
					hyzt = cyztArray[position];
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		for (int i = 0; i < cyztArray.length; i++) {
			if (cyztArray[i].equals(hyzt)) {
				cyztSpinner.setSelection(i);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		commonUtil = new CommonUtil(this);
	}

	private void takePhoto() {
		// The camera app is told, through EXTRA_OUTPUT, to write the full image to the SD path
		// plus fileName. The directory is created first if it is missing. Without an SD card only
		// a toast is shown and no intent starts.
		Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		if (fileUtil.checkSDCard()) {
			String filePath = fileUtil.getSDPATH() + "/";
			File photoPath = new File(filePath);
			if (!photoPath.exists()) {
				photoPath.mkdirs();
			}
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath, fileName)));

			startActivityForResult(intent, TAKE_PHOTO);

		} else {
			showToast("sdcard不可用!", false);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_CANCELED is handled, including custom result codes.
		if (resultCode != RESULT_CANCELED) {
			if (requestCode == TAKE_PHOTO) {
				try {
					Bitmap bmp = null;
					// With an SD card the photo is read back from strCaptureFilePath through
					// getSmallBitmap(…, 400, 450). Without one, the bitmap in the result's "data"
					// extra is used instead.
					if (fileUtil.checkSDCard()) {
						try {
							bmp = CommonUtil.getSmallBitmap(strCaptureFilePath, 400, 450);
							addItemGridView(bmp);
						} catch (Exception e) {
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
	}

	/**
	 * The bitmap is wrapped under "pic", the key the grid adapter binds and the key postGoodsData
	 * reads back.
	 */
	private void addItemGridView(Bitmap bmp) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("pic", bmp);
		yGridView.addItem(map);
		yGridView.notifyDataSetChanged();
	}

	// 发布货源
	private void postGoodsData() {
		// While the request runs, the publish button is disabled and relabelled, and each outcome
		// re-enables it. On success="true" the normal label returns and a toast shows. On any
		// other reply the server's msg replaces the label ("" when the reply has none). On an
		// unparsable reply or a failure, the fallback text shows.
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this, false) {

			@Override
			public void onStart() {
				super.onStart();
				publishBtn.setEnabled(false);
				publishBtn.setText("正在处理请稍后...");
			}

			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				Map<String, String> m = DataConvert.toMap("" + result);
				String msg = "信息处理失败请重试";
				if (m != null) {
					msg = m.get("msg") == null ? "" : m.get("msg");
					if ("true".equals(m.get("success"))) {
						publishBtn.setText("确认无误立即发布");
						showToast("信息修改成功!", true);
					} else {
						publishBtn.setText(msg);
					}
				} else {
					publishBtn.setText(msg);
				}
				publishBtn.setEnabled(true);
			}

			@Override
			public void onFailure(Throwable throwable, String message) {
				super.onFailure(throwable, message);
				publishBtn.setEnabled(true);
				publishBtn.setText("信息处理失败请重试");
			}

		};

		// Each grid bitmap becomes one multipart file. For example, the third photo (i = 2) is
		// sent as "fileName2.jpg" in field "listPhoto2". Files whose transform() returns false are
		// skipped without renumbering, so fields can have gaps such as listPhoto0, listPhoto2.
		List<FormFile> files = new ArrayList<FormFile>();
		for (int i = 0; i < yGridView.getDataSource().size(); i++) {
			Bitmap bmp = (Bitmap) yGridView.getItem(i).get("pic");
			byte[] byteData = CommonUtil.Bitmap2Bytes(bmp);
			FormFile mFile = new FormFile("fileName" + i + ".jpg", byteData, "listPhoto" + i, null);
			if (mFile.transform()) {
				files.add(mFile);
			}
		}

		// The arguments are positional and must follow editMyGoodsData's parameter order; the city
		// maps are flattened to names by getCityNames.
		goodsDal.editMyGoodsData(callBack, files, getCityNames(startCity), getCityNames(endCity),
				goodsName.getText().toString(), ysfs, hwlx, zysx, startTime.getText().toString(), endTime
						.getText().toString(), linkMan.getText().toString(), // 联系人姓名
				linkMobile.getText().toString(), // 联系人手机
				linkTel.getText().toString(), // 联系人座机
				price.getText().toString(), // 货运价格
				volume.getText().toString(), // 货运体积
				weight.getText().toString(), // 货运重量
				number.getText().toString(), // 货物数量
				cyy, remark.getText().toString(), hybh, hyzt);

	}

	private void initMyGoodsData() {
		// The progress dialog opened in onStart is dismissed on both success and failure.
		// initSpinner runs only on success, so after a failure the spinners have no adapters and
		// their fields stay "".
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this, false) {

			@Override
			public void onStart() {
				super.onStart();
				progressBar = commonUtil.showProgressDialog("正在初始化,请稍后....");
			}

			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				formatMyGoodsData("" + result);
				// initSpinner must run after formatMyGoodsData, so that cyy, goodName, ysfs and hyzt
				// already hold the loaded values the selection loops look for.
				initSpinner();
				if (progressBar != null) {
					progressBar.dismiss();
				}
			}

			@Override
			public void onFailure(Throwable throwable, String message) {
				super.onFailure(throwable, message);
				if (progressBar != null) {
					progressBar.dismiss();
				}
			}
		};
		goodsDal.findMyGoodsById(hybh, callBack);

	}

	/**
	 * Written by the loader thread for each picture; each value is handed to mHandler inside its
	 * own message.
	 */
	Bitmap mBitmap;

	private void formatMyGoodsData(String json) {
		// Reads the "sea_row" object. A null map leaves the form untouched, and any missing key
		// becomes "".
		Map<String, String> map = DataConvert.toConvertStringMap(json, "sea_row");
		if (map != null) {

			goodsName.setText(map.get("hymc") == null ? "" : map.get("hymc"));
			startTime.setText(formatDate(map.get("fhzzsj")));
			endTime.setText(formatDate(map.get("ddqwsj")));
			weight.setText(map.get("hyzl") == null ? "" : map.get("hyzl"));
			linkMan.setText(map.get("hylxr") == null ? "" : map.get("hylxr"));
			linkMobile.setText(map.get("hylxdh") == null ? "" : map.get("hylxdh"));
			linkTel.setText(map.get("hygddh") == null ? "" : map.get("hygddh"));
			price.setText(map.get("hyyj") == null ? "" : map.get("hyyj"));
			volume.setText(map.get("hytj") == null ? "" : map.get("hytj"));
			number.setText(map.get("hysl") == null ? "" : map.get("hysl"));
			remark.setText(map.get("hysm") == null ? "" : map.get("hysm"));
			// goodName is set so that initSpinner can select the matching goods-name entry and the
			// listener can skip its first pick.
			goodName = map.get("hymc") == null ? "" : map.get("hymc");
			cyy = map.get("hycyy") == null ? "" : map.get("hycyy");
			ysfs = map.get("ysfs") == null ? "" : map.get("ysfs");
			hwlx = map.get("hwlx") == null ? "" : map.get("hwlx");
			zysx = map.get("zysx") == null ? "" : map.get("zysx");
			hyzt = map.get("hyzt") == null ? "" : map.get("hyzt");
			// Maps hwlx back to a radio button; any other value, including "", checks qhuo.
			if(hwlx.equals("货")){
				HuoRadioGroup.check(R.id.huo);
			}else if(hwlx.equals("重货")){
				HuoRadioGroup.check(R.id.zhuo);
			}else{
				HuoRadioGroup.check(R.id.qhuo);
			}
			// The split drops trailing empty strings, so "向上;防潮;" gives ["向上", "防潮"]. Boxes are
			// only ticked here, never cleared.
			if (!zysx.equals("")) {
				String[] array = zysx.split(";");
				for (int i = 0; i < array.length; i++) {
					if (array[i].equals("向上")) {
						check_xs.setChecked(true);
					}
					if (array[i].equals("防潮")) {
						check_fc.setChecked(true);
					}
					if (array[i].equals("易碎")) {
						check_ys.setChecked(true);
					}
					if (array[i].equals("危险品")) {
						check_wxp.setChecked(true);
					}
				}
			}
			// The boolean picks the button set: true fills the start city from hycfd, false fills
			// the end city from hyddd.
			String HYCFD = map.get("hycfd") == null ? "" : map.get("hycfd");
			setEditCity(HYCFD, true);
			String HYDDD = map.get("hyddd") == null ? "" : map.get("hyddd");
			setEditCity(HYDDD, false);
			String pics = map.get("hyzp") == null ? "" : map.get("hyzp");
			// For example, "a.jpg;b.jpg" yields two fetches, and the two bitmaps reach the grid in
			// that order.
			arrayPics = pics.split(";");
			if (arrayPics != null) {
				// Each picture is fetched off the main thread and handed to mHandler in message
				// 12001, because the grid may only be changed on the UI thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < arrayPics.length; i++) {
							mBitmap = CommonUtil.getURLBitmap("http://www.freight.example/" + arrayPics[i]);
							mHandler.obtainMessage(12001, mBitmap).sendToTarget();
						}
					}
				}).start();
			}
			// Any status other than 发布中 hides both the publish and order buttons.
			String zt = map.get("hyzt") == null ? "" : map.get("hyzt");
			if (!zt.equals("发布中")) {
				publishBtn.setVisibility(View.GONE);
				orderBtn.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Kept as a field so the loader thread's Runnable can read it.
	 */
	String[] arrayPics;

	/**
	 * Created during field initialisation on the thread that builds the activity, so its messages
	 * are handled on that thread's looper. Only what 12001 is acted on, and null bitmaps from
	 * failed fetches are skipped.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 12001:
				if (msg.obj != null) {
					addItemGridView((Bitmap) msg.obj);
				}
				break;
			default:
				break;
			}
		}
	};
}
