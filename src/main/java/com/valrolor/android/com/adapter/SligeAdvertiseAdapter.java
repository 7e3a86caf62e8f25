/*
 * Binds a list of maps to views through SimpleAdapter, with an optional binder that puts Bitmaps,
 * resource ids and image URLs into ImageViews and renders text as HTML in TextViews. The list
 * given at construction is kept and refilled by setData, because SimpleAdapter reads from that
 * same object. getView returns the base-class view unchanged.
 */
package com.valrolor.android.com.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.jalnedex.nox.android.http.FinalBitmap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SligeAdvertiseAdapter extends SimpleAdapter{   

	private List<Map<String, Object>> list;
	private Activity activity;

	public SligeAdvertiseAdapter(Activity activity, int id, String[] keys, int[] viewIds, List<Map<String, Object>> data){
		super(activity, data, id, keys, viewIds);
		this.list = data;
		this.activity = activity;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}
	

	/** 需要先在ListActivity的onCreate方法内，调用适配器的setViewBinder方法 **/
	public class MyViewBinder implements ViewBinder {

		/**
		 * Unlike the CommonAdapter binder, resource ids become the ImageView background and URLs
		 * load without placeholder images.
		 */
		@Override
		public boolean setViewValue(View view, Object data, String textRepresentation) {
			boolean bind = false;
			if (data != null && view instanceof ImageView & data instanceof Bitmap) {
				ImageView iv = (ImageView) view;
				Bitmap bm = (Bitmap) data;
				iv.setImageBitmap(bm);

				bind = true;
			} else if (data != null && view instanceof ImageView & data instanceof Integer) {

				ImageView iv = (ImageView) view;

				Integer bm = (Integer) data;

				iv.setBackgroundResource(bm);

				bind = true;
			} else if (data != null && view instanceof ImageView & data instanceof String) {

				ImageView iv = (ImageView) view;

				String bm = (String) data;
				FinalBitmap fb = FinalBitmap.create(activity);
				fb.display(iv, bm);

				bind = true;
			}else if (data != null && view instanceof TextView) {
				((TextView) view).setText(Html.fromHtml((String) data));
				bind = true;
			}
			
				else if (data != null & view instanceof ImageView & data instanceof Bitmap) {

				ImageView iv = (ImageView) view;

				Bitmap bm = (Bitmap) data;

				iv.setImageBitmap(bm);
				bind = true;
			}

			return bind;
		}

	}

	/** 需要先在ListActivity的onCreate方法内，调用适配器的setViewBinder方法 **/
	public void setViewBinder() {
		super.setViewBinder(new MyViewBinder());
	}
	
	/** SimpleAdapter只认构造时传入的列表，故把新数据换进这个列表 */
	public void setData(List<Map<String, Object>> data) {
		// Copy before clearing, so passing this adapter's own list does not empty the new data.
		List<Map<String, Object>> rows=new ArrayList<Map<String, Object>>(data);
		this.list.clear();
		this.list.addAll(rows);
		notifyDataSetChanged();
	}

	/**
	 * Makes a view start the given intent with the row's p_name as title and web_url as url, and
	 * skips rows whose url is blank. A missing key throws on toString; the exception is caught and
	 * printed, so the click does nothing.
	 */
	@SuppressWarnings("unused")
	private void setOnclick(View view, final Intent intent, final int position) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					String web_url = list.get(position).get("web_url").toString();
					if (!web_url.equals("")) {
						intent.putExtra("title", list.get(position).get("p_name").toString());
						intent.putExtra("url", web_url);
						activity.startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
