/*
 * Drives the car-position, surroundings and track-history map screens under Robolectric and checks
 * them through the plain state the map classes keep: the controller's centre, the overlay list,
 * item points and the popup's shown flag. Data enters through intent extras, GPS fixes pushed into
 * the location manager of a GpsService, and rows seeded on the server from ServerTest. The
 * CityGeocoder shadow turns every reverse geocode into one locality held in a static field, which
 * one test changes and then restores. Coordinates are compared in microdegrees, so 32.375° is
 * expected as 32375000.
 */
package com.valrolor.android.com.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;

import com.baidu.mapapi.map.GraphicsOverlay;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.valrolor.android.ServerTest;
import com.valrolor.android.activity.AutoStartActivity;
import com.valrolor.android.activity.GpsService;
import com.valrolor.android.activity.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Registers the geocoder shadow for every test in the class, so each Geocoder call the screens
 * make lands in CityGeocoder.
 */
@Config(shadows = MapScreensTest.CityGeocoder.class)
public class MapScreensTest extends ServerTest {

	/** The device's geocoder: every position lies in {@link #city}. */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		/**
		 * Static, so it is shared by all tests in the run;
		 * poiSearchMatchesTheCitysPlacesOfTheKeywordOnly sets another city and must reset it in
		 * finally, or later tests would search the wrong city.
		 */
		static String city = "扬州市";

