/*
 * Exercises the train timetable screen. open() goes from rootvc's train button to trainvc and
 * waits until the current pager page's list has rows. The tests then work through that page's
 * fragment list, the date dialog, the station wheel dialog and the activity started by a row tap.
 * A local HTTP server supplies each day's timetable database and the delay data. The device
 * location is fixed in setUp. Which day is shown and which rows are dimmed follow the Taipei
 * clock. So setUp keeps a test from running across Taipei midnight, and the dimming check retries
 * once if the minute turns. Helpers format Taipei HH:mm, add Taipei calendar days, and imitate
 * calendar taps and dialog clicks.
 */
package com.ralleZa.TaipeiBusLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.CalendarView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/** Trains (rootvc 火車 → trainvc): a station's day, another date, live delays, one train's stops, the station picker. */
@RunWith(RobolectricTestRunner.class)
public class TrainJobsTest {
	/**
	 * All day and minute arithmetic in these tests uses this zone, whatever zone the JVM runs in.
	 */
	static final TimeZone TAIPEI = TimeZone.getTimeZone("Asia/Taipei");
	StandInServer server;

	@Before
	public void start() throws Exception {
		// The app's day is the Taipei date: keep a test from running across its midnight.
		long left = 86400000L - (System.currentTimeMillis() + TAIPEI.getOffset(System.currentTimeMillis())) % 86400000L;
		if (left < 90000)
			Thread.sleep(left + 1000);
		server = AppRun.server();
		AppRun.locate(AppRun.LAT, AppRun.LNG);
	}

	@After
	public void stop() {
		AppRun.leave(server);
	}

	@Test
	public void nearestStationShowsTodayDimsGoneTrainsAndSwipes() {
		// Taken before the screen loads, because the list's opening scroll uses the time at load,
		// which may be this minute or a later one.
		String before = now();
		trainvc t = open();
		// Each day's timetable is a file named by dfymd inside getpathtrain's folder.
		assertTrue(new File(trainvc.getpathtrain(t), "train" + t.dfymd.format(t.ddate) + ".db").isFile());
		assertEquals(t.dfmdw.format(t.ddate), t.lblnavtitle.getText().toString());
		ViewPager pager = t.findViewById(R.id.pager);
		int p = pager.getCurrentItem();
		// The current tab is flanked by its neighbours, so the nearest station here is 松山.
		assertEquals(Arrays.asList("南港", "松山", "台北"), AppRun.texts(t.tabLayout).subList(p - 1, p + 2));
		assertEquals("0990", t.currentstid);
		ListView list = page(t);
		List<String> rows = AppRun.rows(list);
		assertTrue(rows.toString(), rows.contains("00:24 101 南港 - 中壢  每日行駛 自") && rows.contains("自 00:19 148 中壢 - 南港  每日行駛"));
		List<String> deps = deps(list);
		// Dimmed rows (alpha 0.5) must be exactly those whose departure is before now; zero-padded
		// HH:mm strings compare in time order. If the minute turned during the check, the loop
		// runs once more, and that second pass asserts whatever it finds.
		for (int tries = 0;; tries++) {
			String now = now();
			List<Integer> wrong = new ArrayList<>();
			for (int i = 0; i < deps.size(); i++)
				if ((list.getAdapter().getView(i, null, list).getAlpha() == 0.5f) != (deps.get(i).compareTo(now) < 0))
					wrong.add(i);
			if (now.equals(now()) || tries > 0) {
				assertEquals("rows dimmed other than the gone ones at " + now, new ArrayList<Integer>(), wrong);
				break;
			}
		}
		int first = list.getFirstVisiblePosition();
		// Accepts the scroll position for either minute, since the load may have fallen on either
		// side of a minute change.
		assertTrue(before + " " + first, first == scrollTo(deps, before) || first == scrollTo(deps, now()));

		// Swiping pages also changes the current station id.
		pager.setCurrentItem(p + 1, false);
		assertTrue(AppRun.waitUntil(() -> page(t) != null && page(t).getAdapter() != null, 5000));
		assertEquals("1000", t.currentstid);
		assertTrue(AppRun.rows(page(t)).contains("00:30 101 南港 - 中壢  每日行駛 自"));
	}

