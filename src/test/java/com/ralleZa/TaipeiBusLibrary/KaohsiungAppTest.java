package com.ralleZa.TaipeiBusLibrary;

import static com.ralleZa.TaipeiBusLibrary.TaichungAppTest.bikeList;
import static com.ralleZa.TaipeiBusLibrary.TaichungAppTest.home;
import static com.ralleZa.TaipeiBusLibrary.BusLineJobsTest.items;
import static com.ralleZa.TaipeiBusLibrary.TaichungAppTest.openSearch;
import static com.ralleZa.TaipeiBusLibrary.BusLineJobsTest.page;
import static com.ralleZa.TaipeiBusLibrary.BusLineJobsTest.stops;
import static com.ralleZa.TaipeiBusLibrary.TaichungAppTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * The Kaohsiung app (com.ralleZa.ksbus, run by the pom's ksbus execution): a line's arrivals
 * from the Kaohsiung feed (api3key), the online lookup with c=ks, the C-Bike station page; then
 * the fault of the C-Bike parser's update time.
 */
@RunWith(RobolectricTestRunner.class)
public class KaohsiungAppTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
		AppRun.locate(22.6202, 120.3124);
	}

	@After
	public void tearDown() {
		AppRun.leave(server);
	}

	/** 公車路線 → 2 → 248 → tablevc: both directions from the api3key JSON. */
	@Test
	public void lineArrivalsFromKaohsiungFeed() {
		rootvc root = home();
		assertEquals("高雄公車", root.lblnavtitle.getText().toString());
		linevc lv = openSearch(root);
		AppRun.press(lv, "2");
		assertEquals(Arrays.asList("248 高雄車站 - 鳳山"), items(lv.findViewById(R.id.tblview)));
		tablevc tv = Robolectric.buildActivity(tablevc.class, tap(lv, 0)).setup().get();
		assertEquals(Arrays.asList("往 鳳山", "往 高雄車站"), AppRun.texts(tv.findViewById(R.id.tab)));
		assertTrue(AppRun.waitUntil(() -> stops(page(tv, 0)).size() == 4 && stops(page(tv, 1)).size() == 4, 8000));
		assertEquals(Arrays.asList("進站中 高雄車站", "5分 文化中心", "將到站 五塊厝", "12分 鳳山"), stops(page(tv, 0)));
		assertEquals(Arrays.asList("15:10 鳳山", "-- 五塊厝", "8分 文化中心", "末班駛離 高雄車站"), stops(page(tv, 1)));
	}

	/** 綠 has no local line: the lookup asks with c=ks and lists 綠1, which opens as a Kaohsiung line. */
	@Test
	public void onlineLookupAsksForKaohsiungLines() {
		linevc lv = openSearch(home());
		AppRun.press(lv, "綠");
		assertTrue(AppRun.waitUntil(() -> items(lv.findViewById(R.id.tblview)).equals(Arrays.asList("綠1 捷運凹子底站 - 澄清湖")), 5000));
		Intent open = tap(lv, 0);
		assertEquals("ks", open.getBundleExtra("nd0").getString("city"));
		assertEquals("1011", open.getBundleExtra("nd0").getString("lineid"));
	}

	/** 公共單車 → bikevc: the C-Bike page's stations, nearest first; a row opens its marker with the address after the district. */
	@Test
	public void cBikeStationsFromTheStationPage() {
		ListView list = bikeList(home());
		assertTrue(AppRun.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 10000));
		List<String> rows = AppRun.rows(list);
		assertEquals("站名 可借 可還", rows.get(0));
		assertTrue(rows.get(1), rows.get(1).startsWith("文化中心站 5 10"));
		assertTrue(rows.get(2), rows.get(2).startsWith("捷運三多商圈站 0 30"));
		assertTrue(rows.get(3), rows.get(3).startsWith("捷運中央公園站 8 22"));

		bikevc bike = (bikevc) list.getContext();
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> open = new ArrayList<>();
		for (Marker m : bike.arrpin)
			if (m.isInfoWindowShown())
				open.add(m.getTitle() + " " + m.getSnippet());
		assertEquals(Arrays.asList("文化中心站 五福一路"), open);
	}

	/**
	 * Fault bikevc.java:465: the C-Bike parser stored mday as epoch seconds, which the list reads as
	 * yyyyMMddHHmmss. Beside 捷運中央公園站, whose page coordinates (22.6242,120.3013) are 24 m away.
	 */
	@Test
	public void cBikeRowsShowDistanceAndUpdateTime() {
		AppRun.locate(22.6244, 120.3014);
		ListView list = bikeList(home());
		assertTrue(AppRun.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 10000));
		List<String> rows = AppRun.rows(list);
		assertTrue(rows.get(1), rows.get(1).matches("捷運中央公園站 8 22 24公尺 \\d+/\\d+ \\d\\d:\\d\\d"));
		assertTrue(rows.get(3), rows.get(3).matches("文化中心站 5 10 1\\.6公里 \\d+/\\d+ \\d\\d:\\d\\d"));
	}
}
