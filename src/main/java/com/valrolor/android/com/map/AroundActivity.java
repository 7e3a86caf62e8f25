/*
 * Shows a Baidu map with a shaded circle and a marker at the device's position, and runs category
 * searches for points of interest in the current city. Position and city come from GpsService,
 * read from its static fields in onCreate and then taken from the first message sent to this
 * activity's handler. A category button sets the keyword, highlights itself and starts an
 * asynchronous city search. The search listener built in initMapView puts the results on the map,
 * redraws the position overlays and recenters the map. initMapView must run before any click,
 * because it creates the mSearch that every search and goToNextPage use.
 */
package com.valrolor.android.com.map;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.Geometry;
import com.baidu.mapapi.map.Graphic;
import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.valrolor.android.activity.GpsService;
import com.valrolor.android.activity.R;
import com.valrolor.android.activity.SystemCommon;
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.ui.BaseActivity;

import java.util.Iterator;

public class AroundActivity extends BaseActivity {
	@SetView(click = "onViewClick", id = R.id.backBtn)
	Button backBtn;
	@SetView(id = R.id.topTitle)
	TextView topTitle;
	@SetView(click = "onViewClick", id = R.id.jyzBtn)
	Button jyzBtn;
	@SetView(click = "onViewClick", id = R.id.wxzBtn)
	Button wxzBtn;
	@SetView(click = "onViewClick", id = R.id.tccBtn)
	Button tccBtn;
	@SetView(click = "onViewClick", id = R.id.yhBtn)
	Button yhBtn;
	@SetView(click = "onViewClick", id = R.id.fdBtn)
	Button fdBtn;
	@SetView(click = "onViewClick", id = R.id.zsBtn)
	Button zsBtn;
	@SetView(click = "onViewClick", id = R.id.hyscBtn)
	Button hyscBtn;

