/*
 * Drives the home activity rootvc under Robolectric against a settings database that setUp seeds
 * with three favourite groups and two saved stops. It checks group editing, backup and restore of
 * settings.db through picker dialogs, the theme screen, the news toggle, permission callbacks and
 * the options menu. Each test builds rootvc itself and works it through the private helpers:
 * option picks an item of the btnother dialog, contextItem picks a long-press menu item, and press
 * clicks a dialog button. Each helper idles the main looper so posted work has run before the
 * asserts. groups, count and pref read the results back from the list and the database.
 */
package com.ralleZa.TaipeiBusLibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * The home screen's own jobs, run from rootvc on three groups made beforehand: managing favourite
 * groups, backing up and restoring settings.db through filepicker, the theme screen and the news
 * on/off option; then the faults of issue 4 (permissions of backup/restore, the location grant,
 * the options menu).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	/**
	 * The file name the backup is written under, and the only name the restore picker is expected
	 * to list; the restore test puts a notes.txt beside it that must not show.
	 */
	static final String BACKUP = "雙北公車設定備份檔";
	StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
		SettingHelper db = new SettingHelper(RuntimeEnvironment.getApplication());
		// copyDBNeeded means the database file is not in place yet; createDataBase puts it there
		// so the favh and favd tables exist for the inserts below.
		if (db.copyDBNeeded)
			db.createDataBase();
		db.openDataBase();
		// favh holds the groups, listed in oid order: 上班, 回家, 週末. The tests expect these to get
		// uid 1, 2 and 3, which reappear as favd.favid, as the listvc extra uid and in the restore
		// test's delete.
		db.execute("insert into favh (oid,favname) values (1,'上班'),(2,'回家'),(3,'週末')");
		db.execute("insert into favd (favid,oid,city,dir,dirid,lineid,linename,linefrom,lineto,st) values"
				+ " (2,1,'taipei','往 西門站','0','10307','307','市府站','西門站','國父紀念館'),"
				+ " (3,1,'taipei','往 中正紀念堂','0','10020','20','松山車站','中正紀念堂','市政府')");
		db.close();
	}

	@After
	public void tearDown() {
		AppRun.leave(server);
	}

	// ---- jobs ----

	/** Job 1: rename, move up / down, delete (with its saved stops) and open a group. */
	@Test
	public void manageFavouriteGroups() {
		AppRun.locate(AppRun.LAT, AppRun.LNG);
		// setup() takes the activity through create, start and resume, so the group list is filled
		// before the first assert.
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();
		ListView list = root.findViewById(R.id.tblview);
		assertEquals(Arrays.asList("上班", "回家", "週末"), groups(list));

		contextItem(root, list, 0, "修改名稱");
		// The rename item starts faveditvc for a result; the captured intent builds that activity,
		// whose extras bring the current name 上班 into txtfav.
		ShadowActivity.IntentForResult started = shadowOf(root).getNextStartedActivityForResult();
		faveditvc edit = Robolectric.buildActivity(faveditvc.class, started.intent).setup().get();
		EditText name = edit.findViewById(R.id.txtfav);
		assertEquals("上班", name.getText().toString());
		name.setText("通勤");
		edit.findViewById(R.id.btnsave).performClick();
		// Robolectric does not route a result back by itself: receiveResult hands faveditvc's
		// result code to rootvc, and only after this call does the list show the new name.
		shadowOf(root).receiveResult(started.intent, shadowOf(edit).getResultCode(), null);
		assertEquals(Arrays.asList("通勤", "回家", "週末"), groups(list));

		// 往上 on row 2 swaps it with row 1: [通勤, 回家, 週末] → [通勤, 週末, 回家]. 往下 on row 0 then gives
		// [週末, 通勤, 回家].
		contextItem(root, list, 2, "往上");
		assertEquals(Arrays.asList("通勤", "週末", "回家"), groups(list));
		contextItem(root, list, 0, "往下");
		assertEquals(Arrays.asList("週末", "通勤", "回家"), groups(list));

		// Row 2 is now 回家. The item only opens a confirm dialog naming the group; the positive
		// button then removes the group and its stop (favid 2), while the stop of 週末 (favid 3)
		// stays.
		contextItem(root, list, 2, "刪除");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("確定要刪除 回家?", shadowOf(confirm).getMessage().toString());
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("週末", "通勤"), groups(list));
		assertEquals(0, count("select * from favd where favid=2"));
		assertEquals(1, count("select * from favd where favid=3"));

		// Tapping row 0, now 週末, opens listvc with the group's uid as a string extra, "3", not its
		// row position.
		shadowOf(list).performItemClick(0);
		Intent open = shadowOf(root).getNextStartedActivity();
		assertEquals(listvc.class.getName(), open.getComponent().getClassName());
		assertEquals("3", open.getStringExtra("uid"));
		assertEquals("週末", open.getStringExtra("favname"));
	}

	/** Job 2: 備份設定 → folder picker at external storage → a folder → 確定 copies settings.db there. */
	@Test
	public void backUpSettingsIntoPickedFolder() throws Exception {
		AppRun.locate(AppRun.LAT, AppRun.LNG);
		// Download is made under the external storage root, where the picker starts, so the picker
		// has a folder row to pick.
		File folder = new File(Environment.getExternalStorageDirectory(), "Download");
		folder.mkdirs();
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();

		option(root, "備份設定");
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker dialog's file list also has the id tblview, so findViewById on the dialog
		// finds it rather than the home list.
		ListView files = picker.findViewById(R.id.tblview);
		assertTrue(AppRun.rows(files).contains("Download"));
		// The row index is looked up by name because other entries of the storage root may come
		// before Download.
		shadowOf(files).performItemClick(AppRun.rows(files).indexOf("Download"));
		press(picker, DialogInterface.BUTTON_POSITIVE);

		File backup = new File(folder, BACKUP);
		// The toast gives the full path of the written file after a newline; comparing every byte
		// with settings.db shows that the copy is whole.
		assertEquals("備份完成\n" + backup.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		assertArrayEquals(Files.readAllBytes(root.getDatabasePath("settings.db").toPath()), Files.readAllBytes(backup.toPath()));
	}

	/** Job 3: 回復設定 → the picker shows only the backup file → 確定 → the groups of the backup come back. */
	@Test
	public void restoreSettingsFromBackupFile() throws Exception {
		AppRun.locate(AppRun.LAT, AppRun.LNG);
		File root0 = Environment.getExternalStorageDirectory();
		root0.mkdirs();
		// The backup is copied while settings.db still holds all three groups, and the groups are
		// deleted only afterwards, so only the restore can bring 回家 and 週末 back.
		Files.copy(RuntimeEnvironment.getApplication().getDatabasePath("settings.db").toPath(), new File(root0, BACKUP).toPath());
		new File(root0, "notes.txt").createNewFile(); // the name filter must hide it
		SettingHelper db = new SettingHelper(RuntimeEnvironment.getApplication());
		// Leaves only uid 1 (上班), which the list assert below checks before the restore.
		db.execute("delete from favh where uid<>1");
		db.close();
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();
		ListView list = root.findViewById(R.id.tblview);
		assertEquals(Arrays.asList("上班"), groups(list));

		option(root, "回復設定");
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		ListView files = picker.findViewById(R.id.tblview);
		// Only BACKUP is listed and notes.txt is left out. A row tap opens a confirm dialog rather
		// than restoring at once.
		assertEquals(Arrays.asList(BACKUP), AppRun.rows(files));
		shadowOf(files).performItemClick(0);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("確定回復設定？", shadowOf(confirm).getTitle().toString());
		press(confirm, DialogInterface.BUTTON_POSITIVE);

		assertEquals("回復設定成功", ShadowToast.getTextOfLatestToast());
		// The same ListView shows the restored groups, so the restore reloads rootvc's list
		// without the activity being rebuilt.
		assertEquals(Arrays.asList("上班", "回家", "週末"), groups(list));
	}

	/** Job 4: 變更主題顏色 → themevc: Colour names, a tap previews and stores the colour, the spinner the theme, back shows it. */
	@Test
	public void changeThemeColour() {
		AppRun.locate(AppRun.LAT, AppRun.LNG);
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();
		option(root, "變更主題顏色");
		Intent intent = shadowOf(root).getNextStartedActivity();
		themevc theme = Robolectric.buildActivity(themevc.class, intent).setup().get();

		ListView colours = theme.findViewById(R.id.tblview);
		List<String> names = AppRun.rows(colours);
		assertEquals(78, names.size());
		int grape = names.indexOf("grape");
		// Each row is painted with its own colour; bg casts the background to ColorDrawable, so
		// any other drawable fails the test with ClassCastException.
		assertEquals(new Colour().grapeColor(), bg(colours.getAdapter().getView(grape, null, colours)));
		// The tap previews the colour on navbar and btnsearch and stores it as themebgcolor, as
		// the decimal text of the int; an opaque ARGB colour has its top bit set, so that text is
		// negative.
		shadowOf(colours).performItemClick(grape);
		assertEquals(new Colour().grapeColor(), bg(theme.findViewById(R.id.navbar)));
		assertEquals(new Colour().grapeColor(), bg(theme.findViewById(R.id.btnsearch)));
		assertEquals(Integer.toString(new Colour().grapeColor()), pref("themebgcolor"));

		Spinner spin = theme.findViewById(R.id.spinbg);
		// The spinner reports its selection through a posted callback, so the looper is idled
		// before the pref is read; position 1 is expected to store the resource id of
		// Theme_AppCompat_Light_NoActionBar as text.
		spin.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Integer.toString(R.style.Theme_AppCompat_Light_NoActionBar), pref("themeid"));

		// btnback starts a new rootvc instead of finishing, and building that activity shows the
		// stored colour is read again when the home screen is made.
		theme.findViewById(R.id.btnback).performClick();
		Intent back = shadowOf(theme).getNextStartedActivity();
		assertEquals(rootvc.class.getName(), back.getComponent().getClassName());
		rootvc again = Robolectric.buildActivity(rootvc.class, back).setup().get();
		assertEquals(new Colour().grapeColor(), bg(again.findViewById(R.id.btnsearch)));
		assertEquals(new Colour().grapeColor(), bg(again.findViewById(R.id.navbar)));
	}

	/** Job 5: 關閉新聞 hides the news footer and keeps the choice; 顯示新聞 brings it back. */
	@Test
	public void newsOnOffFromOptionsDialog() {
		AppRun.locate(AppRun.LAT, AppRun.LNG);
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();
		// The footer fills in the background, so this waits up to 20000 ms for its first child.
		assertTrue(AppRun.waitUntil(() -> root.vfooter.getChildCount() > 0, 20000));
		assertEquals(View.VISIBLE, root.vfooter.getVisibility());

		option(root, "關閉新聞");
		assertEquals(View.GONE, root.vfooter.getVisibility());
		// getBoolean is given the default opposite to the expected value, so the assert passes
		// only if shownews was actually written.
		assertFalse(root.settings.getBoolean("shownews", true));

		option(root, "顯示新聞");
		assertTrue(root.settings.getBoolean("shownews", false));
		// Turning news back on fills the footer again, so this waits until it is visible and has
		// children.
		assertTrue(AppRun.waitUntil(() -> root.vfooter.getVisibility() == View.VISIBLE && root.vfooter.getChildCount() > 0, 20000));
	}

	// ---- faults ----

	/** Backup asks for WRITE (102) and its grant opens the folder picker; restore asks READ (101) and its grant opens the file picker. */
	@Test
	public void backupAndRestoreEachAskTheirPermissionAndGoOn() throws Exception {
		// No location is set and no permission is granted; an empty BACKUP file is enough for the
		// restore picker to list one row.
		File root0 = Environment.getExternalStorageDirectory();
		root0.mkdirs();
		new File(root0, BACKUP).createNewFile();
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();

		// Without storage permission, each option asks for it instead of opening a dialog:
		// WRITE_EXTERNAL_STORAGE with code 102 for backup and READ_EXTERNAL_STORAGE with 101 for
		// restore. The grant must lead straight on to the right picker.
		option(root, "備份設定");
		ShadowActivity.PermissionsRequest asked = shadowOf(root).getLastRequestedPermission();
		assertEquals(102, asked.requestCode);
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
		grant(root, asked);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// A visible positive button marks the folder picker of a backup, as distinct from the
		// restore's file list.
		assertEquals(View.VISIBLE, picker.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		picker.dismiss();

		option(root, "回復設定");
		asked = shadowOf(root).getLastRequestedPermission();
		assertEquals(101, asked.requestCode);
		assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE), Arrays.asList(asked.requestedPermissions));
		grant(root, asked);
		picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList(BACKUP), AppRun.rows((ListView) picker.findViewById(R.id.tblview)));
	}

	/** The location permission asked on first launch (code 123) reaches templatevc when granted on the home screen. */
	@Test
	public void locationGrantOnHomeScreenSetsLocation() {
		// Built with no location set, so the first launch asks for location; the device location
		// is set only between the request and the grant.
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(root).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
		AppRun.locate(AppRun.LAT, AppRun.LNG);
		grant(root, asked);
		assertNotNull(root.app.locationManager);
		// The grant callback must create locationManager and take the location set by
		// AppRun.locate, matched to within 1e-6 degrees.
		assertEquals(AppRun.LAT, root.app.currentLocation.getLatitude(), 1e-6);
	}

	/** The options menu's news item runs DoOption like the dialog's. */
	@Test
	public void optionsMenuNewsItemTogglesNews() {
		AppRun.locate(AppRun.LAT, AppRun.LNG);
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();
		// Menu item id 3 is expected to be the news toggle; shownews starts on, so one click turns
		// it off.
		assertTrue(shadowOf(root).clickMenuItem(3));
		assertFalse(root.settings.getBoolean("shownews", true));
		assertEquals(View.GONE, root.vfooter.getVisibility());
	}

	/** A group just added (oid 99) goes up past its neighbour at the first 往上. */
	@Test
	public void newGroupMovesUpAtFirstTry() {
		AppRun.locate(AppRun.LAT, AppRun.LNG);
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();
		ListView list = root.findViewById(R.id.tblview);
		root.findViewById(R.id.btngroup).performClick();
		ShadowActivity.IntentForResult started = shadowOf(root).getNextStartedActivityForResult();
		faveditvc edit = Robolectric.buildActivity(faveditvc.class, started.intent).setup().get();
		((EditText) edit.findViewById(R.id.txtfav)).setText("旅遊");
		edit.findViewById(R.id.btnsave).performClick();
		shadowOf(root).receiveResult(started.intent, shadowOf(edit).getResultCode(), null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("上班", "回家", "週末", "旅遊"), groups(list));

		// 旅遊 is appended at row 3, and a single 往上 must swap it with 週末.
		contextItem(root, list, 3, "往上");
		assertEquals(Arrays.asList("上班", "回家", "旅遊", "週末"), groups(list));
	}

	/** 刪除 confirmed after the rows were drawn again still deletes the long-pressed group. */
	@Test
	public void deleteAfterRedrawDeletesPressedGroup() {
		AppRun.locate(AppRun.LAT, AppRun.LNG);
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();
		ListView list = root.findViewById(R.id.tblview);
		contextItem(root, list, 0, "刪除");
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("確定要刪除 上班?", shadowOf(confirm).getMessage().toString());
		// groups builds fresh row views through the adapter while the dialog is open, and the list
		// still holds all three groups.
		assertEquals(Arrays.asList("上班", "回家", "週末"), groups(list));
		// Confirming must remove the pressed group 上班 after the rows were rebuilt.
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("回家", "週末"), groups(list));
	}

	// ---- helpers ----

	private static List<String> groups(ListView list) {
		List<String> out = new ArrayList<>();
		// Footer views sit at the end of the adapter and are left out. Each row is built with
		// getView(i, null, list), so rows scrolled out of view are read too.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++)
			out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.lbltitle)).getText().toString());
		return out;
	}

	/** Long-presses row i of the group list and picks the context-menu item with that title. */
	private static void contextItem(rootvc root, ListView list, int i, String title) {
		// getChildAt takes on-screen positions, so i is shifted by the first visible position and
		// row i must be on screen. performLongClick is true only when the press was handled. A
		// title that is not in the menu gives index -1.
		assertTrue(list.getChildAt(i - list.getFirstVisiblePosition()).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(items(menu).indexOf(title));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps btnother and picks the options-dialog item with that title. */
	private static void option(rootvc root, String title) {
		root.findViewById(R.id.btnother).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The assert message prints the offered titles, so a missing title shows what was there.
		assertTrue(items(d) + "", items(d).contains(title));
		shadowOf(d).clickOnItem(items(d).indexOf(title));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The item titles of a list dialog (options dialog or context menu). */
	private static List<String> items(AlertDialog d) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < d.getListView().getAdapter().getCount(); i++)
			out.add(d.getListView().getAdapter().getItem(i).toString());
		return out;
	}

	/** Clicks a dialog button and runs the message it posts. */
	private static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void grant(Activity a, ShadowActivity.PermissionsRequest asked) {
		// Grants in the application first, so the activity's later permission checks pass, then
		// calls the callback directly with one PERMISSION_GRANTED, which fits because each request
		// here asks for one permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
		a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
	}

	private static int bg(View v) {
		return ((ColorDrawable) v.getBackground()).getColor();
	}

	private static int count(String sql) {
		// Opens and closes its own connection per call, so it sees the rows the activities wrote.
		SettingHelper db = new SettingHelper(RuntimeEnvironment.getApplication());
		int n = db.query(sql).getCount();
		db.close();
		return n;
	}

	private static String pref(String key) {
		SettingHelper db = new SettingHelper(RuntimeEnvironment.getApplication());
		// Returns the stored value as text; themevc's values are decimal ints, for example themeid
		// as a resource id.
		String v = db.getpref(key);
		db.close();
		return v;
	}
}
