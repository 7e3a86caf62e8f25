/*
 * Wraps a GridView around its own list of row maps, so callers add or clear maps and then refresh
 * the grid. The layout form of setDataSource builds a SimpleAdapter over that same list, which is
 * why list edits appear once notifyDataSetChanged runs. An adapter passed in directly reads its
 * own data, not this list.
 */
package com.jalnedex.nox.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YGridView extends GridView {

	private Context mContext;
	private SimpleAdapter adapter;
	private List<Map<String, Object>> data;
	
	public YGridView(Context context) {
		super(context);
		mContext = context;
		data = new ArrayList<Map<String,Object>>();
	}

	public YGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		mContext = context;
		data = new ArrayList<Map<String,Object>>();
	}
	
	public void setDataSource(int resource, String[] from, int[] to){
		adapter = new SimpleAdapter(mContext, data, resource, from, to);
		super.setAdapter(adapter);
	}
	
	public void setDataSource(SimpleAdapter adapter){
		this.adapter = adapter;
		super.setAdapter(adapter);
	}
	
	/**
	 * Call setDataSource first, because the adapter field is only assigned there.
	 */
	public void notifyDataSetChanged(){
		adapter.notifyDataSetChanged();
	}
	
	public void addItem(Map<String, Object> obj){
		data.add(obj);
	}

	public void clearData() {
		data.clear();
	}
	
	public Map<String, Object> getItem(int position){
		
		return data.get(position);
	}
	
	public List<Map<String, Object>> getDataSource(){
		return data;
	}
}
