package com.ralleZa.TaipeiBusLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.UnaryOperator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Bus line jobs (issue 5): search a line, a line's stops with real-time arrivals, the lines
 * through a stop, saving stops to a group, a group's live board; then the two listcell faults.
 */
@RunWith(RobolectricTestRunner.class)
public class BusLineJobsTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
		AppRun.locate(AppRun.LAT, AppRun.LNG);
		// A device always has an ANDROID_ID; Robolectric leaves it null, and listcell reads it
		// before every New Taipei request.
		Application app = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
	}

	@After
	public void tearDown() {
		AppRun.leave(server);
	}

	// ---- jobs ----

	/** Job 1: keypad prefixes, 其他, clear → frequently searched lines (long-press 刪除), online lookup. */
	@Test
	public void searchLine() {
		linevc lv = openSearch(home());
		AppRun.press(lv, "3");
		assertEquals(Arrays.asList("307 市府站 - 西門站"), lines(lv));
		AppRun.press(lv, "紅");
		assertEquals(Arrays.asList("紅30 松山車站 - 世貿中心"), lines(lv));
		AppRun.press(lv, "其他");
		assertEquals(Arrays.asList("市民小巴1 捷運劍潭站 - 天母"), lines(lv));

		AppRun.press(lv, "清除", "9");
		assertEquals(Arrays.asList("935 板橋車站 - 松山車站"), lines(lv));
		ListView list = lv.findViewById(R.id.tblview);
		shadowOf(list).performItemClick(0);
		assertEquals("935", shadowOf(lv).getNextStartedActivity().getBundleExtra("nd0").getString("linename"));
		AppRun.press(lv, "清除");
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(Arrays.asList("935 板橋車站 - 松山車站"), items(lv.favvc.tblview));
		contextItem(lv.favvc.tblview, 0, "刪除");
		assertEquals(Arrays.asList(), items(lv.favvc.tblview));

		// no local line: the lookup answers (New Taipei 綠1)
		AppRun.press(lv, "綠");
		assertTrue(AppRun.waitUntil(() -> lines(lv).equals(Arrays.asList("綠1 板橋車站 - 忠孝復興")), 5000));
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(lv).getNextStartedActivity();
		assertEquals("newtaipei", open.getBundleExtra("nd0").getString("city"));
		assertEquals("板橋車站", open.getBundleExtra("nd1").getString("lineto"));
		// the footer asks the lookup even with a local match
		AppRun.press(lv, "清除", "3");
		assertEquals(Arrays.asList("307 市府站 - 西門站"), lines(lv));
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		assertTrue(AppRun.waitUntil(() -> lines(lv).equals(
				Arrays.asList("307 市府站 - 西門站", "紅30 松山車站 - 世貿中心", "935 板橋車站 - 松山車站")), 5000));
	}

	/** Job 2: a line's stops per direction from the 5284 page (307) and the New Taipei pages (F101), refreshed. */
	@Test
	public void lineStopsWithArrivals() throws Exception {
		linevc lv = openSearch(home());
		AppRun.press(lv, "3");
		ActivityController<tablevc> c = Robolectric.buildActivity(tablevc.class, tap(lv, 0)).setup();
		tablevc tv = c.get();
		assertEquals("307", tv.lblnavtitle.getText().toString());
		View tabs = tv.findViewById(R.id.tab);
		assertEquals(Arrays.asList("往 西門站", "往 市府站"), AppRun.texts(tabs));
		assertTrue(AppRun.waitUntil(() -> stops(page(tv, 0)).size() == 6 && stops(page(tv, 1)).size() == 6, 8000));
		assertEquals(Arrays.asList("進站中 市府站", "3分 國父紀念館", "6分 忠孝敦化", "將到站 忠孝復興", "5分 台北車站", "9分 西門站"),
				stops(page(tv, 0)));
		((ViewGroup) ((ViewGroup) tabs).getChildAt(0)).getChildAt(1).performClick();
		assertEquals(1, ((android.support.v4.view.ViewPager) tv.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(Arrays.asList("14:20 西門站", "未發車 台北車站", "1分 忠孝復興", "4分 忠孝敦化", "7分 國父紀念館", "10分 市府站"),
				stops(page(tv, 1)));

		// the poller fetches again: back on the screen, the page's new estimate shows
		Path reply = new File(System.getProperty("standin.dir", "target/standin"), "pda.5284.com.tw/MQS/businfo2.jsp?routename=307").toPath();
		byte[] before = Files.readAllBytes(reply);
		try {
			Files.write(reply, new String(before, StandardCharsets.UTF_8).replace(">3分<", ">2分<").getBytes(StandardCharsets.UTF_8));
			c.pause().resume();
			assertTrue(AppRun.waitUntil(() -> stops(page(tv, 0)).contains("2分 國父紀念館"), 5000));
		} finally {
			Files.write(reply, before);
		}

		AppRun.press(lv, "清除", "F");
		tablevc f101 = Robolectric.buildActivity(tablevc.class, tap(lv, 0)).setup().get();
		assertEquals(Arrays.asList("往 台北101"), AppRun.texts(f101.findViewById(R.id.tab)));
		assertTrue(AppRun.waitUntil(() -> items(page(f101, 0)).size() == 5 && items(page(f101, 0)).get(2).contains("FAB"), 8000));
		assertEquals(Arrays.asList("末班已過 板橋車站", "末班已過 中正紀念堂", "將到站 忠孝復興 FAB-1011", "交管不停 市政府", "9分 台北101"),
				items(page(f101, 0)));
	}

	/** Job 3: tap a stop of a searched line → its lines grouped by next stop; switch and order, remembered. */
	@Test
	public void linesThroughStop() {
		tablevc tv = lineFromSearch("2");
		listbystgroupvc g = Robolectric.buildActivity(listbystgroupvc.class, tapStop(tv, "市政府")).setup().get();
		assertEquals("市政府", g.lblnavtitle.getText().toString());
		ListView list = g.findViewById(R.id.tblview);
		Switch sw = g.findViewById(R.id.sw);
		assertFalse(sw.isChecked());
		waitLoaded(list);
		assertEquals(Arrays.asList("經 國父紀念館 20 . 往中正紀念堂 進站中", "935 . 往板橋車站 未發車"), items(list));

		sw.performClick();
		assertEquals(9, items(list).size());
		waitLoaded(list);
		List<String> all = items(list);
		assertEquals(Arrays.asList("經 國父紀念館 20 . 往中正紀念堂 進站中", "935 . 往板橋車站 未發車",
				"經 信義行政中心 紅30 . 往世貿中心 未發車", "經 台北101 F101 . 往台北101 交管不停"), all.subList(0, 4));
		assertEquals("經 市府站 20 . 往松山車站 3分", all.get(4));
		assertEquals("621 . 往松山車站 未發車", all.get(7));
		assertEquals("經 忠孝復興 621 . 往台北車站 1分 12分", all.get(8));

		Button order = g.findViewById(R.id.btnorderby);
		assertEquals("按路線名稱", order.getText().toString());
		order.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("按到站先後", order.getText().toString());
		assertEquals(Arrays.asList("經 市府站 20 . 往松山車站 3分", "621 . 往松山車站 未發車", "935 . 往松山車站 6分 12分", "紅30 . 往松山車站 6分"),
				items(list).subList(4, 8));

		// both are remembered the next time a stop is tapped
		Intent again = tapStop(tv, "市政府");
		assertTrue(again.getBooleanExtra("initSwitchStatus", false));
		listbystgroupvc g2 = Robolectric.buildActivity(listbystgroupvc.class, again).setup().get();
		assertTrue(((Switch) g2.findViewById(R.id.sw)).isChecked());
		assertEquals("按到站先後", ((Button) g2.findViewById(R.id.btnorderby)).getText().toString());
		assertEquals(9, items((ListView) g2.findViewById(R.id.tblview)).size());
	}

	/** Job 4: 加入群組 → tick → 加入 → a new group named after the stop, then the same group without duplicates. */
	@Test
	public void saveStopsToGroup() {
		tablevc tv = lineFromSearch("2");
		listbystgroupvc g = Robolectric.buildActivity(listbystgroupvc.class, tapStop(tv, "市政府")).setup().get();
		ListView list = g.findViewById(R.id.tblview);
		waitLoaded(list);

		g.findViewById(R.id.btnaddtogroup).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++)
			assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.cb).getVisibility());
		tick(list, "935 . 往板橋車站");
		g.findViewById(R.id.btnsave).performClick();
		assertEquals(Arrays.asList("新增一個群組"), groupChoices());
		chooseGroup("新增一個群組");
		assertEquals("已新增至首頁群組 市政府", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, g.findViewById(R.id.btnaddtogroup).getVisibility());

		g.findViewById(R.id.btnaddtogroup).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		tick(list, "935 . 往板橋車站");
		tick(list, "20 . 往中正紀念堂");
		g.findViewById(R.id.btnsave).performClick();
		assertEquals(Arrays.asList("市政府", "新增一個群組"), groupChoices());
		chooseGroup("市政府");
		assertEquals("已新增至首頁群組 市政府", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("20|0|市政府", "935|1|市政府"),
				query("select linename||'|'||dirid||'|'||st as r from favd where favid=(select uid from favh where favname='市政府') order by linename"));
	}

	/** Job 5: a group on rootvc → listvc sorted by estimate; 刪除, btnadd → linevc, a stop → tablevc at that stop. */
	@Test
	public void groupLiveBoard() throws Exception {
		group("上班", "('taipei','0','10307','307','市府站','西門站','國父紀念館')", "('taipei','0','10020','20','松山車站','中正紀念堂','市政府')",
				"('newtaipei','0','16935','935','板橋車站','松山車站','市政府')", "('newtaipei','0','16101','F101','板橋車站','台北101','市政府')");
		rootvc root = home();
		shadowOf((ListView) root.findViewById(R.id.tblview)).performItemClick(0);
		listvc board = Robolectric.buildActivity(listvc.class, shadowOf(root).getNextStartedActivity()).setup().get();
		assertEquals("上班", board.lblnavtitle.getText().toString());
		ListView list = board.findViewById(R.id.tblview);
		waitLoaded(list);
		assertEquals(Arrays.asList("20 往 中正紀念堂 市政府 進站中", "307 往 西門站 國父紀念館 車在 市府站 3分",
				"935 往 松山車站 市政府 車在 忠孝復興 6分 12分", "F101 往 台北101 市政府 交管不停"), items(list));

		contextItem(list, 0, "刪除");
		waitLoaded(list);
		assertEquals(3, items(list).size());
		assertEquals(Arrays.asList("307", "935", "F101"), query("select linename as r from favd order by linename"));

		board.findViewById(R.id.btnadd).performClick();
		assertEquals(linevc.class.getName(), shadowOf(board).getNextStartedActivityForResult().intent.getComponent().getClassName());

		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(board).getNextStartedActivity();
		assertEquals("國父紀念館", open.getBundleExtra("nd0").getString("st"));
		tablevc tv = Robolectric.buildActivity(tablevc.class, open).setup().get();
		assertTrue(AppRun.waitUntil(() -> stops(page(tv, 0)).size() == 6, 8000));
		ListView stops = page(tv, 0);
		View row = stops.getAdapter().getView(1, null, stops);
		assertEquals(Arrays.asList("3分", "國父紀念館"), AppRun.texts(row).subList(0, 2));
		assertEquals(Boolean.TRUE, row.getTag(R.string.adapterselected));
	}

	// ---- faults ----

	/** listcell.java:249: the 5284 time cell's end marker must come from plist key "14", not "13". */
	@Test
	public void taipeiTimeEndMarkerFromKey14() throws Exception {
		// a key plist that names the time markers itself (the defaults' values)
		keyPlist(p -> p.replace("<key>5284arr2</key><dict/>",
				"<key>5284arr2</key><dict><key>13</key><string>&lt;td align=center nowrap&gt;</string><key>14</key><string>&lt;</string></dict>"));

		tablevc tv = lineFromSearch("3");
		assertTrue(AppRun.waitUntil(() -> stops(page(tv, 0)).size() == 6, 5000));
		assertEquals("3分 國父紀念館", stops(page(tv, 0)).get(1));
	}

	/** listcell.java:1338: a key plist without the 5284 page URL (key "55") reads the built-in one. */
	@Test
	public void taipeiPageUrlDefaultsWithoutKey55() throws Exception {
		keyPlist(p -> p.replaceAll("<key>55</key><string>[^<]*</string>", ""));
		tablevc tv = lineFromSearch("3");
		assertTrue(AppRun.waitUntil(() -> stops(page(tv, 0)).size() == 6, 5000));
		assertEquals("3分 國父紀念館", stops(page(tv, 0)).get(1));
	}

	/** tablevc.java:128: tapping 台北101 on 紅30, where F101 ends, opens the lines through it. */
	@Test
	public void stopWhereAnotherLineEnds() {
		tablevc tv = lineFromSearch("紅");
		listbystgroupvc g = Robolectric.buildActivity(listbystgroupvc.class, tapStop(tv, "台北101")).setup().get();
		ListView list = g.findViewById(R.id.tblview);
		waitLoaded(list);
		assertTrue(items(list).toString(), items(list).get(0).startsWith("經 世貿中心 紅30 . 往世貿中心"));
	}

	/** linevc.java:179: while the lookup for a search with no local rows runs, the rows of the search before are gone. */
	@Test
	public void searchWithoutLocalRowsDropsOldRows() {
		linevc lv = openSearch(home());
		AppRun.press(lv, "3");
		assertEquals(Arrays.asList("307 市府站 - 西門站"), lines(lv));
		CountDownLatch slow = new CountDownLatch(1); // the lookup waits behind this task, as for a slow server
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				slow.await();
			} catch (InterruptedException e) {
			}
		});
		try {
			AppRun.press(lv, "8");
			assertEquals(0, lines(lv).size());
		} finally {
			slow.countDown();
		}
	}

	/** listcell newtaipei2017: a New Taipei bus at the stop (進站中) counts as 0, sorts first and keeps its next bus. */
	@Test
	public void newTaipeiBusAtStopSortsFirst() throws Exception {
		group("回家", "('taipei','0','10307','307','市府站','西門站','國父紀念館')", "('newtaipei','0','16935','935','板橋車站','松山車站','忠孝復興')");
		rootvc root = home();
		shadowOf((ListView) root.findViewById(R.id.tblview)).performItemClick(0);
		listvc board = Robolectric.buildActivity(listvc.class, shadowOf(root).getNextStartedActivity()).setup().get();
		ListView list = board.findViewById(R.id.tblview);
		waitLoaded(list);
		assertEquals(Arrays.asList("935 往 松山車站 忠孝復興 進站中 6分", "307 往 西門站 國父紀念館 車在 市府站 3分"), items(list));
	}

	// ---- helpers ----

	/** The app's key plist as changed here, read by the next screen and not fetched again for a minute. */
	private static void keyPlist(UnaryOperator<String> change) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try (InputStream in = app.getAssets().open("key.plist")) {
			String plist = change.apply(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			Files.write(new File(app.getFilesDir(), "key.plist").toPath(), plist.getBytes(StandardCharsets.UTF_8));
		}
		((ApplicationBanner) app).appndeditor.putLong("lastupdateplist", System.currentTimeMillis()).commit();
	}

	private static rootvc home() {
		return Robolectric.buildActivity(rootvc.class).setup().get();
	}

	/** rootvc 公車路線 → linevc, once the route database update it starts has ended. */
	private static linevc openSearch(rootvc root) {
		root.findViewById(R.id.btnsearch).performClick();
		linevc lv = Robolectric.buildActivity(linevc.class, shadowOf(root).getNextStartedActivity()).setup().get();
		ApplicationBanner app = (ApplicationBanner) lv.getApplication();
		assertTrue(AppRun.waitUntil(() -> app.dbtask.getStatus() == AsyncTask.Status.FINISHED, 10000));
		return lv;
	}

	/** Searches with the keys, taps the first line and opens its tablevc with the stops loaded. */
	private static tablevc lineFromSearch(String key) {
		linevc lv = openSearch(home());
		AppRun.press(lv, key);
		tablevc tv = Robolectric.buildActivity(tablevc.class, tap(lv, 0)).setup().get();
		AppRun.waitUntil(() -> stops(page(tv, 0)).size() > 0, 5000);
		return tv;
	}

	private static Intent tap(linevc lv, int row) {
		shadowOf((ListView) lv.findViewById(R.id.tblview)).performItemClick(row);
		return shadowOf(lv).getNextStartedActivity();
	}

	/** Taps the stop on tablevc's first page; returns the listbystgroupvc it opens. */
	private static Intent tapStop(tablevc tv, String st) {
		ListView page = page(tv, 0);
		List<String> s = stops(page);
		int i = -1;
		for (int k = 0; k < s.size(); k++)
			if (s.get(k).endsWith(" " + st))
				i = k;
		assertTrue(s.toString(), i >= 0);
		page.performItemClick(null, i, i);
		Intent open = shadowOf(tv).getNextStartedActivity();
		assertEquals(listbystgroupvc.class.getName(), open.getComponent().getClassName());
		return open;
	}

	/** linevc's line list (shown while there is search text). */
	private static List<String> lines(linevc lv) {
		return items((ListView) lv.findViewById(R.id.tblview));
	}

	/** The rows of a list without its footers, each row's texts joined by single spaces. */
	static List<String> items(ListView list) {
		List<String> rows = AppRun.rows(list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < rows.size() - list.getFooterViewsCount(); i++)
			out.add(rows.get(i).replaceAll("\\s+", " ").trim());
		return out;
	}

	/** tablevc's page of a direction (0 or 1). */
	static ListView page(tablevc tv, int index) {
		for (Fragment f : tv.getSupportFragmentManager().getFragments())
			if (f instanceof fragtable && ((fragtable) f).index == index)
				return ((fragtable) f).tblview;
		throw new AssertionError("no page " + index);
	}

	/** "time stop" of each row of a tablevc page (without the bus plate). */
	static List<String> stops(ListView page) {
		List<String> out = new ArrayList<>();
		if (page.getAdapter() == null)
			return out;
		for (String r : items(page)) {
			String[] w = r.split(" ");
			out.add(w.length > 1 ? w[0] + " " + w[1] : r);
		}
		return out;
	}

	/** Waits until every listcell row has its estimate, then lets the last re-sort messages run. */
	private static void waitLoaded(ListView list) {
		assertTrue(AppRun.waitUntil(() -> loaded(list), 8000));
		AppRun.waitUntil(() -> false, 300);
	}

	/** Every listcell row has its estimate (no 載入中 left). */
	private static boolean loaded(ListView list) {
		List<String> rows = items(list);
		return rows.size() > 0 && !String.join("|", rows).contains("載入中");
	}

	private static void tick(ListView list, String line) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (String.join(" ", AppRun.texts(list.getChildAt(i))).contains(line)) {
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				assertTrue(((CheckBox) list.getChildAt(i).findViewById(R.id.cb)).isChecked());
				return;
			}
		throw new AssertionError("no row " + line);
	}

	/** Long-presses a row and picks the context-menu item. */
	private static void contextItem(ListView list, int i, String title) {
		assertTrue(list.getChildAt(i - list.getFirstVisiblePosition()).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		List<String> t = new ArrayList<>();
		for (int k = 0; k < menu.getListView().getAdapter().getCount(); k++)
			t.add(menu.getListView().getAdapter().getItem(k).toString());
		shadowOf(menu).clickOnItem(t.indexOf(title));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** favdialog's list of groups. */
	private static ListView groupList() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		assertEquals("加入群組", shadowOf(d).getTitle().toString());
		return find(d.getWindow().getDecorView());
	}

	private static ListView find(View v) {
		if (v instanceof ListView)
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = find(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}

	private static List<String> groupChoices() {
		ListView l = groupList();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			out.add(l.getAdapter().getItem(i).toString());
		return out;
	}

	private static void chooseGroup(String name) {
		ListView l = groupList();
		l.performItemClick(null, groupChoices().indexOf(name), 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A favourite group with its saved stops (city, dirid, lineid, linename, linefrom, lineto, st). */
	private static void group(String name, String... stops) throws Exception {
		SettingHelper db = new SettingHelper(RuntimeEnvironment.getApplication());
		if (db.copyDBNeeded)
			db.createDataBase();
		db.openDataBase();
		db.execute("insert into favh (oid,favname) values (1,'" + name + "')");
		for (String s : stops)
			db.execute("insert into favd (favid,oid,city,dirid,lineid,linename,linefrom,lineto,st) values (1,1," + s.substring(1));
		db.close();
	}

	private static List<String> query(String sql) {
		SettingHelper db = new SettingHelper(RuntimeEnvironment.getApplication());
		db.openDataBase();
		List<String> out = new ArrayList<>();
		for (Bundle b : db.querybundle(sql))
			out.add(b.getString("r"));
		db.close();
		return out;
	}
}
