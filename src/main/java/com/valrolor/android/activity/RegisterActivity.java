/*
 * Second registration step: it collects a password, a company name, an optional fixed-line phone,
 * a contact field, an address, a city and an optional photo, then submits them with the account
 * name and referrer received from the launching Intent. onViewClick validates the fields in a
 * fixed order and calls postUserInfo only when all of them pass. postUserInfo posts through
 * LoginDal, and its callback stores the user and opens the goods search list on success. The photo
 * path shares takeTag and byteData1 across the chooser dialog, the camera or gallery launch, and
 * onActivityResult, which fills the preview and the bytes later uploaded.
 */
package com.valrolor.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.valrolor.android.com.dal.LoginDal;
import com.valrolor.android.com.entity.User;
import com.valrolor.android.com.goods.GoodsSearchListActivity;
import com.valrolor.android.com.util.Constants;
import com.valrolor.android.com.util.NumberUtil;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.http.entity.FormFile;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.util.CommonUtil;
import com.jalnedex.nox.android.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RegisterActivity extends BaseSelectCityActivity {
	
	@SetView(id = R.id.backBtn, click = "onViewClick")
	Button backBtn;
	
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	
	@SetView(id = R.id.registerBtn, click = "onViewClick")
	Button registerBtn;
	
	@SetView(id = R.id.loginPwd)
	EditText loginPwd;
	@SetView(id = R.id.rLoginPwd)
	EditText rLoginPwd;
	
	@SetView(id = R.id.realName)
	EditText realName;
	@SetView(id = R.id.tel)
	EditText tel;
	@SetView(id = R.id.qq)
	EditText qq;
	
	@SetView(id = R.id.address)
	EditText address;
	
	@SetView(id = R.id.takePhoto1, click = "onViewClick")
	ImageView takePhoto1;

	FileUtils fileUtil;
	/**
	 * Account name from the "loginName" extra; it is checked against the empty string before
	 * submission and stored as the user id after success.
	 */
	String loginName;//用户登陆账号
	
	/**
	 * Fixed role sent with the registration and stored on the cached User.
	 */
	String roleId="3";
	
	/**
	 * Referrer value from the "comend" extra, passed unchanged as the last register argument.
	 */
	String comend;
	/**
	 * Stays null until a photo result is decoded, so a registration without a picture sends an
	 * empty file list.
	 */
	byte[] byteData1;//选取或拍摄的图片数据
	
	private String strCaptureFilePath;
	/**
	 * takeTag records which source was launched last: "1" means camera and "2" means gallery.
	 * onActivityResult reads it because the request code only carries the view id.
	 */
	private String fileName="",takeTag="1";

	private LoginDal loginDal;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regster);
		loginDal=new LoginDal(this);
		topTitle.setText("用户注册");
		initStartCityBtns();
		Intent intent = getIntent();
		loginName=intent.getStringExtra("loginName");
		comend=intent.getStringExtra("comend");
		
		fileUtil=new FileUtils();
		// The camera writes to this fixed file under the storage root, and onActivityResult
		// decodes the same path, so both sides depend on fileName and getSDPATH agreeing.
		fileName = "zswl_take_photo.jpg"; 
		strCaptureFilePath = fileUtil.getSDPATH()+"/"+fileName;
	}
	
	@Override
	public void onViewClick(View v) {
		super.onViewClick(v);
		if (v.getId() == R.id.backBtn) {
			finish();
		}
		if (v.getId() == R.id.takePhoto1) {
			showSelectDialog(R.id.takePhoto1);
		}
		// Checks run in order and stop at the first failure, showing one dialog. For example, a
		// 5-character password that matches its repeat still fails at the length check before the
		// comparison is reached. Passwords are trimmed for checking but sent untrimmed.
		if(v.getId()==R.id.registerBtn){
			if(loginName.equals("")){
				showDialogMsg("系统提示", "登录账号不能为空!");
			}else if (loginPwd.getText().toString().trim().equals("")) {
				showDialogMsg("系统提示", "登录密码不能为空,请重新输入!");
			}else if (loginPwd.getText().toString().trim().length()<6) {
				showDialogMsg("系统提示", "登录密码最少6位!");
			}else if(!loginPwd.getText().toString().trim().equals(rLoginPwd.getText().toString().trim())){
				showDialogMsg("系统提示", "两次密码码不一致请重新输入!");
			}else if(realName.getText().toString().trim().equals("")){
				showDialogMsg("系统提示", "请输入公司名称!");
			}else if(!tel.getText().toString().trim().equals("")&&!NumberUtil.isFixedPhone(tel.getText().toString().trim())){
				showDialogMsg("系统提示", "固定号码输入格式有误!");
			}else if(startCity.get("provinceId")==null){
				showDialogMsg("系统提示", "请选择您所在的城市!");
			}else{
				postUserInfo();
			}
		}
	}
	
	
	/**
	 * resId becomes the request code. takeTag is set before the storage check, so it reads "1"
	 * even when the camera is not launched.
	 */
	private void takePhoto(int resId){
	    Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
	    takeTag="1";
	    if(fileUtil.checkSDCard()){
	    	String filePath = fileUtil.getSDPATH()+"/"; 
		    File photoPath=new File(filePath);
		    if(!photoPath.exists()){
		    	photoPath.mkdirs();
		    }
		 //是指定图片存储路径 
		    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(filePath,fileName)));
		    startActivityForResult(intent, resId); 
	    }else{
	    	showToast("sdcard不可用!", false);
	    }
	     
	}
	protected void getImageFromAlbum(int resId){
		takeTag="2";
		Intent intent=new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");//相片类型
        startActivityForResult(intent,resId);
	}
	
	private void postUserInfo(){
		// Missing province, city or area names are sent as empty strings rather than null. For
		// example, a province-only choice sends an empty city and an empty area.
		String provinceName;
		if(startCity.get("provinceName")==null){
			provinceName="";
		}else{
			provinceName=startCity.get("provinceName");
		}
		String cityName;
		if(startCity.get("cityName")==null){
			cityName="";
		}else{
			cityName=startCity.get("cityName");
		}
		String areaName;
		if(startCity.get("areaName")==null){
			areaName="";
		}else{
			areaName=startCity.get("areaName");
		}
		
		// The button is disabled while the request runs and re-enabled on every failure path, so
		// repeated taps cannot post twice.
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this, false){
			public void onStart() {
				super.onStart();
				registerBtn.setText("正在提交信息请稍后....");
				registerBtn.setEnabled(false);
			};
			public void onSuccess(Object arg0) {
				super.onSuccess(arg0);
				// The response body is turned into a string map. A null map keeps the default
				// failure text, while a map without "msg" shows an empty toast.
				Map<String, String> m = DataConvert.toMap(arg0 + "");
				String msg="信息处理失败请重试";
				if (null != m) {
					if(m.get("msg")==null){
						msg="";
					}else{
						msg=m.get("msg");
					}
					if (m.get("success").equals("true")) {
						User user=new User();
						user.setUserId(loginName);
						user.setUserPwd(loginPwd.getText().toString());
						user.setUserName(realName.getText().toString());
						user.setUserTel(tel.getText().toString());
						user.setEmail(qq.getText().toString());
						user.setRoleId(roleId);
						// On success, the cached user and the login flag mark the account as
						// signed in without a separate login request.
						CacheData.setUser(RegisterActivity.this, user);
						Constants.isLogin=true;//设置登录状态   
						showToast("注册成功!", false);
						PushManager.startWork(RegisterActivity.this, 0, Constants.PUSH_API_KEY);
						Intent main = new Intent(RegisterActivity.this, GoodsSearchListActivity.class);
		      			// NEW_TASK with CLEAR_TASK removes the registration screens from the back
		      			// stack, so Back does not return to them.
		      			main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		          		startActivity(main);
		          		finish();
					} else {
						showToast(msg, false);
						registerBtn.setText("注册失败请重试....");
						registerBtn.setEnabled(true);
					}
				}else{
					showToast(msg, false);
					registerBtn.setText("注册失败请重试....");
					registerBtn.setEnabled(true);
				}
			}

			public void onFailure(Throwable arg0, String arg1) {
				super.onFailure(arg0, arg1);
				registerBtn.setText("注册失败请重试....");
				registerBtn.setEnabled(true);
			}
		};
		List<FormFile> files=new ArrayList<FormFile>();
		// The photo is attached as field "pic1" only if transform() succeeds; otherwise the
		// registration goes out without it.
		if(byteData1!=null){
			FormFile mFile=new FormFile("pic1.jpg", byteData1, "pic1", null);
			if(mFile.transform()){
				files.add(mFile);
			}
		}
		loginDal.register(callBack, files,loginName,
				loginPwd.getText().toString(),roleId,
				realName.getText().toString(),tel.getText().toString(),qq.getText().toString(),provinceName,cityName,areaName,address.getText().toString(),comend);
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than cancel is handled. The chosen image is decoded down to a 100 by
		// 100 bound, both for the preview and for byteData1.
		if(resultCode!=RESULT_CANCELED){
			try {
		    if(takeTag.equals("1")){
		    	// The camera wrote to strCaptureFilePath, so the result Intent data is not used on
		    	// this branch.
		    	if(fileUtil.checkSDCard()){
			    	try{
			        	Bitmap bmp=CommonUtil.getSmallBitmap(strCaptureFilePath,100,100);
			        	takePhoto1.setImageBitmap(bmp);
			        	byteData1 = CommonUtil.Bitmap2Bytes(bmp);
				      }catch(Exception e){
				    	  System.out.println("图片获取失败!SDCard不可用!");
				      }
		    	}
		    }
		    if(takeTag.equals("2")){
		    	getContentResolver();
		        //照片的原始资源地址
		        Uri originalUri = data.getData();  
		        //使用ContentProvider通过URI获取原始图片
		        Cursor cursor=this.getContentResolver().query(originalUri, null, null, null, null);
		        cursor.moveToFirst();
		        try {
		        	Bitmap bmp=CommonUtil.getSmallBitmap(cursor.getString(1),100,100);
		        	takePhoto1.setImageBitmap(bmp);
		        	byteData1 = CommonUtil.Bitmap2Bytes(bmp);
				} catch (Exception e) {
					System.out.println("图片获取失败!");
				}
		        cursor.close();
		    }
				
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println("图片获取失败!");
			}
		}
	}
	
	/**
	 * @param resId 资源Id
	 */
	public void showSelectDialog(final int resId){
		try {
			final Dialog builder = new Dialog(RegisterActivity.this, R.style.dialog);
			
			builder.setContentView(R.layout.select_dialog);
			Button selectBtn1 = (Button) builder.findViewById(R.id.selectBtn1);
			Button selectBtn2 = (Button) builder.findViewById(R.id.selectBtn2);
			Button cancel_btn = (Button) builder.findViewById(R.id.cancel_btn);
			selectBtn1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getImageFromAlbum(resId);
					builder.dismiss();
				}
			});
			selectBtn2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					takePhoto(resId);
					builder.dismiss();
				}
			});
			
			cancel_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					builder.dismiss();
				}
			});
			builder.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
