package com.ralleZa.TaipeiBusLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;

/** Bike stations: rootvc 公共單車 → bikevc (Taipei and New Taipei YouBike lists, map markers). */
@RunWith(RobolectricTestRunner.class)
public class BikeJobsTest {
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = AppRun.server();
		AppRun.locate(AppRun.LAT, AppRun.LNG);
	}

	@After
	public void stop() {
		AppRun.leave(server);
	}

	@Test
	public void stationsNearestFirstAndRowCentresMap() {
		List<Runnable> started = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			started.add(r);
			AsyncTask.THREAD_POOL_EXECUTOR.execute(r);
		});
		bikevc bike = open(Robolectric.buildActivity(rootvc.class).setup().get()).get();
		ListView list = bike.findViewById(R.id.tblview);
		assertTrue(AppRun.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10, 10000));
		// both cities' stations, nearest first: bikes, empty docks, distance, update time
		List<String> rows = AppRun.rows(list);
		assertEquals("站名 可借 可還", rows.get(0));
		assertEquals("台北市政府 40 0 142公尺 2/1 14:03", rows.get(1));
		assertEquals("市民廣場 23 37 218公尺 2/1 14:01", rows.get(2));
		assertEquals("捷運頂溪站(1號出口) 44 6 5.5公里 2/1 14:02", rows.get(6));
		assertEquals("捷運府中站(1號出口) 17 21 11.0公里 2/1 14:01", rows.get(9));

		// a row centres the map on its station, whose marker opens its window
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(25.0360361, centre(bike).latitude, 5e-4);
		assertEquals(121.5623982, centre(bike).longitude, 5e-4);
		assertEquals(List.of("台北市政府", "市民廣場 [市府路/松壽路(西北側)]"), pins(bike.arrpin));
		// at the reply's coordinates, all digits kept
		assertEquals(121.5623982, bike.arrpin.get(1).getPosition().longitude, 0);

		// the timer's next tick within 30 s only re-reads the stored stations
		int fetches = started.size();
		bike.reloadHandler.sendEmptyMessage(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(fetches, started.size());
		assertEquals(rows, AppRun.rows(list));
	}

	/** Fault bikevc:338: the test of the raw corners removed and redrew every marker on each camera move. */
	@Test
	public void markersStillInViewStayWhenTheMapMoves() {
		bikevc bike = open(Robolectric.buildActivity(rootvc.class).setup().get()).get();
		ListView list = bike.findViewById(R.id.tblview);
		assertTrue(AppRun.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 10, 10000));
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		Marker cityHall = bike.arrpin.get(0);
		assertEquals("台北市政府", cityHall.getTitle());

		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(bike.arrpin.contains(cityHall));
		assertTrue(cityHall.isInfoWindowShown());
	}

	/** Fault bikevc:122-145: conn1/conn2/conn3 were never assigned, so a city's fetches could overlap. */
	@Test
	public void comingBackWhileFetchingStartsNoSecondFetch() {
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();
		int before = held.size();
		ActivityController<bikevc> bike = open(root);
		// the timer's first tick fetches both cities, which stay in flight
		assertTrue(AppRun.waitUntil(() -> held.size() == before + 2, 5000));
		bike.pause().resume();
		AppRun.waitUntil(() -> false, 500);
		assertEquals(before + 2, held.size());
	}

	/** rootvc's 公共單車 button, then the screen it starts. */
	private static ActivityController<bikevc> open(rootvc root) {
		root.findViewById(R.id.btnbike).performClick();
		Intent started = shadowOf(root).getNextStartedActivity();
		assertEquals(bikevc.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(bikevc.class, started).setup();
	}

	private static List<String> pins(List<Marker> pins) {
		List<String> out = new ArrayList<>();
		for (Marker m : pins)
			out.add(m.getTitle() + (m.isInfoWindowShown() ? " [" + m.getSnippet() + "]" : ""));
		return out;
	}

	private static LatLng centre(bikevc bike) {
		GoogleMap[] m = new GoogleMap[1];
		bike.mapfm.getMapAsync(g -> m[0] = g);
		AppRun.waitUntil(() -> m[0] != null, 2000);
		View v = bike.mapfm.getView();
		int w = v.getWidth() > 0 ? v.getWidth() : 1080, h = v.getHeight() > 0 ? v.getHeight() : 1920;
		return m[0].getProjection().fromScreenLocation(new Point(w / 2, h / 2));
	}
}