	@Test
	public void anotherDateIsDownloadedAndAMissingDayToasts() {
		trainvc t = open();
		t.findViewById(R.id.btndate).performClick();
		assertTrue(t.diaBox.isShowing());
		CalendarView cal = t.diaBox.findViewById(R.id.calendarView);
		// The calendar's last selectable day is 21 days ahead, rounded to whole days.
		assertEquals(21, Math.round((cal.getMaxDate() - System.currentTimeMillis()) / 86400000.0));
		Date day = plusDays(t.ddate, 2);
		touch(cal, day);
		click(t.diaBox, DialogInterface.BUTTON_POSITIVE);
		// m_ProgressDialog is cleared when the download ends, so both conditions mean the new day
		// is loaded.
		assertTrue(AppRun.waitUntil(() -> t.dfmdw.format(day).equals(t.lblnavtitle.getText().toString()) && t.m_ProgressDialog == null, 15000));
		assertTrue(new File(trainvc.getpathtrain(t), "train" + t.dfymd.format(day) + ".db").isFile());
		ListView list = page(t);
		assertTrue(AppRun.rows(list).contains("00:24 101 南港 - 中壢  每日行駛 自"));
		// Rows of a later day are never dimmed.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			assertEquals(1f, list.getAdapter().getView(i, null, list).getAlpha(), 0);

		server.stop(); // the stand-in serves every date, so a day it lacks means no server
		// Cleared here, since this server is already stopped.
		server = null;
		t.findViewById(R.id.btndate).performClick();
		touch(cal, plusDays(day, 1));
		click(t.diaBox, DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppRun.waitUntil(() -> "Oops!尚無該日列車時刻表可供下載".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// A failed download leaves the screen on the day it showed before.
		assertEquals(t.dfmdw.format(day), t.lblnavtitle.getText().toString());
	}

	@Test
	public void traStationPagesMarkLateTrains() {
		trainvc t = open();
		// 晚 marks a late train; the delay data arrives after the timetable, hence the wait.
		assertTrue(AppRun.waitUntil(() -> AppRun.rows(page(t)).toString().contains("晚"), 10000));
		ViewPager pager = t.findViewById(R.id.pager);
		pager.setCurrentItem(pager.getCurrentItem() + 1, false);
		assertEquals("1000", t.currentstid);
		assertTrue(AppRun.waitUntil(() -> page(t) != null && AppRun.rows(page(t)).toString().contains("晚"), 10000));
		ListView list = page(t);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Bundle d = (Bundle) list.getAdapter().getItem(i);
			String row = String.join(" ", AppRun.texts(list.getAdapter().getView(i, null, list)));
			// Rows of class 區 must show the exact delay, 2 plus lineid mod 7 minutes; lineid 101
			// gives 101 % 7 = 3, so 晚5分. Rows of other classes must not contain 晚 at all.
			String late = "區".equals(d.getString("class")) ? "晚" + (2 + Integer.parseInt(d.getString("lineid")) % 7) + "分" : "晚";
			assertEquals(row, "區".equals(d.getString("class")), row.contains(late));
		}
	}

	@Test
	public void tappedTrainShowsItsStopsWithThisStationHighlighted() {
		trainvc t = open();
		ListView list = page(t);
		int pos = 0;
		// Finds the row of train 101; if it is missing, the loop runs past the list's end and
		// getItem throws.
		while (!"101".equals(((Bundle) list.getAdapter().getItem(pos)).getString("lineid")))
			pos++;
		list.performItemClick(null, pos, pos);
		Intent i = shadowOf(t).getNextStartedActivity();
		assertEquals(trainttvc.class.getName(), i.getComponent().getClassName());
		trainttvc tt = Robolectric.buildActivity(trainttvc.class, i).setup().get();
		// trim allows for padding around the title text.
		assertEquals("101 南港 - 中壢", tt.lblnavtitle.getText().toString().trim());
		assertEquals("每日行駛", tt.txtnote.getText().toString());
		assertEquals(Arrays.asList("南港 00:20", "松山 00:24", "台北 00:30", "板橋 00:38", "桃園 00:55", "中壢 01:03"), AppRun.rows(tt.tblview));
		int navbg = ((ApplicationBanner) tt.getApplication()).navbgint;
		List<Integer> lit = new ArrayList<>();
		// Row 1 is 松山, the station whose page was tapped; only that row may have the navigation
		// colour as its background.
		for (int r = 0; r < 6; r++) {
			Drawable bg = tt.tblview.getAdapter().getView(r, null, tt.tblview).getBackground();
			if (bg instanceof ColorDrawable && ((ColorDrawable) bg).getColor() == navbg)
				lit.add(r);
		}
		assertEquals(Arrays.asList(1), lit);
	}

	@Test
	public void pickerMovesThePagerToTheChosenStation() {
		trainvc t = open();
		t.findViewById(R.id.btnlist).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		WheelView area = d.findViewById(R.id.wvarea), site = d.findViewById(R.id.wvsite);
		// The dialog opens on the first area and its first station.
		assertEquals("桃園地區", centre(area));
		assertEquals("桃園", centre(site));
		// Tapping a wheel child turns that wheel to it.
		area.getChildAt(3).performClick();
		assertEquals("台北地區", centre(area));
		assertEquals("台北", centre(site));
		site.getChildAt(4).performClick();
		assertEquals("板橋", centre(site));
		click(d, DialogInterface.BUTTON_POSITIVE);
		ViewPager pager = t.findViewById(R.id.pager);
		assertTrue(AppRun.waitUntil(() -> page(t) != null && page(t).getAdapter() != null, 5000));
		assertEquals("板橋", AppRun.texts(t.tabLayout).get(pager.getCurrentItem()));
		assertEquals("1020", t.currentstid);
		assertTrue(AppRun.rows(page(t)).contains("00:38 101 南港 - 中壢  每日行駛 自"));
	}

	/** sitedialog.java:171: the first area's stations are shown at once, and 確定 takes the one in the middle. */
	@Test
	public void pickerOpensOnTheFirstAreasStations() {
		trainvc t = open();
		t.findViewById(R.id.btnlist).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("桃園", centre(d.findViewById(R.id.wvsite)));
		click(d, DialogInterface.BUTTON_POSITIVE);
		// 確定 sets the station id at once, before the page for it loads.
		assertEquals("1080", t.currentstid);
		assertTrue(AppRun.waitUntil(() -> page(t) != null && page(t).getAdapter() != null, 5000));
		ViewPager pager = t.findViewById(R.id.pager);
		assertEquals("桃園", AppRun.texts(t.tabLayout).get(pager.getCurrentItem()));
	}

	/** sitedialog.java:160: 台中 then 高雄 put the station wheel at the same row; 確定 takes 高雄, the station shown. */
	@Test
	public void pickerTakesTheShownStationAfterAnAreaSwitch() {
		trainvc t = open();
		t.findViewById(R.id.btnlist).performClick();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		WheelView area = d.findViewById(R.id.wvarea), site = d.findViewById(R.id.wvsite);
		area.getChildAt(4).performClick();
		assertEquals("台中", centre(site));
		area.getChildAt(3).performClick();
		assertEquals("高雄地區", centre(area));
		assertEquals("高雄", centre(site));
		click(d, DialogInterface.BUTTON_POSITIVE);
		// The id is that of the station the wheel shows, after the station wheel kept its row
		// across the area switch.
		assertEquals("4400", t.currentstid);
	}

	/** trainvc.java:649-655, 671-674: 確定 on the shown day, calendar untouched, keeps that day (not 1970-01-01). */
	@Test
	public void confirmWithCalendarUntouchedKeepsTheShownDay() {
		trainvc t = open();
		Date shown = t.ddate;
		t.findViewById(R.id.btndate).performClick();
		// 確定 with the calendar untouched must keep the same Date in ddate.
		click(t.diaBox, DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppRun.waitUntil(() -> t.m_ProgressDialog == null, 15000));
		assertEquals(t.dfmdw.format(shown), t.lblnavtitle.getText().toString());
		assertEquals(shown, t.ddate);
	}

	/** trainvc.java:642-656 vs 486: after 今天 or 確定 on today, swiping still loads today's delays. */
	@Test
	public void delaysStillLoadAfterTheDateDialog() {
		trainvc t = open();
		assertTrue(AppRun.waitUntil(() -> AppRun.rows(page(t)).toString().contains("晚"), 10000));
		ViewPager pager = t.findViewById(R.id.pager);
		// The neutral button is the one the class's comments call 今天; for 確定, the shown day is
		// tapped first.
		for (int button : new int[] { DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE }) {
			t.findViewById(R.id.btndate).performClick();
			if (button == DialogInterface.BUTTON_POSITIVE)
				touch(t.diaBox.findViewById(R.id.calendarView), t.ddate);
			click(t.diaBox, button);
			// After each dialog, swiping to another station must still bring delay data within 6
			// s.
			pager.setCurrentItem(pager.getCurrentItem() + 1, false);
			assertTrue("no delays after button " + button,
					AppRun.waitUntil(() -> page(t) != null && AppRun.rows(page(t)).toString().contains("晚"), 6000));
		}
	}

	/** rootvc 火車 → trainvc, until the nearest station's page lists its trains. */
	private static trainvc open() {
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();
		root.findViewById(R.id.btntrain).performClick();
		Intent i = shadowOf(root).getNextStartedActivity();
		assertEquals(trainvc.class.getName(), i.getComponent().getClassName());
		trainvc t = Robolectric.buildActivity(trainvc.class, i).setup().get();
		// Waits up to 15 s: the first open may have to download the day's database before any row
		// appears.
		assertTrue(AppRun.waitUntil(() -> page(t) != null && page(t).getAdapter() != null && page(t).getAdapter().getCount() > 0, 15000));
		return t;
	}

	private static ListView page(trainvc t) {
		ViewPager pager = t.findViewById(R.id.pager);
		// Null until the pager's adapter is a trainvc.fragAdapter and the current item's fragment
		// exists; callers poll this through waitUntil.
		if (!(pager.getAdapter() instanceof trainvc.fragAdapter))
			return null;
		fragtrain f = (fragtrain) ((trainvc.fragAdapter) pager.getAdapter()).getFragment(pager.getCurrentItem());
		return f == null ? null : f.tblview;
	}

	private static List<String> deps(ListView list) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(((Bundle) list.getAdapter().getItem(i)).getString("dep"));
		return out;
	}

