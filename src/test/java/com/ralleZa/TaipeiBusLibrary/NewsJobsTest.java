/*
 * Checks the news footer of rootvc and listvc, what tapping its rows opens, and how train delay
 * rows are built and kept. footer waits until vfooter is shown and holds a given text, then joins
 * each rootnewscell's texts into one string per row; cell finds a row and page follows its tap
 * into newsvc. Most tests use AppRun.server, while the train tests serve a reply tree that traPage
 * builds around the current Taipei time.
 */
package com.ralleZa.TaipeiBusLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** The news footer 燒新聞 of rootvc and listvc, the pages its rows open, and its faults. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {
	/**
	 * Started inside each test, because some tests need their own reply tree; stop passes it to
	 * AppRun.leave.
	 */
	private StandInServer server;

	@After
	public void stop() {
		AppRun.leave(server);
	}

	@Test
	public void footerShowsHoroscopePm25WeatherAndDelayRows() throws Exception {
		server = AppRun.server();
		AppRun.locate(AppRun.LAT, AppRun.LNG);
		ActivityController<rootvc> c = Robolectric.buildActivity(rootvc.class).setup();
		rootvc root = c.get();
		List<String> rows = footer(root, "松山站");
		assertEquals("燒新聞", AppRun.texts(root.vfooter.getChildAt(0)).get(0));
		// Rows come in this order: horoscope, PM2.5, weather, train delays.
		assertTrue(rows.get(0), rows.get(0).matches("\\S+座  \\S+ 星座運勢每日送"));
		assertEquals("臺北市 松山 濃度中(等級4)\n相當於 日抽 3 根煙 PM2.5台灣 - 2024/01/02 10:00", rows.get(1));
		assertTrue(rows.get(2), rows.get(2).contains("今晚天氣 : 多雲 16℃") && rows.get(2).endsWith(" 信義區 - 中央氣象局"));
		// One or more delay lines (direction, 區間, time, a delay of 2 to 8 minutes, train number)
		// followed by the station and its date and time.
		assertTrue(rows.get(3), rows.get(3).matches("(往\\S+ 區間 \\d\\d:\\d\\d 晚[2-8]分 \\d+車次\n?)+ 松山站\u3000\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));

		// listvc (a group tapped on rootvc) shows the same footer
		new SettingHelper(root).execute("insert into favh (oid,favname) values('99','上班')");
		c.pause().resume();
		ListView list = root.findViewById(R.id.tblview);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent intent = shadowOf(root).getNextStartedActivity();
		assertEquals(listvc.class.getName(), intent.getComponent().getClassName());
		listvc lv = Robolectric.buildActivity(listvc.class, intent).setup().get();
		List<String> lvrows = footer(lv, "松山站");
		assertEquals(4, lvrows.size());
		// subList(1, 3) compares rows 1 and 2, the PM2.5 and weather rows, which both screens must
		// show alike.
		assertEquals(rows.subList(1, 3), lvrows.subList(1, 3));
	}

	@Test
	public void footerRowsOpenNewsTrainAndHoroscopePages() throws Exception {
		server = AppRun.server();
		AppRun.locate(AppRun.LAT, AppRun.LNG);
		ActivityController<rootvc> c = Robolectric.buildActivity(rootvc.class).setup();
		rootvc root = c.get();
		footer(root, "松山站");

		assertEquals("https://www.facebook.com/taiwanpm2.5", page(root, "PM2.5台灣"));
		assertEquals("http://www.cwb.gov.tw/m/f/town368/6300200.php", page(root, "中央氣象局"));
		cell(root, "松山站").performClick();
		assertEquals(trainvc.class.getName(), shadowOf(root).getNextStartedActivity().getComponent().getClassName());

		cell(root, "星座運勢每日送").performClick();
		Intent intent = shadowOf(root).getNextStartedActivity();
		assertEquals(horoscopevc.class.getName(), intent.getComponent().getClassName());
		horoscopevc h = Robolectric.buildActivity(horoscopevc.class, intent).setup().get();
		ListView signs = h.findViewById(R.id.tblview);
		// Row 11 is expected to be 雙魚座; after it is read, resuming rootvc must show that sign in
		// the footer's first row.
		signs.performItemClick(signs.getAdapter().getView(11, null, signs), 11, 11);
		assertTrue(AppRun.texts(h.findViewById(R.id.txtcontent)).get(0).startsWith("雙魚座"));
		c.pause().resume();
		assertTrue(footer(root, "雙魚座").get(0).startsWith("雙魚座  財運佳"));
	}

	/** getnewstask.java:149-150: a late train whose time has just passed stays in the delay row. */
	@Test
	public void lateTrainJustGoneStaysInDelayRow() throws Exception {
		// A train due one minute ago but 5 minutes late must still be listed.
		String gone = taipeiTime(-1);
		server = StandInServer.start(traPage(gone + "|5"));
		AppRun.locate(AppRun.LAT, AppRun.LNG);
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();
		List<String> rows = footer(root, "松山站");
		assertTrue(rows.toString(), rows.toString().contains("往台北 區間 " + gone + " 晚5分 7001車次 松山站"));
	}

	/** getnewstask.java:101-103: within a minute a resume keeps the delay rows instead of fetching again. */
	@Test
	public void delayRowsAreFetchedAtMostOnceAMinute() throws Exception {
		File tree = traPage(taipeiTime(-1) + "|5", taipeiTime(10) + "|3");
		server = StandInServer.start(tree);
		AppRun.locate(AppRun.LAT, AppRun.LNG);
		ActivityController<rootvc> c = Robolectric.buildActivity(rootvc.class).setup();
		List<String> rows = footer(c.get(), "松山站");
		// Once the train reply is gone, a fetch within the minute would change the rows, so equal
		// rows show the first fetch was kept.
		deleteTree(new File(tree, "twtraffic.tra.gov.tw")); // a second fetch would find no page
		c.pause().resume();
		assertEquals(rows, footer(c.get(), "燒新聞"));
	}

	/** templatevc.java:238-249: level 10, the highest, is worded 非常高. */
	@Test
	public void pm25Level10IsVeryHigh() throws Exception {
		server = AppRun.server();
		// This location is next to a station whose reply is level 10.
		AppRun.locate(25.0129, 121.4580); // by the 板橋 station, level 10
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();
		assertTrue(footer(root, "PM2.5台灣").contains("新北市 板橋 濃度非常高(等級10)\n相當於 日抽 5 根煙 PM2.5台灣 - 2024/01/02 10:00"));
	}

	/** Waits until the footer is shown with a row holding text, and returns its rows (title and time). */
	private static List<String> footer(templatevc vc, String text) {
		// The wait's result is ignored; on timeout the rows are whatever the footer holds.
		AppRun.waitUntil(() -> vc.vfooter.getVisibility() == View.VISIBLE && String.join("\n", AppRun.texts(vc.vfooter)).contains(text), 20000);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < vc.vfooter.getChildCount(); i++)
			if (vc.vfooter.getChildAt(i) instanceof rootnewscell)
				rows.add(String.join(" ", AppRun.texts(vc.vfooter.getChildAt(i))));
		return rows;
	}

	private static rootnewscell cell(templatevc vc, String text) {
		for (int i = 0; i < vc.vfooter.getChildCount(); i++)
			if (vc.vfooter.getChildAt(i) instanceof rootnewscell && AppRun.texts(vc.vfooter.getChildAt(i)).toString().contains(text))
				return (rootnewscell) vc.vfooter.getChildAt(i);
		// Fails the test, naming the sought text, when no row holds it.
		throw new AssertionError("no footer row with " + text);
	}

	/** Taps the row holding text and returns the URL the news page's WebView loads. */
	private static String page(templatevc vc, String text) {
		cell(vc, text).performClick();
		Intent intent = shadowOf(vc).getNextStartedActivity();
		assertEquals(newsvc.class.getName(), intent.getComponent().getClassName());
		newsvc news = Robolectric.buildActivity(newsvc.class, intent).setup().get();
		WebView wv = news.findViewById(R.id.wv);
		assertNotNull(wv);
		return shadowOf(wv).getLastLoadedUrl();
	}

	/** Taipei time minutes from now as HH:mm (waiting out 00:00, where a minute back is yesterday). */
	private static String taipeiTime(int minutes) throws InterruptedException {
		SimpleDateFormat f = new SimpleDateFormat("HH:mm", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
		// At 00:00, a minute back wraps to 23:59 of the day before, so the loop sleeps a second at
		// a time until the clock leaves 00:00.
		while (f.format(new Date()).equals("00:00"))
			Thread.sleep(1000);
		// minutes * 60000L is computed as a long; for example, -1 gives the HH:mm of one minute
		// ago.
		return f.format(new Date(System.currentTimeMillis() + minutes * 60000L));
	}

	/** A reply tree with only the TRA page of 松山 (0990): 區間車 trains to 台北, each "HH:mm|minutes late". */
	private static File traPage(String... trains) throws Exception {
		File root = Files.createTempDirectory("news-standin").toFile();
		File dir = new File(root, "twtraffic.tra.gov.tw/twrail/mobile");
		dir.mkdirs();
		StringBuilder page = new StringBuilder("<html><body><script>\n");
		// Train numbers start at 7001 and go up by 2, so two trains get 7001 and 7003.
		int id = 7001;
		for (String t : trains) {
			String[] f = t.split("\\|");
			// Each train adds seven push lines: type, number, time, 台北, "1", minutes late and an
			// empty value.
			for (String v : new String[] { "區間車", Integer.toString(id), f[0], "台北", "1", f[1], "" })
				page.append("TRSearchResult.push('").append(v).append("');\n");
			id += 2;
		}
		// The file name holds the request's path and query with searchdate as *, under a folder
		// named after the host, and the page is written as UTF-8.
		Files.write(new File(dir, "StationSearchResult.aspx?searchdate=*&fromstation=0990").toPath(),
				page.append("</script></body></html>\n").toString().getBytes(StandardCharsets.UTF_8));
		return root;
	}

	private static void deleteTree(File f) {
		File[] in = f.listFiles();
		// Children are deleted first because a folder that is not empty cannot be deleted.
		if (in != null)
			for (File g : in)
				deleteTree(g);
		f.delete();
	}
}
