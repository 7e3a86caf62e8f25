/*
 * Shows a car's historical GPS track on a Baidu map and replays it point by point. onCreate sets
 * up the map and puts two moving markers (popItem, carItem) into a shared MyOverlay, then asks
 * CarDal for the track. On success, each lat/lng string becomes a microdegree GeoPoint in
 * linePoints, and the track is drawn as a blue polyline with per-point, start and end markers. The
 * play button starts runnableRef on mHandler; each second it moves both markers to the next point,
 * using the shared fields current, linePoints and list. Tapping any marker opens a PopupOverlay
 * showing that item's HTML title.
 */
package com.valrolor.android.com.map;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.map.Symbol;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.valrolor.android.activity.R;
import com.valrolor.android.com.dal.CarDal;
import com.valrolor.android.com.entity.Testlnt;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.db.FinalDb;
import com.jalnedex.nox.android.http.http.AjaxCallBack;
import com.jalnedex.nox.android.json.DataConvert;
import com.jalnedex.nox.android.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 订单车辆历史GPS界面
 * 
 */
public class CarHistoryInMap extends BaseActivity {
	/**
	 * The click attribute of SetView routes taps on the annotated buttons to onViewClick; the
	 * fields are usable right after setContentView.
	 */
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	@SetView(click = "onViewClick", id = R.id.backBtn)
	Button backBtn;
	@SetView(click = "onViewClick", id = R.id.playBtn)
	Button playBtn;
	@SetView(click = "onViewClick", id = R.id.stopBtn)
	Button stopBtn;
	
	private MapView mapView;
	/**
	 * Default center in microdegrees (latitudeE6, longitudeE6), kept until the first track point
	 * replaces it.
	 */
	private GeoPoint centerMarker = new GeoPoint(32394447, 119433635);
	private MapController mMapController = null;
	/**
	 * popItem carries the rendered driver/time/position bitmap during replay and carItem the car
	 * icon; both start at centerMarker and move together in carRun.
	 */
	OverlayItem popItem;
	OverlayItem carItem;
	private GeoPoint GpopItem;
	private FinalDb db;
	MyOverlay mOverlay;
	/**
	 * Track points in server order, rebuilt on each successful download and read by runnableRef
	 * and carRun.
	 */
	GeoPoint[] linePoints;
	/**车辆Id*/
	private String carId = "";
	/**车辆司机*/
	private String cllxr = "";
	/**车辆司机电话*/
	private String cllxhm = "";
	private View popupView;
	private CarDal carDal;
	/**
	 * Raw rows from the server; row i pairs with linePoints[i] and supplies its "createtime"
	 * label.
	 */
	List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	// 当前播放所处的条数
	private int current = 0;

