/*
 * Standalone helper that lists Citys rows in a dialog and writes the picked name onto a button.
 * getProvince uses parent "0", while getCity and getArea take the parent id from the caller,
 * because CityView keeps no record of earlier picks. Only the button text changes; the picked
 * row's id is not kept.
 */
package com.valrolor.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.valrolor.android.com.entity.Citys;
import com.jalnedex.nox.android.db.FinalDb;
import com.jalnedex.nox.android.view.YGridView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CityView {
	
	private Context mContext;
	
	private FinalDb db;
	private YGridView gridView ; 

	
	public CityView(Context context) {
		super();
		this.mContext = context;
		db = FinalDb.create(mContext);
	}
	
	/***
	 * 获取【省】
	 */
	public void getProvince(Button province){
		// Province rows are the ones with parentid "0", as in BaseSelectCityActivity.
		List<Citys> list = db.findAllByWhere(Citys.class, " parentid ='0'" );
		showCityDialog("请选择省份",province,list);
	}
	/**
	 * 获取【城市】
	 */
	public void getCity(Button cityBtn,String parentId ){
		List<Citys> list = db.findAllByWhere(Citys.class, " parentid ='"+parentId+"'" );
		showCityDialog("请选择城市",cityBtn, list);
	}
	/**
	 * 获取【区/县】
	 */
	public void getArea(Button areaBtn,String parentId ){
		List<Citys> list = db.findAllByWhere(Citys.class, " parentid ='"+parentId+"'" );
		showCityDialog("请选择区/县",areaBtn, list);
	}
	
	public void showCityDialog(final String title ,final Button btn , List<Citys> list )
	{
		
		try
		{
			final Dialog builder = new Dialog(mContext, R.style.dialog);
			builder.setContentView(R.layout.city_view_dialog);
			
			final TextView ptitle = (TextView) builder.findViewById(R.id.pTitle);
			ptitle.setText(title);
			
			gridView = (YGridView) builder.findViewById(R.id.yGridView);
			// Unlike the activity version, an empty list leaves the title unchanged and shows an
			// empty grid.
			gridView.clearData();
			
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
					// Only the name is used; the id stored in each grid item is not read by this
					// listener.
					btn.setText(gridView.getItem(position).get("cityName").toString());
					builder.dismiss();
				}
			});
			
			builder.setCanceledOnTouchOutside(false);
			builder.show();
		}
		catch(Exception e)
		{
			// Any exception while building the dialog is printed and swallowed, so the call shows
			// nothing.
			e.printStackTrace();
		}
	   
	}

}
