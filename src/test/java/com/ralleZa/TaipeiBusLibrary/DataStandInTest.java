package com.ralleZa.TaipeiBusLibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** The bundled data and the stand-in server: the key plist is refreshed, bus.db is in place, and linevc's online lookup lists what the server found. */
@RunWith(RobolectricTestRunner.class)
public class DataStandInTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		server = AppRun.server();
	}

	@After
	public void tearDown() {
		AppRun.leave(server);
	}

	@Test
	public void plistRefreshedBusDbCopiedAndOnlineLookupListsServerLines() throws Exception {
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();
		ApplicationBanner app = (ApplicationBanner) root.getApplication();
		assertTrue(new File(app.getExternalFilesDir(null), "bus.db").exists());
		File plist = new File(app.fnplist);
		assertTrue(AppRun.waitUntil(() -> app.appnd.getLong("lastupdateplist", 0) > 0, 20000));
		assertTrue(new String(Files.readAllBytes(plist.toPath()), StandardCharsets.UTF_8).contains("bus20240201.zip"));

		root.findViewById(R.id.btnsearch).performClick();
		linevc line = Robolectric.buildActivity(linevc.class, shadowOf(root).getNextStartedActivity()).setup().get();
		ViewGroup main = line.findViewById(R.id.mainLayout);
		ListView list = null;
		for (int i = 0; i < main.getChildCount(); i++)
			if (main.getChildAt(i).getId() == R.id.tblview)
				list = (ListView) main.getChildAt(i);
		final ListView found = list;
		// 棕 has no local line: the lookup runs by itself
		AppRun.press(line, "棕");
		assertTrue(AppRun.waitUntil(() -> AppRun.rows(found).stream().anyMatch(r -> r.startsWith("棕20")), 20000));
		// 2 has a local line (20); the footer asks the server, which also knows 棕20
		AppRun.press(line, "清除", "2");
		assertTrue(AppRun.rows(found).stream().noneMatch(r -> r.startsWith("棕20")));
		View footer = findFooter(found);
		footer.performClick();
		assertTrue(AppRun.waitUntil(() -> AppRun.rows(found).stream().anyMatch(r -> r.startsWith("棕20")), 20000));
	}

	private static View findFooter(ListView list) {
		android.widget.HeaderViewListAdapter a = (android.widget.HeaderViewListAdapter) list.getAdapter();
		return a.getView(a.getCount() - 1, null, list);
	}
}
