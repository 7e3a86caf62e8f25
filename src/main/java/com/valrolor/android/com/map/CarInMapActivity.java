/*
 * Shows one car owner's reported position on a Baidu map. onCreate reads the position from the
 * "CLZB" extra as "longitude,latitude", falling back to a fixed center. It then draws a
 * translucent circle around that point, adds one marker, and opens an info popup filled from the
 * PSDD, PSSJ and WZMS extras. Tapping the marker reopens the popup at the center; tapping the map
 * hides it.
 */
package com.valrolor.android.com.map;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.jalnedex.nox.android.afinal.annotation.view.SetView;
import com.jalnedex.nox.android.ui.BaseActivity;

/**
 * 车主位置信息
 * 
 * 
 */
public class CarInMapActivity extends BaseActivity {

	@SetView(id = R.id.topTitle)
	TextView topTitle;
	@SetView(click = "onViewClick", id = R.id.backBtn)
	Button backBtn;
	private MapView mapView;
	/**
	 * Default center in microdegrees, kept when CLZB is empty or malformed.
	 */
	private GeoPoint centerMarker = new GeoPoint(32394447, 119433635);
	private MapController mMapController = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_in_map);
		topTitle.setText("车主位置信息");
		mapView = (MapView) findViewById(R.id.map);
		BaiDuMapApplication app = (BaiDuMapApplication) this.getApplication();
		// The shared BMapManager is created and initialised only if no map screen has done so yet.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(getApplicationContext());
			app.mBMapManager.init("YOUR_BAIDU_MAP_KEY",
					new BaiDuMapApplication.MyGeneralListener());
		}

		mMapController = mapView.getController();
		mMapController.enableClick(true);
		mMapController.setZoom(16);
		mapView.setBuiltInZoomControls(true);
		String CLZB = getStringExtra("CLZB");
		try {
			// Longitude comes first: "119.5,32.25" gives GeoPoint(32250000, 119500000). Input
			// without a comma or with a non-number throws, and the catch keeps the default center.
			if (!CLZB.equals("")) {
				String clzb[] = CLZB.split(",");
				centerMarker = new GeoPoint(
						(int) (Double.parseDouble(clzb[1]) * 1E6),
						(int) (Double.parseDouble(clzb[0]) * 1E6));
			}
		} catch (Exception e) {
		}
		mMapController.setCenter(centerMarker);
		pop = new PopupOverlay(mapView, popListener);
		popupView = View.inflate(this, R.layout.popup, null);
		TextView name = (TextView) popupView.findViewById(R.id.name);
		TextView PoiAddress = (TextView) popupView.findViewById(R.id.PoiAddress);
		// Missing extras show as empty; PSSJ and WZMS share the second text view, separated by a
		// newline.
		name.setText(getStringExtra("PSDD"));// 目标地点
		PoiAddress.setText(getStringExtra("PSSJ") + "\n"
						+ getStringExtra("WZMS")); // 时间, 车辆描述
		// The circle overlay is added before the marker overlay.
		GraphicsOverlay graphicsOverlay = new GraphicsOverlay(mapView);
		mapView.getOverlays().add(graphicsOverlay);
		// 画圆
		graphicsOverlay.setData(drawCircle(centerMarker));
		/**
		 * 创建标注
		 */
		mOverlay = new MyOverlay(getResources().getDrawable(
				R.drawable.nav_turn_via_1), mapView);
		// The item's own icon replaces the overlay's default marker.
		OverlayItem item1 = new OverlayItem(centerMarker, "车主位置", "");
		item1.setMarker(getResources().getDrawable(R.drawable.icon_marka));
		mOverlay.addItem(item1);
		mapView.getOverlays().add(mOverlay);
		// The popup opens at once, without waiting for a tap.
		pop.showPopup(popupView, centerMarker, 50);
		// 刷新地图以生效
		mapView.refresh();

	}

	private String getStringExtra(String key){
		return getIntent().getStringExtra(key)==null?"":getIntent().getStringExtra(key);
	}
	
	@Override
	public void onViewClick(View v) {
		super.onViewClick(v);
		if (v.getId() == R.id.backBtn) {
			finish();
		}
	}

	/**
	 * Radius passed to setCircle for the circle drawn around the position.
	 */
	private int radius = 500;

	/**
	 * 画圆
	 * 
	 * @param pt1
	 * @return
	 */
	public Graphic drawCircle(GeoPoint pt1) {
		Geometry circleGeometry = new Geometry();
		circleGeometry.setCircle(pt1, radius);
		Symbol circleSymbol = new Symbol();
		// Fill colour RGB 2, 150, 211 with alpha 50, so the map shows through; the outline is blue
		// with stroke width 3.
		Symbol.Color circleColor = circleSymbol.new Color();
		circleColor.red = 2;
		circleColor.green = 150;
		circleColor.blue = 211;
		circleColor.alpha = 50;
		circleSymbol.setSurface(circleColor, 1, 3,
				new Symbol.Stroke(3, circleSymbol.new Color(Color.BLUE)));
		return new Graphic(circleGeometry, circleSymbol);
	}

	@Override
	protected void onResume() {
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
		mapView.destroy();
		super.onDestroy();
	}

	private PopupOverlay pop = null;
	private MyOverlay mOverlay = null;
	private View popupView;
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
			// Whichever item is tapped, the same popup reopens at centerMarker, the only marker's
			// point.
			getItem(index);
			pop.showPopup(popupView, centerMarker, 50);
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			// A tap on the map hides the popup and returns false so the map still handles it.
			if (pop != null) {
				pop.hidePop();
				mapView.removeView(popupView);
			}
			return false;
		}
	}

}
