/*
 * Wraps a ListView around its own list of row maps that can be added to, replaced, removed from or
 * edited by key. The layout form of setDataSource binds a SimpleAdapter to whichever list is held
 * at that moment. Edits appear only after notifyDataSetChanged, which needs setDataSource to have
 * run first.
 */
package com.jalnedex.nox.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YListView extends ListView {

    private Context mContext;
    private SimpleAdapter adapter;
    private List<Map<String, Object>> data = new ArrayList<Map<String,Object>>();

    public YListView(Context context, AttributeSet attrs){
        super(context, attrs);

        mContext = context;
    }

    public void setDataSource(int resource, String[] from, int[] to){
        adapter = new SimpleAdapter(mContext, data, resource, from, to);
        super.setAdapter(adapter);
    }

    public void setDataSource(SimpleAdapter adapter){
        this.adapter = adapter;
        super.setAdapter(adapter);
    }

    public void notifyDataSetChanged(){
        adapter.notifyDataSetChanged();
    }

    public void addItem(Map<String, Object> obj){
        data.add(obj);
    }

    /**
     * Swaps the list reference and ignores null. An adapter already built keeps the old list, so
     * call setDataSource again afterward.
     */
    public void setData(List<Map<String, Object>> list) {
        if(list != null){
            data = list;
        }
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

    public Map<String, Object> removeItem(int position){
        return data.remove(position);
    }

    /**
     * Overwrites the value for key in that row's map, so position must be in range.
     */
    public void setItemColumn(int position, String key, String value){
        data.get(position).put(key, value);
    }
}
