package com.ralleZa.TaipeiBusLibrary;

import static com.ralleZa.TaipeiBusLibrary.BusLineJobsTest.items;
import static com.ralleZa.TaipeiBusLibrary.BusLineJobsTest.page;
import static com.ralleZa.TaipeiBusLibrary.BusLineJobsTest.stops;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The Taichung app (com.ralleZa.tcbus, run by the pom's tcbus execution): a line's arrivals from
 * the Taichung feed, the online lookup with c=tc, the Taichung YouBike list and the start-up
 * update of favourites (updateTCLine).
 */
@RunWith(RobolectricTestRunner.class)
public class TaichungAppTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
		AppRun.locate(24.1616, 120.6469);
	}

	@After
	public void tearDown() {
		AppRun.leave(server);
	}

	/** 公車路線 → 3 → 300 → tablevc: both directions from the EstimateTime JSON (plist "301", useapi "2"). */
	@Test
	public void lineArrivalsFromTaichungFeed() {
		rootvc root = home();
		assertEquals("台中公車", root.lblnavtitle.getText().toString());
		linevc lv = openSearch(root);
		AppRun.press(lv, "3");
		assertEquals(Arrays.asList("300 台中車站 - 靜宜大學"), items(lv.findViewById(R.id.tblview)));
		tablevc tv = Robolectric.buildActivity(tablevc.class, tap(lv, 0)).setup().get();
		assertEquals("300", tv.lblnavtitle.getText().toString());
		assertEquals(Arrays.asList("往 靜宜大學", "往 台中車站"), AppRun.texts(tv.findViewById(R.id.tab)));
		assertTrue(AppRun.waitUntil(() -> stops(page(tv, 0)).size() == 5 && stops(page(tv, 1)).size() == 5, 8000));
		assertEquals(Arrays.asList("進站中 台中車站", "4分 科博館", "將到站 臺中市政府", "3分 秋紅谷", "25分 靜宜大學"), stops(page(tv, 0)));
		assertEquals(Arrays.asList("14:30 靜宜大學", "-- 秋紅谷", "6分 臺中市政府", "10分 科博館", "末班駛離 台中車站"), stops(page(tv, 1)));
	}

	/** 5 has no local line: the lookup asks with c=tc and lists 58, which opens as a Taichung line. */
	@Test
	public void onlineLookupAsksForTaichungLines() {
		linevc lv = openSearch(home());
		AppRun.press(lv, "5");
		assertTrue(AppRun.waitUntil(() -> items(lv.findViewById(R.id.tblview)).equals(Arrays.asList("58 台中車站 - 東海大學")), 5000));
		Intent open = tap(lv, 0);
		assertEquals("tc", open.getBundleExtra("nd0").getString("city"));
		assertEquals("東海大學", open.getBundleExtra("nd1").getString("linefrom"));
	}

	/** 公共單車 → bikevc: the stations of the Taichung YouBike page, nearest first. */
	@Test
	public void youBikeStationsFromTaichungSource() {
		ListView list = bikeList(home());
		assertTrue(AppRun.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 10000));
		assertEquals(Arrays.asList("站名 可借 可還", "臺中市政府 12 28 53公尺 2/1 14:02", "秋紅谷 7 23 907公尺 2/1 14:01",
				"國立自然科學博物館 31 19 2.0公里 2/1 14:02"), AppRun.rows(list));
	}

	/**
	 * A user of the version before the renaming starts the app: their favourites still hold line
	 * 160's old name and ends, and the plist's UpdateLineNameFromTO (1) is above the stored 0.
	 */
	@Test
	public void startUpUpdatesFavouriteLineNames() throws Exception {
		ApplicationBanner app = (ApplicationBanner) RuntimeEnvironment.getApplication();
		SettingHelper db = new SettingHelper(app);
		if (db.copyDBNeeded)
			db.createDataBase();
		db.openDataBase();
		db.execute("CREATE TABLE IF NOT EXISTS linefav (city text,dir text,dirid text,hitcount numeric,linefrom text,lineid text,linename text, lineto text, otherdir text, otherdirid text, otherlinefrom text,otherlineto text)");
		db.execute("insert into linefav values ('tc','','0',1,'干城站','160','160區','僑光科大','','1','僑光科大','干城站')");
		db.execute("insert into favh (oid,favname) values (1,'上學')");
		db.execute("insert into favd (favid,oid,city,dirid,lineid,linename,linefrom,lineto,st) values (1,1,'tc','1','160','160區','僑光科大','干城站','臺中市政府')");
		db.close();
		app.appndeditor.putInt("UpdateLineNameFromTO", 0).commit();

		// the process starts again: the Application's start-up runs on the data above
		app.onCreate();
		assertEquals(1, app.appnd.getInt("UpdateLineNameFromTO", 0));
		linevc lv = openSearch(home());
		assertEquals(Arrays.asList("160 干城站 - 逢甲大學"), items(lv.favvc.tblview));
		db = new SettingHelper(app);
		Bundle fav = db.querybundle("select * from favd").get(0);
		db.close();
		assertEquals("160 逢甲大學 干城站", fav.getString("linename") + " " + fav.getString("linefrom") + " " + fav.getString("lineto"));
	}

	// ---- helpers (KaohsiungAppTest uses them too) ----

	static rootvc home() {
		return Robolectric.buildActivity(rootvc.class).setup().get();
	}

	/** rootvc 公車路線 → linevc, once the route database check it starts has ended. */
	static linevc openSearch(rootvc root) {
		root.findViewById(R.id.btnsearch).performClick();
		linevc lv = Robolectric.buildActivity(linevc.class, shadowOf(root).getNextStartedActivity()).setup().get();
		ApplicationBanner app = (ApplicationBanner) lv.getApplication();
		assertTrue(AppRun.waitUntil(() -> app.dbtask.getStatus() == AsyncTask.Status.FINISHED, 10000));
		return lv;
	}

	/** rootvc 公共單車 → bikevc; its station list. */
	static ListView bikeList(rootvc root) {
		root.findViewById(R.id.btnbike).performClick();
		bikevc bike = Robolectric.buildActivity(bikevc.class, shadowOf(root).getNextStartedActivity()).setup().get();
		return bike.findViewById(R.id.tblview);
	}

	static Intent tap(linevc lv, int row) {
		shadowOf((ListView) lv.findViewById(R.id.tblview)).performItemClick(row);
		return shadowOf(lv).getNextStartedActivity();
	}
}
