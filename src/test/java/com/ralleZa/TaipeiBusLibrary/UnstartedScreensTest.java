/*
 * Robolectric tests that launch stvc, suggestlinevc and nearstoplistvc directly, each with
 * hand-built Intent extras, then check what they list and what they write to the settings
 * database. Each test inserts a group row into favh through group(), taps list rows and buttons,
 * and answers the group dialog through pickGroup. It then reads that group's favd rows back
 * through saved(), which flattens each row to "linename|dirid|linefrom|lineto|st". setUp must
 * build rootvc before any SettingHelper use, and tearDown returns the same server to AppRun.leave.
 */
package com.ralleZa.TaipeiBusLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

/** The screens nothing in the code starts: stvc, suggestlinevc and nearstoplistvc, each started with the extras it reads. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {
	/**
	 * Kept from setUp only so tearDown can pass the same instance to AppRun.leave.
	 */
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
		AppRun.locate(AppRun.LAT, AppRun.LNG);
		// Gives the device a fixed ANDROID_ID, so any code reading it gets the same value in every
		// run.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
		Robolectric.buildActivity(rootvc.class).setup(); // the app starts here, which installs settings.db
	}

	@After
	public void tearDown() {
		AppRun.leave(server);
	}

	/** stvc lists the stops of 307 towards 西門站; tapping 國父紀念館 saves it into the group and opens that group's listvc. */
	@Test
	public void stvcSavesTappedStopToGroup() {
		String uid = group("上班");
		// The group travels as a nested Bundle under "pvcbundle". Its uid is the one saved()
		// filters favd on and the one the started listvc intent must carry.
		Bundle pvc = new Bundle();
		pvc.putString("uid", uid);
		pvc.putString("favname", "上班");
		// st is null, so the extras have no "st" key; the stop in the saved row comes from the
		// tapped row instead.
		Intent it = new Intent(RuntimeEnvironment.getApplication(), stvc.class)
				.putExtras(line("taipei", "10307", "307", "市府站", "西門站", "0", null)).putExtra("pvcbundle", pvc);
		stvc vc = Robolectric.buildActivity(stvc.class, it).setup().get();
		assertEquals("307 市府站→西門站", ((TextView) vc.findViewById(R.id.lblheader)).getText().toString());
		ListView list = vc.getListView();
		assertEquals(Arrays.asList("市府站", "國父紀念館", "忠孝敦化", "忠孝復興", "台北車站", "西門站"), AppRun.rows(list));

		// Position 1 is the second row, 國父紀念館; getChildAt works here because setup() has already
		// laid out the list.
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The saved row reads as 307, dirid 0, from 市府站, to 西門站, with st set to the tapped stop.
		assertEquals(Arrays.asList("307|0|市府站|西門站|國父紀念館"), saved(uid));
		// Pops the intent that the tap started, so the asserts below check the screen opened by
		// the click.
		Intent next = shadowOf(vc).getNextStartedActivity();
		assertEquals(listvc.class.getName(), next.getComponent().getClassName());
		assertEquals(uid, next.getStringExtra("uid"));
	}

	/** stvc.java:136: back on stvc after a tap, it lists the stops again and a second tap saves that stop too. */
	@Test
	public void stvcListsStopsAfterBack() {
		String uid = group("上班");
		Bundle pvc = new Bundle();
		pvc.putString("uid", uid);
		Intent it = new Intent(RuntimeEnvironment.getApplication(), stvc.class)
				.putExtras(line("taipei", "10307", "307", "市府站", "西門站", "0", null)).putExtra("pvcbundle", pvc);
		ActivityController<stvc> c = Robolectric.buildActivity(stvc.class, it).setup();
		ListView list = c.get().getListView();
		list.performItemClick(list.getChildAt(1), 1, 1);
		// Drives the same activity instance out and back in without recreating it, so the restart
		// and resume paths have to refill the list.
		c.pause().stop().restart().start().resume();
		list = c.get().getListView();
		assertEquals(Arrays.asList("市府站", "國父紀念館", "忠孝敦化", "忠孝復興", "台北車站", "西門站"), AppRun.rows(list));
		list.performItemClick(list.getChildAt(2), 2, 2);
		// saved() orders by uid, so the first tap's row comes first.
		assertEquals(Arrays.asList("307|0|市府站|西門站|國父紀念館", "307|0|市府站|西門站|忠孝敦化"), saved(uid));
	}

	/** suggestlinevc lists the chosen line and the suggestions; ticking 紅30 and saving puts both lines into a new group. */
	@Test
	public void suggestlinevcSavesTickedLines() {
		ArrayList<Bundle> arr = new ArrayList<>();
		// chosen is pre-ticked through "checked". The click below ticks 紅30, and 935 stays
		// unticked, so it must not appear in saved().
		Bundle chosen = line("taipei", "10020", "20", "松山車站", "中正紀念堂", "0", "市政府");
		chosen.putBoolean("checked", true);
		arr.add(chosen);
		arr.add(line("taipei", "10830", "紅30", "松山車站", "世貿中心", "0", "市政府"));
		arr.add(line("newtaipei", "16935", "935", "板橋車站", "松山車站", "0", "市政府"));
		Intent it = new Intent(RuntimeEnvironment.getApplication(), suggestlinevc.class).putParcelableArrayListExtra("arrdata", arr);
		suggestlinevc vc = Robolectric.buildActivity(suggestlinevc.class, it).setup().get();
		ListView list = vc.findViewById(R.id.tblview);
		List<String> rows = AppRun.rows(list);
		assertEquals(3, rows.size());
		assertTrue(rows.get(0), rows.get(0).contains("在 市政府 上車") && rows.get(0).contains("20 ") && rows.get(0).contains("松山車站 →中正紀念堂"));
		assertTrue(rows.get(1), rows.get(1).contains("紅30") && rows.get(1).contains("松山車站 →世貿中心"));

		// Creates the row views so that getChildAt(1) returns the 紅30 row.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(1), 1, 1);
		vc.findViewById(R.id.btnadd).performClick();
		// -1 picks the dialog's last row, the new-group entry. The toast's group name 未命名 is then
		// looked up with groupId.
		pickGroup(-1);
		assertEquals("已新增至首頁群組 未命名", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("20|0|松山車站|中正紀念堂|市政府", "紅30|0|松山車站|世貿中心|市政府"), saved(groupId("未命名")));
	}

	/**
	 * nearstoplistvc, with tmpnearstop filled by nearstopvc for 市政府, lists the lines through it with estimates from the stand-in;
	 * in 加入群組 mode (rows redrawn in query order) the ticked line is the one saved.
	 */
	@Test
	public void nearstoplistvcListsEstimatesAndSavesTicked() {
		// Only the extras of the intent that gostop started are reused; a fresh intent carries
		// them to nearstoplistvc.
		nearstopvc near = Robolectric.buildActivity(nearstopvc.class).setup().get();
		near.gostop("市政府");
		Intent started = shadowOf(near).getNextStartedActivity();
		Intent it = new Intent(RuntimeEnvironment.getApplication(), nearstoplistvc.class).putExtras(started.getExtras());
		ActivityController<nearstoplistvc> ctl = Robolectric.buildActivity(nearstoplistvc.class, it).setup();
		nearstoplistvc vc = ctl.get();
		assertEquals("市政府", vc.lblnavtitle.getText().toString());
		ListView list = vc.findViewById(R.id.tblview);
		// The estimate rows appear only after the screen has loaded data, so this polls with a
		// limit of 15000 until all three rows are present.
		assertTrue(AppRun.waitUntil(() -> AppRun.rows(list).contains("20 . 往中正紀念堂 進站中")
				&& AppRun.rows(list).contains("紅30 . 往松山車站 6分") && AppRun.rows(list).contains("935 . 往松山車站 6分 12分"), 15000));

		// Made after the list has loaded. pickGroup(0) below expects this group to be the dialog's
		// first row.
		String uid = group("回家");
		shadowOf(list).populateItems(); // the rows are on screen, sorted by arrival
		vc.findViewById(R.id.btnaddtogroup).performClick();
		shadowOf(list).populateItems();
		int row = -1;
		for (int i = 0; i < list.getChildCount(); i++)
			if (AppRun.texts(list.getChildAt(i)).contains("20 . 往松山車站"))
				row = i;
		list.performItemClick(list.getChildAt(row), row, row);
		vc.findViewById(R.id.btnsave).performClick();
		pickGroup(0);
		assertEquals("已新增至首頁群組 回家", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("20|1|中正紀念堂|松山車站|市政府"), saved(uid));
		ctl.pause(); // stops the rows' timers
	}

	/**
	 * Builds the line extras the screens read. dir is always empty, and st is put only when it is
	 * non-null, so a missing stop is an absent key, not a null value.
	 */
	private static Bundle line(String city, String lineid, String linename, String from, String to, String dirid, String st) {
		Bundle b = new Bundle();
		b.putString("city", city);
		b.putString("lineid", lineid);
		b.putString("linename", linename);
		b.putString("linefrom", from);
		b.putString("lineto", to);
		b.putString("dir", "");
		b.putString("dirid", dirid);
		if (st != null)
			b.putString("st", st);
		return b;
	}

	/** Picks a row of favdialog's group list (-1 = 新增一個群組). */
	private static void pickGroup(int pos) {
		AlertDialog dg = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dg.isShowing());
		ListView lv = (ListView) shadowOf(dg).getView();
		shadowOf(lv).populateItems();
		// For -1 this takes the last index; for example, 3 rows give position 2.
		int p = pos < 0 ? lv.getAdapter().getCount() - 1 : pos;
		lv.performItemClick(lv.getChildAt(p), p, p);
	}

	/**
	 * oid is fixed at 1 and uid is left to the database, so the uid is read back by name. Names
	 * must therefore be unique within a test.
	 */
	private static String group(String name) {
		SettingHelper db = new SettingHelper(RuntimeEnvironment.getApplication());
		db.openDataBase();
		db.execute("insert into favh(oid,favname) values(1,'" + name + "')");
		db.close();
		return groupId(name);
	}

	/**
	 * Returns the uid of the first favh row whose favname equals name.
	 */
	private static String groupId(String name) {
		SettingHelper db = new SettingHelper(RuntimeEnvironment.getApplication());
		db.openDataBase();
		String uid = db.querybundle("select uid from favh where favname='" + name + "'").get(0).getString("uid");
		db.close();
		return uid;
	}

	/**
	 * A missing column prints as "null" through string concatenation; for example, a row with no
	 * st ends in "|null".
	 */
	private static List<String> saved(String favid) {
		SettingHelper db = new SettingHelper(RuntimeEnvironment.getApplication());
		db.openDataBase();
		List<String> out = new ArrayList<>();
		// Rows come back in uid order, the order the expected lists in the tests follow.
		for (Bundle b : db.querybundle("select * from favd where favid='" + favid + "' order by uid"))
			out.add(b.getString("linename") + "|" + b.getString("dirid") + "|" + b.getString("linefrom") + "|" + b.getString("lineto") + "|" + b.getString("st"));
		db.close();
		return out;
	}
}
