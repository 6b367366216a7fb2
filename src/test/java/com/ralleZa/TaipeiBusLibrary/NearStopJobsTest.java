/*
 * Follows the nearby-stops path from rootvc with a set location, through the btnnearstop tap and
 * nearstopvc's distance-sorted list, search box and map pins, to a stop tap that opens
 * listbystgroupvc. Two background tasks on the shared app object gate the steps: plisttask is
 * awaited before nearstopvc opens, and dbtask before a stop's lines open. titles, map and centre
 * read pins and the map camera back for the asserts.
 */
package com.ralleZa.TaipeiBusLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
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

import standin.StandInServer;

/** Nearby stops: rootvc 附近站牌 → nearstopvc (list, search, map pins) → listbystgroupvc. */
@RunWith(RobolectricTestRunner.class)
public class NearStopJobsTest {
	private StandInServer server;

	@Before
	public void start() throws Exception {
		server = AppRun.server();
	}

	@After
	public void stop() {
		AppRun.leave(server);
	}

	@Test
	public void nearestStopsSearchMapAndOpenStop() {
		AppRun.locate(AppRun.LAT, AppRun.LNG);
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();
		// Waits up to 10000 ms; the result is not checked, so a timeout shows up in the later
		// asserts.
		AppRun.waitUntil(() -> root.app.plisttask.getStatus() == AsyncTask.Status.FINISHED, 10000);
		root.findViewById(R.id.btnnearstop).performClick();
		Intent started = shadowOf(root).getNextStartedActivity();
		assertEquals(nearstopvc.class.getName(), started.getComponent().getClassName());
		nearstopvc near = Robolectric.buildActivity(nearstopvc.class, started).setup().get();
		ListView list = near.findViewById(R.id.tblview);
		// Pins appear once the list is ready, so their presence signals that rows can be read.
		assertTrue(AppRun.waitUntil(() -> near.arrpin.size() > 0, 5000));

		// ten nearest, nearest first, each with distance and route count
		List<String> rows = AppRun.rows(list);
		assertEquals(10, rows.size());
		assertEquals("市政府 33公尺 7條路線", rows.get(0));
		assertEquals("市府站 409公尺 8條路線", rows.get(2));
		assertEquals(List.of("信義行政中心", "市政府"), titles(near.arrpin));

		// the search box filters by name
		EditText search = near.findViewById(R.id.txtsearch);
		search.setText("忠孝");
		// The filter keeps distance order: 忠孝敦化 at 1.4 km comes before 忠孝復興 at 2.1 km.
		assertEquals(List.of("忠孝敦化 1.4公里 2條路線", "忠孝復興 2.1公里 7條路線"), AppRun.rows(list));

		// "N條路線" flies the map to the stop, whose pin then shows
		list.getAdapter().getView(1, null, list).findViewById(R.id.btngomap).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		GoogleMap map = map(near);
		assertEquals(25.0416, centre(map, near).latitude, 5e-4);
		assertEquals(121.5437, centre(map, near).longitude, 5e-4);
		assertEquals(List.of("忠孝復興"), titles(near.arrpin));
		// at the schema's coordinates, all digits kept
		assertEquals(25.0416, near.arrpin.get(0).getPosition().latitude, 0);
		assertEquals(121.5437, near.arrpin.get(0).getPosition().longitude, 0);

		// tapping a stop lists every line through it, from the route database as updated on entry
		assertTrue(AppRun.waitUntil(() -> near.app.dbtask.getStatus() == AsyncTask.Status.FINISHED, 10000));
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		Intent open = shadowOf(near).getNextStartedActivity();
		assertEquals(listbystgroupvc.class.getName(), open.getComponent().getClassName());
		listbystgroupvc lines = Robolectric.buildActivity(listbystgroupvc.class, open).setup().get();
		assertEquals("忠孝復興", lines.lblnavtitle.getText().toString());
		assertEquals(List.of("經 中正紀念堂 20 . 往中正紀念堂 載入中", "經 台北車站 307 . 往西門站 載入中", "621 . 往台北車站 載入中",
				"935 . 往板橋車站 載入中", "經 國父紀念館 20 . 往松山車站 載入中", "935 . 往松山車站 載入中", "經 市政府 621 . 往松山車站 載入中",
				"F101 . 往台北101 載入中", "經 忠孝敦化 307 . 往市府站 載入中"), AppRun.rows((ListView) lines.findViewById(R.id.tblview)));
	}

	private static List<String> titles(List<Marker> pins) {
		List<String> out = new ArrayList<>();
		for (Marker m : pins)
			out.add(m.getTitle());
		return out;
	}

	private static GoogleMap map(nearstopvc near) {
		// A one-element array lets the lambda store the map; after the 2000 ms wait the result may
		// still be null.
		GoogleMap[] m = new GoogleMap[1];
		near.mapfm.getMapAsync(g -> m[0] = g);
		AppRun.waitUntil(() -> m[0] != null, 2000);
		return m[0];
	}

	private static LatLng centre(GoogleMap map, nearstopvc near) {
		View v = near.mapfm.getView();
		// Before layout the view size is 0, so a 1080×1920 view is assumed, and the centre pixel
		// is mapped back to a LatLng.
		int w = v.getWidth() > 0 ? v.getWidth() : 1080, h = v.getHeight() > 0 ? v.getHeight() : 1920;
		return map.getProjection().fromScreenLocation(new Point(w / 2, h / 2));
	}
}
