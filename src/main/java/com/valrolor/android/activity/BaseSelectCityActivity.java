/*
 * Base activity for screens with cascading province, city and area pickers that read the local
 * Citys table. A subclass calls initStartCityBtns, initEndCityBtns and/or initEndCityBtns1 after
 * setting its layout; each call binds three buttons and creates the map that holds that group's
 * picks. Tapping a button opens a dialog listing the Citys rows whose parentid is the id picked
 * one level up, with "0" for the province level. Choosing an item stores its id and name in the
 * group's map, sets the button text and clears the levels below. getCityNames and getAreaNames
 * turn a group's map into display text, and setEditCity fills a group back from such text.
 */
package com.valrolor.android.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.valrolor.android.com.entity.Citys;
import com.jalnedex.nox.android.db.FinalDb;
import com.jalnedex.nox.android.ui.BaseActivity;
import com.jalnedex.nox.android.view.YGridView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseSelectCityActivity extends BaseActivity {
	
	//城市选择按钮
	public Button StartProvinceBtn ; //省份
	public Button StartCityBtn ; //城市
	public Button StartAreaBtn ; //地区
	
	/**
	 * Second group, handled with typeId ENDCITY and the endCity map.
	 */
	public Button endProvinceBtn; //终点省份
	public Button endCityBtn ; // 终点城市
	public Button endAreaBtn ; // 终点地区
	
	/**
	 * Third group, handled with typeId ENDCITY1 and the endCity1 map.
	 */
	public Button endProvinceBtn1; //终点省份
	public Button endCityBtn1 ; // 终点城市
	public Button endAreaBtn1 ; // 终点地区
	
    //city
	public Map<String, String> startCity;
	
	/**
	 * Stays null until initEndCityBtns runs; getParentId, loadCity and setEditCity read it without
	 * a null check, so the group's buttons need that call first.
	 */
	public Map<String, String> endCity ;
	
	public Map<String, String> endCity1 ;
	
	/**
	 * Opened in onCreate, so no picker can be used before super.onCreate has run.
	 */
	protected FinalDb db;
	 
	/**
	 * Holds the grid of the most recently opened dialog; the item listener reads this field, not a
	 * local copy.
	 */
	private YGridView gridView ; 
	
	/**
	 * The three type values pick which group's map and buttons getParentId and loadCity use; a
	 * value other than 1, 2 or 3 matches no group.
	 */
	private final int STARTCITY = 1 ;
	
	private final int ENDCITY = 2 ;
	
	private final int ENDCITY1 = 3 ;//第三个地址，目的地2 
	//直辖市
	protected final String zxs = "北京,重庆,上海,天津,";

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		db = FinalDb.create(this);
	}
	
	
	/**
	 * Replaces startCity with a new empty map, so calling it again discards earlier picks; the
	 * layout must contain all three start button ids, or findViewById yields null and setting the
	 * listener throws.
	 */
	public void initStartCityBtns(){
		startCity = new HashMap<String,String>();
		// One listener serves all three buttons and tells them apart by view id.
		MyOnclick myOnclick = new MyOnclick();
		StartProvinceBtn = (Button)findViewById(R.id.StartProvinceBtn);
		StartProvinceBtn.setOnClickListener(myOnclick);
		StartCityBtn = (Button)findViewById(R.id.StartCityBtn);
		StartCityBtn.setOnClickListener(myOnclick);
		StartAreaBtn = (Button)findViewById(R.id.StartAreaBtn);
		StartAreaBtn.setOnClickListener(myOnclick);
	}
	
	public void initEndCityBtns(){
		endCity = new HashMap<String,String>();
		MyOnclick myOnclick = new MyOnclick();
		endProvinceBtn = (Button)findViewById(R.id.EndProvinceBtn);
		endProvinceBtn.setOnClickListener(myOnclick);
		endCityBtn = (Button)findViewById(R.id.EndCityBtn);
		endCityBtn.setOnClickListener(myOnclick);
		endAreaBtn = (Button)findViewById(R.id.EndAreaBtn);
		endAreaBtn.setOnClickListener(myOnclick);
	}
	
	public void initEndCityBtns1(){
		endCity1 = new HashMap<String,String>();
		MyOnclick myOnclick = new MyOnclick();
		endProvinceBtn1 = (Button)findViewById(R.id.EndProvinceBtn1);
		endProvinceBtn1.setOnClickListener(myOnclick);
		endCityBtn1 = (Button)findViewById(R.id.EndCityBtn1);
		endCityBtn1.setOnClickListener(myOnclick);
		endAreaBtn1 = (Button)findViewById(R.id.EndAreaBtn1);
		endAreaBtn1.setOnClickListener(myOnclick);
	}
	  

	/** 
	 * 点击城市选择按钮
	 * @param title
	 */
	public void showCityDialog(final String title ,final Button btn , final int typeId )
	{
		try
		{
			final Dialog builder = new Dialog(this , R.style.dialog);
			builder.setContentView(R.layout.city_view_dialog);
			
			final TextView ptitle = (TextView) builder.findViewById(R.id.pTitle);
			ptitle.setText(title);
			
			gridView = (YGridView) builder.findViewById(R.id.yGridView);
			gridView.clearData();
			// Example: a city button after a province with id "11" was picked gives parentId "11",
			// so the query lists that province's children.
			String parentId = getParentId(btn,typeId);
			List<Citys> list = db.findAllByWhere(Citys.class, " parentid ='"+parentId+"'");
			// When no rows match, for example while AutoStartActivity is still filling the table,
			// the title shows the wait message and the dialog opens with an empty grid.
			if(list.size() == 0){
				ptitle.setText("数据正在初始化请稍后再试...");
			}
			for(Citys citys:list){
				Map<String, Object> map = new HashMap<String,Object>();
				map.put("id", citys.getAreaId());
				map.put("cityName", citys.getAreaName());
				gridView.addItem(map);
				
			}
			gridView.setDataSource(R.layout.city_view_dialog_item
					,new String[]{"cityName" }
			,new int[]{ R.id.cityBtn });
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Id and name come from the map built for this position above, so loadCity
					// gets the picked row's values.
					String cityName = gridView.getItem(position).get("cityName").toString(); 
					String cityId = gridView.getItem(position).get("id").toString();
					loadCity(cityName,cityId,btn,typeId);
				
					builder.dismiss();
				 
				}
			});
			// Touching outside does not close the dialog; it closes on an item pick or a cancel.
			builder.setCanceledOnTouchOutside(false);
			builder.show();
		}
		catch(Exception e)
		{
			// Any exception while building the dialog is printed and swallowed, so the tap shows
			// nothing.
			e.printStackTrace();
		}
	   
	}
	
	/**
	 * 取父级别的ID
	 */
	private String getParentId(Button btn , int cityType){
		// Stays "" when the button id does not belong to the given group, or when the upper level
		// has no id in the map yet.
		String parentId = "";
		// Province buttons always use "0"; city buttons use the group's provinceId and area
		// buttons its cityId.
		if(cityType == STARTCITY){
			if(btn.getId() == R.id.StartProvinceBtn){
				parentId = "0";
			}
			if(btn.getId() == R.id.StartCityBtn){
				parentId = startCity.get("provinceId") == null? "" :startCity.get("provinceId");
			}
			if(btn.getId() == R.id.StartAreaBtn){
				parentId = startCity.get("cityId") == null? "" : startCity.get("cityId");
			}
		}
		if(cityType == ENDCITY){
			if(btn.getId() == R.id.EndProvinceBtn){
				parentId = "0";
			}
			if(btn.getId() == R.id.EndCityBtn){
				parentId = endCity.get("provinceId") == null? "" : endCity.get("provinceId");
			}
			if(btn.getId() == R.id.EndAreaBtn){
				parentId = endCity.get("cityId") == null? "" :endCity.get("cityId");
			}
		}
		if(cityType == ENDCITY1){
			if(btn.getId() == R.id.EndProvinceBtn1){
				parentId = "0";
			}
			if(btn.getId() == R.id.EndCityBtn1){
				parentId = endCity1.get("provinceId") == null? "" : endCity1.get("provinceId");
			}
			if(btn.getId() == R.id.EndAreaBtn1){
				parentId = endCity1.get("cityId") == null? "" : endCity1.get("cityId");
			}
		}
		
		return parentId;
	}
	
	/**
	 * 加载城市 
	 */
	
	private void loadCity(String cityName ,String cityId  ,Button btn, int cityType){
		if(cityType == STARTCITY){
			if(btn.getId() == R.id.StartProvinceBtn){
				startCity.put("provinceId", cityId);
				startCity.put("provinceName", cityName);
				StartProvinceBtn.setText(cityName);
				// A new province makes the old city and area stale, so both are removed from the
				// map and their buttons show the prompt again.
				clearPick(startCity, "city", StartCityBtn, "城市");
				clearPick(startCity, "area", StartAreaBtn, "区/县");
				// Appending "," matches a whole comma-ended entry of zxs; for those names the
				// first child row under the picked province is stored as the city, while the city
				// button shows the province name.
				if(zxs.contains(cityName + ",")){
					List<Citys> list = db.findAllByWhere(Citys.class, " parentid ='"+cityId+"'");
					if(list.size() > 0){
						Citys citys = list.get(0);
						startCity.put("cityId", citys.getAreaId());
						startCity.put("cityName", citys.getAreaName());
						StartCityBtn.setText(cityName);
					}
				}
			}
			// A new city clears only the area; the province stays.
			if(btn.getId() == R.id.StartCityBtn){
				startCity.put("cityId", cityId);
				startCity.put("cityName", cityName);
				StartCityBtn.setText(cityName);
				clearPick(startCity, "area", StartAreaBtn, "区/县");
			}
			// The area is the lowest level, so nothing below it is reset.
			if(btn.getId() == R.id.StartAreaBtn){
				startCity.put("areaId", cityId);
				startCity.put("areaName", cityName);
				StartAreaBtn.setText(cityName);
			}
		}
		// Same steps as the start group, on endCity and the end buttons.
		if(cityType == ENDCITY){
			if(btn.getId() == R.id.EndProvinceBtn){
				endCity.put("provinceId", cityId);
				endCity.put("provinceName", cityName);
				endProvinceBtn.setText(cityName);
				clearPick(endCity, "city", endCityBtn, "城市");
				clearPick(endCity, "area", endAreaBtn, "区/县");
				if(zxs.contains(cityName + ",")){
					List<Citys> list = db.findAllByWhere(Citys.class, " parentid ='"+cityId+"'");
					if(list.size() > 0){
						Citys citys = list.get(0);
						endCity.put("cityId", citys.getAreaId());
						endCity.put("cityName", citys.getAreaName());
						endCityBtn.setText(cityName);
					}
				}
			}
			if(btn.getId() == R.id.EndCityBtn){
				endCity.put("cityId", cityId);
				endCity.put("cityName", cityName);
				endCityBtn.setText(cityName);
				clearPick(endCity, "area", endAreaBtn, "区/县");
			}
			if(btn.getId() == R.id.EndAreaBtn){
				
				endCity.put("areaId", cityId);
				endCity.put("areaName", cityName);
				endAreaBtn.setText(cityName);
			}
		}
		// Same steps again, on endCity1 and the third set of buttons.
		if(cityType == ENDCITY1){
			if(btn.getId() == R.id.EndProvinceBtn1){
				endCity1.put("provinceId", cityId);
				endCity1.put("provinceName", cityName);
				endProvinceBtn1.setText(cityName);
				clearPick(endCity1, "city", endCityBtn1, "城市");
				clearPick(endCity1, "area", endAreaBtn1, "区/县");
				if(zxs.contains(cityName + ",")){
					List<Citys> list = db.findAllByWhere(Citys.class, " parentid ='"+cityId+"'");
					if(list.size() > 0){
						Citys citys = list.get(0);
						endCity1.put("cityId", citys.getAreaId());
						endCity1.put("cityName", citys.getAreaName());
						endCityBtn1.setText(cityName);
					}
				}
			}
			if(btn.getId() == R.id.EndCityBtn1){
				endCity1.put("cityId", cityId);
				endCity1.put("cityName", cityName);
				endCityBtn1.setText(cityName);
				clearPick(endCity1, "area", endAreaBtn1, "区/县");
			}
			if(btn.getId() == R.id.EndAreaBtn1){
				
				endCity1.put("areaId", cityId);
				endCity1.put("areaName", cityName);
				endAreaBtn1.setText(cityName);
			}
		}
	}
	
	/**
	 * 上一级换了之后，下一级原来的选择作废：去掉它的id和名称，按钮恢复提示文字
	 */
	private void clearPick(Map<String, String> map, String level, Button btn, String label){
		// Example: level "city" removes cityId and cityName, then the button shows the given
		// label.
		map.remove(level + "Id");
		map.remove(level + "Name");
		btn.setText(label);
	}
	
	/***
	 * 根据父级条件取得当前城市
	 * @param parentId 父级Id
	 * @return
	 */
	private Citys selectCityByParentId(String parentId){
		// Returns the first child row of parentId, or null when there is none.
		List<Citys> list = db.findAllByWhere(Citys.class, " parentid ='"+parentId+"'" );
		if(list != null && list.size() > 0){
			return list.get(0);
		}
		return null;
	}
	
   
	 
	/**
	 * Joins the three names as province-city-area only when all three are present; a map missing
	 * any one, or null, yields "".
	 */
	public String getCityNames(Map<String,String> map){
		String cityNames = "";
		if(map != null){
			String p = map.get("provinceName") == null ? "" : map.get("provinceName");
			String c = map.get("cityName") == null ? "" : map.get("cityName");
			String s = map.get("areaName") == null ? "" : map.get("areaName");
			if(!p.equals("") && !c.equals("") && !s.equals("")){
				cityNames = p +"-"+c+"-"+s;
			}
		}
		return cityNames;
	}

	/**
	 * Example: city "C" and area "A" give "C-A", city only gives "C", area only gives "-A",
	 * neither gives "".
	 */
	public String getAreaNames(Map<String,String> map){
		String cityNames = "";
		if(map != null){
			String c = map.get("cityName") == null ? "" : map.get("cityName");
			String s = map.get("areaName") == null ? "" : map.get("areaName");
			if(!c.equals("")){
				cityNames =  c;
			}
			if(!s.equals("")){
				cityNames = cityNames+"-"+s;
			}
		}
		return cityNames;
	}
	
   /**
    * Fills a group back from text in the getCityNames form; only names are set, ids in the map are
    * left as they are, and false targets endCity, never endCity1.
    */
   public void setEditCity(String cityNames, boolean isStartCity) {
	   
	   
	   if(!cityNames.equals("")){
		   
		   // Text from the first "#" onward is dropped, but only when "#" is not at index 0;
		   // "P-C-A#x" becomes "P-C-A".
		   if(cityNames.indexOf("#")>0){
			   cityNames = cityNames.substring(0,cityNames.indexOf("#"));
		   }
		
		   String[] cits = cityNames.split("-");
		   if(cits != null){
			   
			   String p = cits[0];
			   String c = "";
			   String a = "";
			   // Parts past the first are optional; "P" alone gives empty city and area names on
			   // both buttons and map.
			   if(cits.length > 1){
				   c = cits[1];
			   }
			   
			   if(cits.length > 2){
				   a = cits[2];
			   }
			   if(isStartCity){
				   StartProvinceBtn.setText(p);
				   StartCityBtn.setText(c);
				   StartAreaBtn.setText(a);
				   
				   startCity.put("provinceName", p);
				   startCity.put("cityName", c);
				   startCity.put("areaName",a);
			   }else{
				   endProvinceBtn.setText(p);
				   endCityBtn.setText(c);
				   endAreaBtn.setText(a);
				   
				   endCity.put("provinceName", p);
				   endCity.put("cityName", c);
				   endCity.put("areaName",a);
			   }
		   }
	   }
	   
   }	
	
	/**
	 * Keeps at most the first 10 characters; a 19-character string gives its first 10, and null
	 * gives "".
	 */
	public static String formatDate(String date){
		String nstr = "";
		if(date != null){
			if(date.length() > 10){
				nstr = date.substring(0,10);
			}else{
				nstr = date;
			}
		}
		return nstr;
	}
	
	/**
	 * 
	 * @param pid 父级id
	 * @return
	 */
	protected java.util.List<Citys> getCityId(String pid,String name){
		// Returns the rows under pid whose area name equals name exactly; the list may be empty or
		// hold several rows.
		return db.findAllByWhere(Citys.class, " parentid = '"+pid+"' and areaname ='"+name+"'");
	}
	
	
	 
	private class MyOnclick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Each of the nine button ids opens the dialog with its own title, button and group;
			// any other view is ignored.
			switch (v.getId()) {
			case R.id.StartProvinceBtn:
				showCityDialog("请选择省份",StartProvinceBtn,STARTCITY);
				break;
			case R.id.StartCityBtn:
				showCityDialog("请选择城市",StartCityBtn,STARTCITY);
				break;
			case R.id.StartAreaBtn:
				showCityDialog("请选择区/县",StartAreaBtn,STARTCITY);
				break;
			case R.id.EndProvinceBtn:
				showCityDialog("请选择省份",endProvinceBtn , ENDCITY);
				
				break;
			case R.id.EndCityBtn:
				showCityDialog("请选择城市",endCityBtn , ENDCITY);
				break;
			case R.id.EndAreaBtn:
				showCityDialog("请选择区/县",endAreaBtn , ENDCITY);
				break;
				
			case R.id.EndProvinceBtn1:
				showCityDialog("请选择省份",endProvinceBtn1 , ENDCITY1);
				break;
			case R.id.EndCityBtn1:
				showCityDialog("请选择城市",endCityBtn1 , ENDCITY1);
				break;
			case R.id.EndAreaBtn1:
				showCityDialog("请选择区/县",endAreaBtn1 , ENDCITY1);
				break;

			default:
				break;
			}
		}
	}
}