	private MapView mapView;
	/**
	 * Coordinates are in microdegrees, the units the handler and onCreate produce by multiplying
	 * degrees by 1E6, so 32.394447 degrees becomes 32394447.
	 */
	private GeoPoint centerMarker = new GeoPoint(32394447, 119433635);
	private int radius = 3000;
	private String cityName = "扬州市";
	private String keyWord = "加油站";
	private int resId = R.drawable.ic_jsz;
	private MapController mMapController = null;
	private MKSearch mSearch = null;
	/**
	 * Result page index: onViewClick resets it to 0 on every click, and goToNextPage
	 * pre-increments it.
	 */
	private int load_Index;
	ProgressDialog progDialog;
	SystemCommon systemCommon;
	/**
	 * Makes the handler act on just one GPS message; later fixes neither move the map nor redraw
	 * the circle.
	 */
	boolean isFirst = true;
	/**
	 * Created on the UI thread during field initialisation, so its messages are handled on that
	 * thread and may touch the map directly.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == GpsService.GPS_MSG) {
				Bundle b = msg.getData();
				if (isFirst) {
					cityName = b.getString("city");
					// The cast truncates toward zero, so a latitude of 32.3944479 becomes
					// 32394447.
					centerMarker = new GeoPoint(
							(int) (b.getDouble("latitude") * 1E6),
							(int) (b.getDouble("longitude") * 1E6));
					mapView.getController().animateTo(centerMarker);
					drawSelf();
					isFirst = false;
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aroud_map);
		topTitle.setText("周边信息");
		// Registers the handler in a static field of the service; onDestroy clears it only while
		// it is still this instance's.
		GpsService.mHandler = mHandler;
		initMapView();
		setSelectTag(null);
		systemCommon = new SystemCommon(this);
		systemCommon.initFooterMenu(4);
		// When the service already has a city, the position starts from its fields. Nothing is
		// drawn here; the circle first appears on the first handler message or search result.
		if (!GpsService.city.equals("")) {
			cityName = GpsService.city;
			centerMarker = new GeoPoint(
					(int) (GpsService.latitude * 1E6),
					(int) (GpsService.longitude * 1E6));
		}
	}

	/**
	 * Each call adds two new overlays without removing old ones. The search-result path clears the
	 * overlay list first, so the circle and marker are drawn once, above the results.
	 */
	private void drawSelf() {
		try {
			GraphicsOverlay mGraphicsOverlay = new GraphicsOverlay(mapView);
			mapView.getOverlays().add(mGraphicsOverlay);
			mGraphicsOverlay.setData(drawCircle(centerMarker));
			ItemizedOverlay itemOverlay = new ItemizedOverlay(getResources()
					.getDrawable(R.drawable.marker_gpsvalid), mapView);
			OverlayItem item = new OverlayItem(centerMarker, "小图标", "");
			item.setMarker(getResources().getDrawable(
					R.drawable.marker_gpsvalid));
			itemOverlay.addItem(item);
			mapView.getOverlays().add(itemOverlay);
			mapView.refresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 画圆
	public Graphic drawCircle(GeoPoint pt1) {
		// The circle is centred on the given point, and its radius comes from the radius field.
		Geometry circleGeometry = new Geometry();
		circleGeometry.setCircle(pt1, radius);
		Symbol circleSymbol = new Symbol();
		Symbol.Color circleColor = circleSymbol.new Color();
		circleColor.red = 2;
		circleColor.green = 150;
		circleColor.blue = 211;
		// Fill of red 2, green 150, blue 211 at alpha 50 out of 255, so the map shows through; the
		// outline is blue and three units wide.
		circleColor.alpha = 50;
		circleSymbol.setSurface(circleColor, 1, 3, new Symbol.Stroke(3,
				circleSymbol.new Color(Color.BLUE)));
		return new Graphic(circleGeometry, circleSymbol);
	}

	@Override
	public void onViewClick(View v) {
		super.onViewClick(v);
		// 新的搜索从第一页开始
		load_Index = 0;
		// The checks are separate ifs, not else-ifs, but view ids are distinct, so at most one
		// branch matches.
		if (v.getId() == R.id.backBtn)
			finish();
		if (v.getId() == R.id.jyzBtn) {
			keyWord = "加油站";
			resId = R.drawable.ic_jsz;
			setSelectTag(jyzBtn);
			// The search covers the whole named city; the circle's centre and radius do not limit
			// it. Results arrive later in onGetPoiResult.
			mSearch.poiSearchInCity(cityName, keyWord);
		}
		if (v.getId() == R.id.wxzBtn) {
			keyWord = "维修站";
			resId = R.drawable.ic_wx;
			setSelectTag(wxzBtn);
			mSearch.poiSearchInCity(cityName, keyWord);
		}
		if (v.getId() == R.id.tccBtn) {
			keyWord = "停车场";
			resId = R.drawable.ic_tcc;
			setSelectTag(tccBtn);
			mSearch.poiSearchInCity(cityName, keyWord);
		}
		if (v.getId() == R.id.yhBtn) {
			keyWord = "银行";
			resId = R.drawable.ic_yh;
			setSelectTag(yhBtn);
			mSearch.poiSearchInCity(cityName, keyWord);
		}
		if (v.getId() == R.id.fdBtn) {
			keyWord = "饭店";
			resId = R.drawable.ic_fd;
			setSelectTag(fdBtn);
			mSearch.poiSearchInCity(cityName, keyWord);
		}
		if (v.getId() == R.id.zsBtn) {
			keyWord = "住宿";
			resId = R.drawable.ic_zs;
			setSelectTag(zsBtn);
			mSearch.poiSearchInCity(cityName, keyWord);
		}
		if (v.getId() == R.id.hyscBtn) {
			keyWord = "货运市场";
			resId = R.drawable.ic_hy;
			setSelectTag(hyscBtn);
			mSearch.poiSearchInCity(cityName, keyWord);
		}
	}

	private void setSelectTag(Button btn) {
		// A null argument leaves every button as it is, which is how onCreate starts with no
		// category highlighted.
		if (btn != null) {
			Button[] btns = { jyzBtn, wxzBtn, tccBtn, yhBtn, fdBtn, zsBtn,
					hyscBtn };
			for (int i = 0; i < btns.length; i++) {
				// Matching is by view id, so the button passed in must be one of the seven fields.
				if (btns[i].getId() == btn.getId()) {
					btns[i].setBackgroundColor(Color.argb(255, 10, 100, 177));
					btns[i].setTextColor(Color.WHITE);
				} else {
					btns[i].setBackgroundResource(R.drawable.img_btn_grays);
					btns[i].setTextColor(Color.BLACK);
				}
			}
		}
	}

	private void showProgressDialog() {
		// One dialog is created lazily and reused; each call resets its style and message before
		// showing it.
		if (progDialog == null)
			progDialog = new ProgressDialog(this);
		progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progDialog.setIndeterminate(true);
		progDialog.setCancelable(true);
		progDialog.setMessage("正在搜索中....");
		progDialog.show();
	}

	private void dismissProgressDialog() {
		if (progDialog != null)
			progDialog.dismiss();
	}

	private void initMapView() {
		mapView = (MapView) findViewById(R.id.map);
		// 初始化地图
		BaiDuMapApplication app = (BaiDuMapApplication) this.getApplication();
		// The manager sits in a static field of the application class, so it is created and
		// initialised once per process and then reused.
		if (BaiDuMapApplication.mBMapManager == null) {
			// 初始化Engine管理类
			BaiDuMapApplication.mBMapManager = new BMapManager(getApplicationContext());
			// 初始化BMapManager
			BaiDuMapApplication.mBMapManager.init("YOUR_BAIDU_MAP_KEY",
					new BaiDuMapApplication.MyGeneralListener());
		}
		mMapController = mapView.getController();
		// 设置地图是否响应点击事件
		mMapController.enableClick(true);
		mMapController.setZoom(14);// 设置地图zoom级别
		mapView.setBuiltInZoomControls(true); // 设置启用内置的缩放控件
		mSearch = new MKSearch();
		// mSearch.init receives the shared manager, which must exist first; that is why the null
		// check above runs before this line.
		mSearch.init(BaiDuMapApplication.mBMapManager, new MKSearchListener() {
			// 在此处理详情页结果
			@Override
			public void onGetPoiDetailSearchResult(int type, int iError) {
				if (iError != 0) {
					Toast.makeText(AroundActivity.this, "抱歉，未找到结果",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(AroundActivity.this, "成功，查看详情页面",
							Toast.LENGTH_SHORT).show();
				}
			}

			// 在此处理poi搜索结果
			@Override
			public void onGetPoiResult(MKPoiResult res, int type, int error) {
				// A nonzero error code or a null result ends handling with a single toast.
				if (error != 0 || res == null) {
					Toast.makeText(AroundActivity.this, "抱歉，未找到结果",
							Toast.LENGTH_LONG).show();
					return;
				}
				// 将poi结果显示到地图上
				if (res.getCurrentNumPois() > 0) {
					MyPoiOverlay poiOverlay = new MyPoiOverlay(
							AroundActivity.this, mapView, mSearch);
					poiOverlay.setData(res.getAllPoi());
					// Clearing removes the previous results together with the old circle and
					// marker, so category searches do not pile up.
					mapView.getOverlays().clear();
					mapView.getOverlays().add(poiOverlay);
					drawSelf();
					mapView.refresh();
					// 移动到第一个有坐标的结果
					Iterator<MKPoiInfo> iterator = res.getAllPoi().iterator();
					while (iterator.hasNext()) {
						MKPoiInfo info = iterator.next();
						if (info.pt != null) {
							mapView.getController().animateTo(info.pt);
							break;
						}
					}
				} else if (res.getCityListNum() > 0) {
					String strInfo = "在";
					for (int i = 0; i < res.getCityListNum(); i++) {
						strInfo += res.getCityListInfo(i).city;
						strInfo += ",";
					}
					strInfo += "找到结果";
					Toast.makeText(AroundActivity.this, strInfo,
							Toast.LENGTH_LONG).show();
				}
			}

			public void onGetDrivingRouteResult(MKDrivingRouteResult res,
					int error) {
			}

			public void onGetTransitRouteResult(MKTransitRouteResult res,
					int error) {
			}

			public void onGetWalkingRouteResult(MKWalkingRouteResult res,
					int error) {
			}

			public void onGetAddrResult(MKAddrInfo res, int error) {
			}

			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int iError) {
			}

			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int error) {
				// Suggestion results are checked for null but are not used.
				if (res == null || res.getAllSuggestions() == null) {
					return;
				}
			}

            @Override
            public void onGetShareUrlResult(MKShareUrlResult result, int type,
                    int error) {
            }
		});
	}

	// 搜索下一组poi结果
	public void goToNextPage(View v) {
		// The page index is incremented before the call and reset by each new search in
		// onViewClick; a nonzero return is reported as no search having been started.
		int flag = mSearch.goToPoiPage(++load_Index);
		// After a search, load_Index is 0, so the first call requests page 1. A nonzero return is
		// reported as the toast, and the index stays incremented.
		if (flag != 0) {
			Toast.makeText(this, "先搜索开始，然后再搜索下一组数据",
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		// The map view is paused before the activity's own pause and resumed before its resume,
		// keeping its lifecycle in step with the activity.
		mapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The map view, the search and the service's handler are released before the superclass
		// teardown.
		mapView.destroy();
		if (mSearch != null) {
			mSearch.destory();
		}
		// Another AroundActivity may have registered its handler since, so the field is cleared
		// only while it still holds this one.
		if (GpsService.mHandler == mHandler) {
			GpsService.mHandler = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The map view's state goes into the same bundle after the superclass's, and it is read
		// back the same way in onRestoreInstanceState.
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mapView.onRestoreInstanceState(savedInstanceState);
	}
}