	/**
	 * Set true only after linePoints is fully built, so the play button starts a replay only when
	 * the array exists.
	 */
	private boolean hasGps=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_history_in_map);
		topTitle.setText("历史回放");
		carDal = new CarDal(this);
		db = FinalDb.create(this);
		mapView = (MapView) findViewById(R.id.map);
		BaiDuMapApplication app = (BaiDuMapApplication) this.getApplication();
		// The BMapManager lives on the application object and is created and initialised only by
		// the first map screen that finds it null; later screens reuse it.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(getApplicationContext());
			app.mBMapManager.init("YOUR_BAIDU_MAP_KEY",
					new BaiDuMapApplication.MyGeneralListener());
		}

		mMapController = mapView.getController();
		mMapController.enableClick(true);
		mMapController.setZoom(16);
		mapView.setBuiltInZoomControls(true);
		mMapController.setCenter(centerMarker);
		mMapController.animateTo(centerMarker);
		/**
		 * 创建标注
		 */
		mOverlay = new MyOverlay(null, mapView);
		carItem = new OverlayItem(centerMarker, "车辆移动图标", "");
		carItem.setMarker(getResources().getDrawable(R.drawable.car));
		popItem = new OverlayItem(centerMarker, "车辆图标", "");
		popItem.setMarker(getResources().getDrawable(R.drawable.car));
		mOverlay.addItem(popItem);
		mOverlay.addItem(carItem);
		// Missing extras become "" through getStringExtra, so labels never contain "null".
		carId = getStringExtra("carId");
		cllxr = getStringExtra("cllxr");
		cllxhm = getStringExtra("cllxhm");
		
		// The request is asynchronous, so the overlay and popup below are set up before any track
		// data arrives.
		downHistoryGps();
		mapView.getOverlays().add(mOverlay);
		setPop();
	}

	/**
	 * Returns "" instead of null for an absent extra.
	 */
	private String getStringExtra(String key) {
		return getIntent().getStringExtra(key) == null ? "" : getIntent()
				.getStringExtra(key);
	}

	/**
	 * 从本地数据库下载位置信息
	 */
	private void downLocalHostGps() {
		// Reads every stored Testlnt row ordered by create_time and converts it the same way as
		// downHistoryGps, but a parse error here is not caught.
		List<Testlnt> list = db.findAll(Testlnt.class," order by create_time");
		System.out.println("本地GPS数据" + list.size());
		for (int i = 0; i < list.size(); i++) {
			System.out.println("获取的数据有:时间:" + list.get(i).getCreate_time() + ";"
					+ list.get(i).getLongitude() + ";"
					+ list.get(i).getLatitude());
		}
		if (list.size() > 0) {
			linePoints = new GeoPoint[list.size()];
			for (int i = 0; i < list.size(); i++) {
				Testlnt m = list.get(i);
				double lat = Double
						.parseDouble(m.getLatitude());
				double lng = Double
						.parseDouble(m.getLongitude());
				if (i == 0) {
					centerMarker = new GeoPoint((int) (lat * 1E6),
							(int) (lng * 1E6));
					mMapController.animateTo(centerMarker);
				}
				// Degrees become truncated microdegrees, e.g. 31.5 gives 31500000.
				linePoints[i] = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
			}
			hasGps=true;
			addCustomElements(linePoints);
		}
	}

	/**
	 * 后台获取GPS历史轨迹坐标
	 */
	private void downHistoryGps() {
		AjaxCallBack<Object> callBack = new AjaxCallBack<Object>(this, false) {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				// Replaces the field list, so the labels built later line up with the new
				// linePoints.
				list = DataConvert.toConvertStringList(result + "", "list");
				if (list != null) {
					try {
						// A missing or unparsable lat/lng throws into the catch below, which shows
						// a toast; hasGps and the drawn track stay as they were.
						linePoints = new GeoPoint[list.size()];
						for (int i = 0; i < list.size(); i++) {
							Map<String, String> m = list.get(i);
							double lat = Double.parseDouble(m.get("lat"));
							double lng = Double.parseDouble(m.get("lng"));
							// Only the first point recenters the map.
							if (i == 0) {
								centerMarker = new GeoPoint((int) (lat * 1E6),
										(int) (lng * 1E6));
								mMapController.animateTo(centerMarker);
							}
							linePoints[i] = new GeoPoint((int) (lat * 1E6),
									(int) (lng * 1E6));
						}
						// Set only after every point parsed.
						hasGps=true;
						addCustomElements(linePoints);
					} catch (Exception e) {
						e.printStackTrace();
						showToast("没有历史GPS数据",false);
					}
				} else {
					showToast("没有历史GPS数据",false);
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				super.onFailure(t, strMsg);
				showToast("没有历史GPS数据",false);
				hasGps=false;
			}

		};
		// The server query is keyed by the carId extra.
		carDal.queryHistoryGPS(carId, callBack);
	}

	/**
	 * 画线
	 * 
	 * @param size
	 */
	private void drawLines(int size, List<Map<String, String>> list) {
		GeoPoint[] linePoint;
		if (size > 100) {
			linePoint = new GeoPoint[100];
		} else {
			linePoint = new GeoPoint[size];
		}
		List<Map<String, String>> list1 = new ArrayList<Map<String, String>>();
		for (int i = 0; i < list.size(); i++) {
			// Rows beyond the first 100 are passed to the next call.
			if (i < linePoint.length) {
				Map<String, String> m = list.get(i);
				try {
					double lat = Double.parseDouble(m.get("lat"));
					double lng = Double.parseDouble(m.get("lng"));
					linePoint[i] = new GeoPoint((int) (lat * 1E6),
							(int) (lng * 1E6));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				list1.add(list.get(i));
			}
		}

		addCustomElements(linePoint);
		if (size > 0) {
			drawLines(list1.size(), list1);
		}
	}

	@Override
	public void onViewClick(View v) {
		super.onViewClick(v);
		if (v.getId() == R.id.backBtn) {
			finish();
		}
		if (v.getId() == R.id.playBtn) {
			// Without parsed GPS data a dialog is shown and no replay starts.
			if(hasGps){
				// 先把handler的任务全部清空再执行，防止按多次，导致多个线程执行
				mHandler.removeCallbacks(runnableRef);
				// Each play restarts from the first point.
				current = 0;
				playLine();
			}else{
				showDialogMsg("系统提示", "该订单还未上报GPS数据!");
				return;
			}
		}
		if (v.getId() == R.id.stopBtn) {
			// 停止
			mHandler.removeCallbacks(runnableRef);
			// Resets so the next play starts from the beginning.
			current = 0;
		}
	}

	/**
	 * 画线
	 * 
	 * @param linePoint
	 * @return
	 */
	private Graphic drawLine(GeoPoint[] linePoint) {
		Geometry lineGeometry = new Geometry();
		lineGeometry.setPolyLine(linePoint);
		Symbol lineSymbol = new Symbol();
		Symbol.Color blue = lineSymbol.new Color(Color.BLUE);
		lineSymbol.setLineSymbol(blue, 4);
		return new Graphic(lineGeometry, lineSymbol);
	}

	/**
	 * 画点
	 * 
	 * @param pt
	 * @return
	 */
	public Graphic drawPoint(GeoPoint pt) {
		Geometry pointGeometry = new Geometry();
		pointGeometry.setPoint(pt, 10);
		Symbol pointSymbol = new Symbol();
		Symbol.Color red = pointSymbol.new Color(Color.RED);
		pointSymbol.setPointSymbol(red);
		return new Graphic(pointGeometry, pointSymbol);
	}

	/**
	 * 画点
	 * 
	 * @param linePoint
	 */
	private void addCustomElements(GeoPoint[] linePoint) {
		// Empty arrays are skipped, so linePoint[0] and linePoint[length - 1] below always exist.
		if (linePoint.length > 0) {
			// Each call adds a new GraphicsOverlay, so repeated calls stack lines rather than
			// replace them.
			GraphicsOverlay graphicsOverlay = new GraphicsOverlay(mapView);
			mapView.getOverlays().add(graphicsOverlay);
			graphicsOverlay.setData(drawLine(linePoint));
			/**
			 * 画点
			 */
			for (int i = 0; i < linePoint.length; i++) {
				String createtime = "";
				try {
					// A missing row or key leaves createtime empty; the exception is swallowed.
					createtime = list.get(i).get("createtime");
				} catch (Exception e) {
				}
				// The title holds HTML, and its <br/> becomes a line break when onTap renders it
				// with Html.fromHtml.
				OverlayItem pt = new OverlayItem(linePoint[i], "当前时间:"
						+ createtime + "<br/>当前经续度："+linePoint[i].getLatitudeE6()+","+linePoints[i].getLongitudeE6(), "");
				pt.setMarker(getResources().getDrawable(R.drawable.icon_gcoding));
				mOverlay.addItem(pt);
			}
			// Start and end markers go at the first and last points; with a single point both
			// share it.
			OverlayItem startItem = new OverlayItem(linePoint[0], "起点位置", "");
			startItem.setMarker(getResources().getDrawable(
					R.drawable.nav_route_result_start_point));
			OverlayItem endItem = new OverlayItem(linePoint[linePoint.length - 1],
					"终点位置", "");
			endItem.setMarker(getResources().getDrawable(
					R.drawable.nav_route_result_end_point));
			mOverlay.addItem(startItem);
			mOverlay.addItem(endItem);
			// 刷新地图以生效
			mapView.refresh();
		}
	}

	/**
	 * 播放线路
	 * 
	 */
	private void playLine() {
		// Every step runs on the main thread through mHandler: the first at once, each later one
		// 1000 ms after the previous one.
		mHandler.post(runnableRef);
	}

	/**
	 * 一秒钟移动一次
	 * 
	 */
	Handler mHandler = new Handler() {

		// Only defers to super; the handler serves solely to post runnableRef on the thread that
		// created the activity.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}

	};

	// 刷新UI
	private Runnable runnableRef = new Runnable() {

		// With 3 points the steps run at 0, 1000 and 2000 ms; at 3000 ms current equals 3, so the
		// replay ends and current resets.
		@Override
		public void run() {

			// 如果没播完，就调用自己，继续跑
			if (current < linePoints.length) {
				// Passes the current index, then advances it for the next step.
				carRun(current++);
				mHandler.postDelayed(runnableRef, 1000);
			} else {
				mHandler.removeCallbacks(runnableRef);
				current = 0;
			}

		}
	};

	/**
	 * 车辆在移动
	 * 
	 * @param current
	 */
	private void carRun(int current) {
		// Any error from indexing or rendering is printed, and the step is skipped without ending
		// the replay.
		try {
			carItem.setGeoPoint(linePoints[current]);
			String createtime = "";
			try {
				createtime = list.get(current).get("createtime");
			} catch (Exception e) {
			}
			// popItem moves with the car and gets a freshly rendered bitmap marker each step.
			popItem.setGeoPoint(linePoints[current]);
			Bitmap bmp = getBgView("司机："+cllxr+",电话:"+cllxhm, "时间:" + createtime
					+ "<br/>当前经续度："+linePoints[current].getLatitudeE6()+","+linePoints[current].getLongitudeE6());
			Drawable drawable = new BitmapDrawable(bmp);
			popItem.setMarker(drawable);
			// Both items must be updated after their position or marker changes, and the map
			// refreshed, for the move to show.
			mOverlay.updateItem(popItem);
			mOverlay.updateItem(carItem);
			mapView.refresh();
			// Keeps the car in view as it moves.
			mapView.getController().animateTo(linePoints[current]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取移动的图标
	 * 
	 * @param title
	 * @param desc
	 * @return
	 */
	public Bitmap getBgView(String title, String desc) {
		// Inflates a new popup view on each call; desc is parsed as HTML so <br/> splits the
		// lines.
		View view = getLayoutInflater().inflate(R.layout.popup, null);
		TextView name = (TextView) view.findViewById(R.id.name);
		TextView PoiAddress = (TextView) view.findViewById(R.id.PoiAddress);
		name.setText(title);
		PoiAddress.setText(Html.fromHtml(desc));
		return getViewBitmap(view);
	}

	/**
	 * 把view转换为Bitmap供OverLayItem使用
	 * 
	 * @param v
	 * @return
	 */
	public Bitmap getViewBitmap(View v) {
		// UNSPECIFIED specs let the view take its natural size, and laying it out at the origin
		// gives it bounds so the drawing cache can be built.
		v.measure(View.MeasureSpec.makeMeasureSpec(0,
				View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
				.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		v.buildDrawingCache();
		return v.getDrawingCache();
	}

	@Override
	protected void onResume() {
		// The MapView gets each lifecycle event forwarded along with the activity.
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Pending replay steps are removed so none runs against the destroyed map.
		mapView.destroy();
		mHandler.removeCallbacks(runnableRef);
		current = 0;
		super.onDestroy();
	}

	private PopupOverlay pop = null;

	/**
	 * The popup's name line is fixed to the driver and phone, while popDesc is rewritten on each
	 * marker tap.
	 */
	private void setPop() {
		pop = new PopupOverlay(mapView, popListener);
		popupView = View.inflate(this, R.layout.popup, null);
		TextView name = (TextView) popupView.findViewById(R.id.name);
		popDesc = (TextView) popupView.findViewById(R.id.PoiAddress);
		name.setText("司机：" + cllxr + ",电话:" + cllxhm);
	}

	private TextView popDesc;
	/**
	 * Tapping the popup hides it.
	 */
	PopupClickListener popListener = new PopupClickListener() {
		@Override
		public void onClickedPopup(int index) {
			pop.hidePop();
		}
	};

	/**
	 * 自定义ItemizedOverlay用于管理覆盖物标注
	 * 
	 */
	public class MyOverlay extends ItemizedOverlay {

		public MyOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		@Override
		public boolean onTap(int index) {
			// Puts the tapped item's HTML title into the popup and shows it at that item's point
			// with an offset of 50.
			OverlayItem item = getItem(index);
			popDesc.setText(Html.fromHtml(item.getTitle()));
			pop.showPopup(popupView, item.getPoint(), 50);
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			// A tap on the map itself hides the popup; returning false lets the map handle the tap
			// too.
			if (pop != null) {
				pop.hidePop();
				mapView.removeView(popupView);
			}
			return false;
		}
	}

}