		@Implementation
		protected static boolean isPresent() {
			// Reporting a geocoder as present lets code that checks Geocoder.isPresent() go on to
			// call getFromLocation.
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// The coordinates and max are ignored: the answer is always one address whose locality
			// is the current city.
			Address address = new Address(Locale.CHINA);
			address.setLocality(city);
			return List.of(address);
		}
	}

	@Test
	public void carInMapCentresOnTheCarWithMarkerCircleAndAPopupATapHides() {
		// CLZB holds longitude first, then latitude; both are exact binary fractions (119 + 7/16,
		// 32 + 3/8), so scaling by a million gives 119437500 and 32375000 with no rounding doubt.
		CarInMapActivity screen = open(CarInMapActivity.class, new Intent().putExtra("CLZB", "119.4375,32.375")
				.putExtra("PSDD", "扬州货运市场").putExtra("PSSJ", "2024-05-06 10:00").putExtra("WZMS", "已卸货"));
		MapView map = screen.findViewById(R.id.map);
		GeoPoint car = map.getController().center;
		assertEquals(32375000, car.getLatitudeE6());
		assertEquals(119437500, car.getLongitudeE6());
		// assertSame, not assertEquals: the circle on the first overlay must hold the very
		// GeoPoint object used as the centre, not just an equal one.
		assertSame(car, ((GraphicsOverlay) map.getOverlays().get(0)).graphics.get(0).geometry.points[0]);
		// The overlay order is fixed: index 0 holds the graphics, index 1 the car marker.
		CarInMapActivity.MyOverlay marker = (CarInMapActivity.MyOverlay) map.getOverlays().get(1);
		assertSame(car, marker.getItem(0).getPoint());
		// pop is private, so it is read by reflection; its shown flag and view are the only record
		// of what the screen displayed.
		PopupOverlay pop = ReflectionHelpers.getField(screen, "pop");
		assertTrue(pop.shown);
		// The popup shows the PSDD, PSSJ and WZMS extras in that order, each followed by a line
		// break.
		assertEquals("扬州货运市场\n2024-05-06 10:00\n已卸货\n", texts(pop.view));
		// Nothing is rendered, so taps never arrive on their own and the test calls the handlers
		// directly: a tap on the map hides the popup, a tap on item 0 shows it again, and a click
		// on the popup hides it.
		marker.onTap(new GeoPoint(32370000, 119430000), map);
		assertFalse(pop.shown);
		marker.onTap(0);
		assertTrue(pop.shown);
		pop.listener.onClickedPopup(0);
		assertFalse(pop.shown);
	}

	@Test
	public void aroundCentresOnTheFirstFixAndEachButtonMapsThatCitysPlaces() throws Exception {
		// AutoStartActivity must start GpsService; the service is then built from that very
		// intent, so the fixes below reach it the way the app wires it.
		Intent started = shadowOf(open(AutoStartActivity.class, null)).getNextStartedService();
		assertEquals(GpsService.class.getName(), started.getComponent().getClassName());
		GpsService gps = Robolectric.buildService(GpsService.class, started).create().get();
		AroundActivity around = open(AroundActivity.class, null);
		MapView map = around.findViewById(R.id.map);
		// The fix is given only after the screen has opened; the screen adds its two overlays once
		// the first fix arrives, and the waitFor below depends on that.
		fix(gps, 32.375, 119.4375);
		waitFor(() -> map.getOverlays().size() == 2);
		assertEquals(32375000, map.getController().center.getLatitudeE6());
		assertEquals(119437500, map.getController().center.getLongitudeE6());
		// buttons and places are parallel arrays: clicking buttons[i] must leave a MyPoiOverlay at
		// index 0 whose titles, joined by commas, equal places[i]; the first button finds two
		// places.
		int[] buttons = { R.id.jyzBtn, R.id.wxzBtn, R.id.tccBtn, R.id.yhBtn, R.id.fdBtn, R.id.zsBtn, R.id.hyscBtn };
		String[] places = { "文昌路加油站,江阳路加油站", "运河汽车维修站", "火车站停车场", "文昌中路银行网点", "运河饭店", "东关旅社",
				"扬州货运市场" };
		for (int i = 0; i < buttons.length; i++) {
			around.findViewById(buttons[i]).performClick();
			String want = places[i];
			// want is copied into a local so the lambda can capture it, because i changes on each
			// pass.
			waitFor(() -> map.getOverlays().get(0) instanceof MyPoiOverlay && want.equals(titles(map)));
			// After every click, only the clicked button has white text; all the others are black.
			for (int b : buttons)
				assertEquals(b == buttons[i] ? Color.WHITE : Color.BLACK, ((Button) around.findViewById(b)).getCurrentTextColor());
		}
		// After the last search, the centre is the same object as the point of the first result
		// item.
		assertSame(((MyPoiOverlay) map.getOverlays().get(0)).getItem(0).getPoint(), map.getController().center);
	}

	@Test
	public void historyDrawsTheSeededTrackAndPlayMovesTheCarUntilStop() throws Exception {
		CarHistoryInMap history = history("浙A60002");
		// More than two items means the track has loaded; for this seeded plate that gives four
		// track points and eight items.
		waitFor(() -> history.mOverlay.items.size() > 2);
		GeoPoint[] track = history.linePoints;
		List<OverlayItem> items = history.mOverlay.items;
		assertEquals(4, track.length);
		assertEquals(track.length + 4, items.size());
		// Item 2 is the first track row, whose title starts with its time; the last two items mark
		// the first and the last track point.
		assertTrue(items.get(2).getTitle().startsWith("当前时间:2024-05-07 08:00:00"));
		assertEquals("起点位置", items.get(items.size() - 2).getTitle());
		assertSame(track[0], items.get(items.size() - 2).getPoint());
		assertSame(track[track.length - 1], items.get(items.size() - 1).getPoint());
		// The loop keeps the last GraphicsOverlay in the list, which must hold exactly one
		// polyline built from the same track array.
		GraphicsOverlay line = null;
		for (Object layer : ((MapView) history.findViewById(R.id.map)).getOverlays())
			if (layer instanceof GraphicsOverlay) line = (GraphicsOverlay) layer;
		assertEquals(1, line.graphics.size());
		assertEquals("polyline", line.graphics.get(0).geometry.shape);
		assertArrayEquals(track, line.graphics.get(0).geometry.points);
		Set<Thread> steps = new HashSet<>();
		// carItem is replaced by a subclass that records the thread of each setGeoPoint call, so
		// the test can check that every move runs on the main looper.
		history.carItem = new OverlayItem(history.carItem.getPoint(), "车辆移动图标", "") {
			@Override
			public void setGeoPoint(GeoPoint point) {
				steps.add(Thread.currentThread());
				super.setGeoPoint(point);
			}
		};
		history.findViewById(R.id.playBtn).performClick();
		// Play puts the car on the first track point at once; each further second of idling on the
		// main looper may step it, until it reaches track[1].
		waitFor(() -> history.carItem.getPoint() == track[0]);
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return history.carItem.getPoint() == track[1];
		});
		// After stop, five more idle seconds must leave the car where it was, which shows that
		// stop cancels the pending steps.
		history.findViewById(R.id.stopBtn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertSame(track[1], history.carItem.getPoint());
		assertEquals(Set.of(Looper.getMainLooper().getThread()), steps);
	}

	@Test
	public void poiSearchMatchesTheCitysPlacesOfTheKeywordOnly() throws Exception {
		// A city with a different set of seeded places; the finally block puts the default back
		// because the field is static.
		CityGeocoder.city = "南京";
		try {
			AroundActivity around = open(AroundActivity.class, null);
			MapView map = around.findViewById(R.id.map);
			// The service is built directly, without AutoStartActivity; the screen still takes its
			// first fix from it.
			fix(Robolectric.buildService(GpsService.class).create().get(), 32.0625, 118.8125);
			waitFor(() -> map.getOverlays().size() == 2);
			around.findViewById(R.id.jyzBtn).performClick();
			waitFor(() -> map.getOverlays().get(0) instanceof MyPoiOverlay);
			assertEquals("中央路加油站", titles(map));
			around.findViewById(R.id.wxzBtn).performClick();
			// The second button finds nothing in this city: a toast is shown and the earlier
			// result layer stays as it was.
			waitFor(() -> "抱歉，未找到结果".equals(ShadowToast.getTextOfLatestToast()));
			assertEquals("中央路加油站", titles(map));
		} finally {
			CityGeocoder.city = "扬州市";
		}
	}

	@Test
	public void trackPointsComeOldestFirstInMicrodegreesAndNoTrackRefusesPlay() throws Exception {
		// Two plates are seeded: CLT1 has two rows inserted newest first, to check the sort, and
		// CLT2's only row has an empty latitude.
		server.rows("vehicle").add(Map.of("clbh", "CLT1", "cphm", "苏KT0001"));
		server.rows("vehicle").add(Map.of("clbh", "CLT2", "cphm", "苏KT0002"));
		server.rows("track").add(Map.of("clbh", "CLT1", "lat", "32.0000019", "lng", "-119.4999995", "createtime", "2024-05-06 10:01:00"));
		server.rows("track").add(Map.of("clbh", "CLT1", "lat", "31.5", "lng", "119.25", "createtime", "2024-05-06 10:00:00"));
		server.rows("track").add(Map.of("clbh", "CLT2", "lat", "", "lng", "119.25", "createtime", "2024-05-06 10:00:00"));
		CarHistoryInMap history = history("苏KT0001");
		waitFor(() -> history.mOverlay.items.size() > 2);
		assertEquals(2, history.linePoints.length);
		assertPoint(31500000, 119250000, history.linePoints[0]);
		// Scaling truncates toward zero: 32.0000019 gives 32000001.9, kept as 32000001, and
		// -119.4999995 gives -119499999.5, kept as -119499999.
		assertPoint(32000001, -119499999, history.linePoints[1]);
		// The map centres on the oldest point, not the latest.
		assertPoint(31500000, 119250000, ((MapView) history.findViewById(R.id.map)).getController().center);
		// Neither a plate whose only row has no latitude nor an unknown plate has a usable track;
		// both must show the same toast and refuse to play.
		String[] noTrack = { "苏KT0002", "苏KT9999" };
		for (int i = 0; i < noTrack.length; i++) {
			CarHistoryInMap none = history(noTrack[i]);
			// The toast count is cumulative: the first history screen showed none, so after pass i
			// exactly i + 1 toasts have appeared.
			int toasts = i + 1;
			waitFor(() -> ShadowToast.shownToastCount() == toasts);
			assertEquals("没有历史GPS数据", ShadowToast.getTextOfLatestToast());
			none.findViewById(R.id.playBtn).performClick();
			// The dialog texts are passed as the failure message, so a failing run shows what the
			// dialog said.
			assertTrue(dialogTexts(), dialogTexts().contains("该订单还未上报GPS数据!"));
		}
	}

	/** Opens the track screen as an order row's 历史 button does. */
	static CarHistoryInMap history(String plate) {
		return open(CarHistoryInMap.class, new Intent().putExtra("carId", plate).putExtra("cllxr", "赵师傅")
				.putExtra("cllxhm", "13700000001"));
	}

	/** Gives the device's GPS a position. */
	static void fix(GpsService gps, double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		// The fix goes through the shadow of the service's own LocationManager, so the listeners
		// the app registered there receive it.
		shadowOf((LocationManager) gps.getSystemService(LocationManager.class)).simulateLocation(location);
	}

	/** The place names on the map's result layer, comma-separated. */
	static String titles(MapView map) {
		StringBuilder out = new StringBuilder();
		// Assumes index 0 is an ItemizedOverlay and reads its items in insertion order.
		for (OverlayItem item : ((ItemizedOverlay<?>) map.getOverlays().get(0)).items)
			out.append(out.length() > 0 ? "," : "").append(item.getTitle());
		return out.toString();
	}

	static void assertPoint(int latitudeE6, int longitudeE6, GeoPoint point) {
		assertEquals(latitudeE6, point.getLatitudeE6());
		assertEquals(longitudeE6, point.getLongitudeE6());
	}
}
