/*
 * Drives the route-planning screen the way a user would, under Robolectric. Each test opens
 * routevc through rootvc's button, then types into the origin and destination fields or picks from
 * the suggestion list. It waits for the plan request's AsyncTask to end before it reads the drawn
 * step cards, the saved history or the started intents. setUp starts a local HTTP server that
 * answers the suggestion and directions requests, and fixes the device location. tearDown hands
 * whatever server the field then holds to AppRun.leave.
 */
package com.ralleZa.TaipeiBusLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Route planning (issue 8): plan a trip from rootvc, reuse past plans, take a contact's address; and its two faults. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlanJobsTest {
	/**
	 * The failure test swaps this for a second server mid-test, so tearDown must read the field
	 * and not an earlier copy, or the replacement would keep running.
	 */
	StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
		// Set before any activity is built, so the screens see this location from their first
		// lookup.
		AppRun.locate(AppRun.LAT, AppRun.LNG);
	}

	@After
	public void tearDown() {
		AppRun.leave(server);
	}

	/** rootvc's 路線規劃 button starts routevc; the screen built from that intent. */
	private static routevc openFromRoot() {
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();
		root.findViewById(R.id.btnroute).performClick();
		Intent started = shadowOf(root).getNextStartedActivity();
		// Fails early if the button opens some other screen, rather than building routevc from a
		// wrong intent.
		assertEquals(routevc.class.getName(), started.getComponent().getClassName());
		// Built from the very intent rootvc started, so any extras rootvc put on it reach routevc.
		return Robolectric.buildActivity(routevc.class, started).setup().get();
	}

	/** Types into a field the way a user does: focus, then text. */
	private static void type(android.widget.EditText f, String s) {
		// Focus comes first, because the clear buttons and the past-entry list follow whichever
		// field is focused.
		f.requestFocus();
		f.setText(s);
	}

	/** Waits for a finished plan (規劃 back on) and returns the cards as drawn. */
	private static List<String> plan(routevc r) {
		// An enabled button alone is also true before any plan starts, so the condition also needs
		// a request object whose task has FINISHED; after 10 s the assertion fails instead of
		// returning stale rows.
		assertTrue(AppRun.waitUntil(() -> r.btnplan.isEnabled() && r.conn != null
				&& r.conn.getStatus() == android.os.AsyncTask.Status.FINISHED, 10000));
		return AppRun.rows(r.tblview);
	}

	/**
	 * Depth-first search, with the parent tested before its children in child order, so the first
	 * match wins; null when nothing matches. When text is non-null the match is cast to TextView,
	 * so k must then be a TextView type.
	 */
	private static View find(View v, Class<?> k, String text) {
		if (k.isInstance(v) && (text == null || ((TextView) v).getText().toString().equals(text)))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), k, text);
				if (f != null)
					return f;
			}
		return null;
	}

	private static int res(android.widget.ImageView iv) {
		// The resource id the drawable was inflated from, so step icons can be compared against
		// R.drawable ids.
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void planTripShowsStepCardsOpensBusLineAndIsSaved() {
		routevc r = openFromRoot();
		type(r.sba, "台北1");
		// Six rows is the full suggestion answer for the typed text; waiting on the count keeps
		// the test from reading a half-filled list.
		assertTrue(AppRun.waitUntil(() -> r.psvc.tblview.getAdapter().getCount() == 6, 5000));
		List<String> sugg = AppRun.rows(r.psvc.tblview);
		assertEquals("台北市信義區台北101", sugg.get(0));
		// Tapping a suggestion copies its text into the field that asked for it.
		r.psvc.tblview.performItemClick(null, 0, 0);
		assertEquals("台北市信義區台北101", r.sba.getText().toString());

		type(r.sbb, "板橋車");
		assertTrue(AppRun.waitUntil(() -> r.psvc.tblview.getAdapter().getCount() == 6, 5000));
		assertEquals("新北市板橋區板橋車站", AppRun.rows(r.psvc.tblview).get(4));
		r.psvc.tblview.performItemClick(null, 4, 4); // both fields filled: the pick plans at once
		List<String> cards = plan(r);
		assertEquals("規劃完成", ShadowToast.getTextOfLatestToast());
		// The origin text is sent percent-encoded, so the query starts with its escaped UTF-8
		// bytes.
		assertTrue(r.conn.urlstr, r.conn.urlstr.startsWith("http://maps.example/directions/json?origin=%E5%8F%B0"));
		assertEquals(3, cards.size());
		// Card header: departure and arrival times, duration, fare, then the names of the lines
		// ridden.
		assertTrue(cards.get(0), cards.get(0).startsWith("下午2:05 - 下午2:54\n 49 分鐘  $50 板南線 307 區間車"));
		assertTrue(cards.get(0), cards.get(0).contains("下午2:21 搭乘 307\n忠孝復興→台北車站  12 分鐘 ( 1站 )"));
		assertTrue(cards.get(1), cards.get(1).startsWith("下午2:07 - 下午2:55\n 48 分鐘   935"));

		// the first card is open: walk, MRT, walk, bus, walk, rail, walk
		routecell first = r.arrcell.get(0);
		// One icon per step cell of the first card, compared by resource id in step order.
		int[] icons = new int[first.arrcell.size()];
		for (int i = 0; i < icons.length; i++)
			icons[i] = res(first.arrcell.get(i).iv);
		assertTrue(Arrays.equals(new int[] { R.drawable.routewalk, R.drawable.routemrt, R.drawable.routewalk, R.drawable.routebus,
				R.drawable.routewalk, R.drawable.routerail, R.drawable.routewalk }, icons));

		// the 307 step is in bus.db: it opens tablevc for that line from 忠孝復興
		first.arrcell.get(3).btntitle.performClick();
		Intent bus = shadowOf(r).getNextStartedActivity();
		assertEquals(tablevc.class.getName(), bus.getComponent().getClassName());
		Bundle nd0 = bus.getBundleExtra("nd0");
		assertEquals("307", nd0.getString("linename"));
		assertEquals("忠孝復興", nd0.getString("st"));
		assertEquals("西門站", bus.getBundleExtra("nd1").getString("linefrom"));
		// the MRT step is not a bus line: nothing opens
		first.arrcell.get(1).btntitle.performClick();
		// The bus intent was already taken off the queue above, so null here means the MRT tap
		// started nothing.
		assertEquals(null, shadowOf(r).getNextStartedActivity());

		// saved in routefav
		ArrayList<Bundle> fav = r.settingdb.querybundle("select * from routefav");
		assertEquals(1, fav.size());
		assertEquals("台北市信義區台北101", fav.get(0).getString("sba"));
		assertEquals("新北市板橋區板橋車站", fav.get(0).getString("sbb"));
		assertEquals("立即出發", fav.get(0).getString("spintime"));

		// swap, then clear the origin: the empty focused field lists the past origins
		r.btnreverse.performClick();
		assertEquals("新北市板橋區板橋車站", r.sba.getText().toString());
		assertEquals("台北市信義區台北101", r.sbb.getText().toString());
		r.sba.requestFocus();
		// The clear button shows for the focused field.
		assertEquals(View.VISIBLE, r.btncleara.getVisibility());
		r.btncleara.performClick();
		assertEquals("", r.sba.getText().toString());
		// Only one plan has been made, so the past origins list has one entry.
		assertEquals(Arrays.asList("台北市信義區台北101"), AppRun.rows(r.psvc.tblview));
	}

	@Test
	public void pastPlansNewestFirstTapPlansAgainLongPressDeletes() {
		routevc r = openFromRoot();
		type(r.sba, "松山車站東出口");
		type(r.sbb, "國父紀念館南門");
		// Typing alone does not plan; only a suggestion pick with both fields filled, or this
		// button, does.
		r.btnplan.performClick();
		plan(r);
		type(r.sba, "台北市政府前廣場");
		type(r.sbb, "板橋車站北門");
		r.btnplan.performClick();
		plan(r);

		// The 紀錄 tab is reached through its label view inside the tab bar.
		find(r.tab, TextView.class, "紀錄").performClick();
		ListView favs = r.favvc.tblview;
		// The history tab hides the input fields.
		assertEquals(View.GONE, r.llinput1.getVisibility());
		List<String> rows = AppRun.rows(favs);
		assertEquals(2, rows.size());
		// Newest plan first.
		assertTrue(rows.get(0), rows.get(0).startsWith("台北市政府前廣場 板橋車站北門 立即出發"));
		assertTrue(rows.get(1), rows.get(1).startsWith("松山車站東出口 國父紀念館南門 立即出發"));

		// Kept so the test can prove that tapping a history row makes a new request.
		mizurlconnection before = r.conn;
		// Row 1 is the older plan; tapping it refills both fields, shows the inputs again and
		// plans at once.
		favs.performItemClick(null, 1, 1);
		assertEquals(View.VISIBLE, r.llinput1.getVisibility());
		assertEquals("松山車站東出口", r.sba.getText().toString());
		assertEquals("國父紀念館南門", r.sbb.getText().toString());
		assertTrue(r.conn != before);
		assertEquals(3, plan(r).size());
		assertTrue(r.conn.urlstr, r.conn.urlstr.contains("destination=%E5%9C%8B%E7%88%B6%E7%B4%80%E5%BF%B5%E9%A4%A8%E5%8D%97%E9%96%80"));
		// the empty destination lists past destinations, the most planned first
		r.sbb.requestFocus();
		r.btnclearb.performClick();
		// 國父紀念館南門 has now been planned twice, by hand and by the replay, and 板橋車站北門 once, so it
		// leads the list.
		assertEquals(Arrays.asList("國父紀念館南門", "板橋車站北門"), AppRun.rows(r.psvc.tblview));

		find(r.tab, TextView.class, "紀錄").performClick();
		// Lets the list lay out its rows, since getChildAt returns null until they exist.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View row = favs.getChildAt(0);
		assertNotNull(row);
		assertTrue(row.performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("刪除", menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu).clickOnItem(0);
		// Deleting row 0, the newest, leaves only the older plan.
		rows = AppRun.rows(favs);
		assertEquals(1, rows.size());
		assertTrue(rows.get(0), rows.get(0).startsWith("松山車站東出口"));
	}

	/** The contacts app's answer for one postal address row. */
	public static class Contacts extends ContentProvider {
		public boolean onCreate() { return true; }
		/**
		 * Ignores the URI, projection and selection, so every query gets the same one-row cursor
		 * with just the DATA column.
		 */
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.StructuredPostal.DATA });
			c.addRow(new Object[] { "台北市信義區市府路1號" });
			return c;
		}
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void contactAddressFillsTheDestination() {
		// Registered under the contacts authority, so the screen's lookup of the picked row
		// resolves to this provider.
		Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
		routevc r = openFromRoot();
		r.btnbookb.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(r).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_TYPE, pick.intent.getType());
		// Any row id works, because the provider ignores the URI.
		Uri row = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7");
		shadowOf(r).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(row));
		assertEquals("台北市信義區市府路1號", r.sbb.getText().toString());
		// Only the destination's contact button was used, so the origin stays empty.
		assertEquals("", r.sba.getText().toString());
	}

	/** Fault routevc.java:331-332: the chosen time must reach the URL as whole seconds. */
	@Test
	public void chosenArrivalTimeGoesIntoRequestAsWholeSeconds() {
		routevc r = openFromRoot();
		type(r.sbb, "台北車站");
		// Index 2 is the arrival-time choice, as the label check after the dialog confirms.
		r.spintime.setSelection(2);
		r.btndatetime.performClick();
		// Runs the posted work so the date and time dialog exists before it is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		View root = d.getWindow().getDecorView();
		((DatePicker) find(root, DatePicker.class, null)).updateDate(2027, 0, 15);
		TimePicker tp = (TimePicker) find(root, TimePicker.class, null);
		tp.setHour(9);
		tp.setMinute(30);
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("到達時間", r.spintime.getSelectedItem().toString());
		plan(r);
		// clear() zeroes the seconds and milliseconds, so the expected value is exactly the picked
		// minute in the default time zone; the division by 1000 then gives whole seconds, e.g.
		// 1800000000000 ms becomes 1800000000.
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2027, 0, 15, 9, 30);
		// The origin field was left empty, so the request's origin is a pair of coordinates rather
		// than text.
		assertTrue(r.conn.urlstr, r.conn.urlstr.startsWith("http://maps.example/directions/json?origin=25.037534,121.563795&destination="));
		assertTrue(r.conn.urlstr, r.conn.urlstr.endsWith("&mode=transit&arrival_time=" + c.getTimeInMillis() / 1000));
	}

	/** Fault routevc.java:284-306, 338-340, 746-755: 規劃 must come back after a plan that went nowhere. */
	@Test
	public void planButtonComesBackAfterEmptyFieldsBadTimeOrFailedRequest() throws Exception {
		routevc r = openFromRoot();
		// Both fields are empty: the plan is refused with a toast, and the button must not stay
		// disabled or the loading dialog stay open.
		r.btnplan.performClick();
		assertEquals("出發地與目的地不可皆為空白", ShadowToast.getTextOfLatestToast());
		assertTrue(r.btnplan.isEnabled());
		assertFalse(r.dgloading.isShowing());

		type(r.sba, "台北車站");
		r.spintime.setSelection(1);
		// Spinner option 1 makes the plan read this button's text as a date.
		r.btndatetime.setText("明天早上"); // not a date: the plan throws before any request
		r.btnplan.performClick();
		assertTrue(r.btnplan.isEnabled());
		assertFalse(r.dgloading.isShowing());

		// a stand-in that holds no directions reply answers 404
		server.stop();
		// A server with an empty root answers 404 to the directions request; the field is updated
		// so tearDown stops this one.
		server = StandInServer.start(Files.createTempDirectory("empty").toFile());
		// Back to the first option, so this attempt gets as far as the request, as its failure
		// toast shows.
		r.spintime.setSelection(0);
		r.btnplan.performClick();
		// String.valueOf turns a missing toast into "null", so the polling never throws before a
		// toast appears.
		assertTrue(AppRun.waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("路線規畫失敗"), 10000));
		assertTrue(r.btnplan.isEnabled());
		assertFalse(r.dgloading.isShowing());
	}
}