	/** Where the list opens at time hm: two rows above the first train not gone (the top when none is left). */
	private static int scrollTo(List<String> deps, String hm) {
		// With deps 00:19, 00:24, 00:30, 00:38 and hm 00:31, the first departure not gone is index
		// 3, so the result is 1. With hm 00:20 it is index 1, and max(0, -1) gives 0.
		for (int i = 0; i < deps.size(); i++)
			if (deps.get(i).compareTo(hm) >= 0)
				return Math.max(0, i - 2);
		return 0;
	}

	private static String now() {
		// Zero-padded 24-hour text, so plain string comparison matches time order.
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("HH:mm");
		f.setTimeZone(TAIPEI);
		return f.format(new Date());
	}

	private static Date plusDays(Date d, int n) {
		// Adds calendar days as counted in Taipei.
		Calendar c = Calendar.getInstance(TAIPEI);
		c.setTime(d);
		c.add(Calendar.DAY_OF_MONTH, n);
		return c.getTime();
	}

	/** The user taps the calendar's cell of that (Taipei) day. */
	private static void touch(CalendarView cal, Date day) {
		Calendar c = Calendar.getInstance(TAIPEI);
		c.setTime(day);
		// Noon of the given day rather than its start, so a small shift between zones does not
		// land the calendar on the neighbouring date.
		cal.setDate(day.getTime() + 12 * 3600000L);
		// The listener is read from the calendar's private delegate field and called directly, as
		// a tap would call it, with the Taipei year, zero-based month and day.
		CalendarView.OnDateChangeListener l = ReflectionHelpers.getField(ReflectionHelpers.getField(cal, "mDelegate"), "mOnDateChangeListener");
		l.onSelectedDayChange(cal, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	private static void click(AlertDialog d, int button) {
		d.getButton(button).performClick();
		// Runs the work the click posted, so callers see its effects at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String centre(WheelView w) {
		// Child 2 of the wheel is the row these tests treat as centred and chosen.
		return String.join("", AppRun.texts(w.getChildAt(2)));
	}
}
