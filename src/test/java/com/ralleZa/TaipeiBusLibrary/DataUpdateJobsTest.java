package com.ralleZa.TaipeiBusLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The route database update (dbupdateastask) and the configuration refresh (plistupdatetask). */
@RunWith(RobolectricTestRunner.class)
public class DataUpdateJobsTest {
	/**
	 * Assigned inside each test rather than in a setup method, because the first test has to begin
	 * with an empty server tree.
	 */
	private StandInServer server;

	@After
	public void stop() {
		AppRun.leave(server);
	}

	@Test
	public void routeDatabaseIsDownloadedAndLinevcReadsTheNewLine() throws Exception {
		server = StandInServer.start(Files.createTempDirectory("empty-standin").toFile()); // every download fails
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();
		File busdb = new File(root.getExternalFilesDir(null), "bus.db");
		assertTrue(busdb.delete()); // no route database yet
		root.findViewById(R.id.btnsearch).performClick();
		Intent intent = shadowOf(root).getNextStartedActivity();
		assertEquals(linevc.class.getName(), intent.getComponent().getClassName());
		ActivityController<linevc> c = Robolectric.buildActivity(linevc.class, intent).setup();
		AlertDialog failed = failedDialog();
		assertEquals("更新路線資料庫", String.valueOf(shadowOf(ShadowDialog.getShownDialogs().get(0)).getTitle()));
		// Counts every progress dialog shown so far; each attempt adds one, so the counts 1, 2 and
		// 3 trace the first try, the retry and the resume.
		assertEquals(1, progressShown());
		assertEquals("再試一次?", shadowOf(failed).getMessage());
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 再試一次: the progress shows and it fails again
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, progressShown());
		// The negative button closes the failure dialog, and the third progress dialog below comes
		// from the resume.
		failedDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		// Replacing the empty server with AppRun's stocked one lets the next download succeed.
		server.stop();
		server = AppRun.server();
		c.pause().resume(); // back on the screen with the stand-in reachable
		assertEquals(3, progressShown());
		assertTrue(AppRun.waitUntil(() -> "路線表更新完成".equals(ShadowToast.getTextOfLatestToast()), 30000));
		assertTrue(busdb.exists());
		assertEquals("bus20240201.zip", c.get().app.appnd.getString("dbversion", ""));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Typing 6, 2 and 1 filters linevc's list, and a first row of 621 shows that the
		// downloaded database is being read.
		AppRun.press(c.get(), "6", "2", "1");
		ListView list = c.get().findViewById(R.id.tblview);
		assertEquals("621", AppRun.rows(list).get(0).split(" ")[0]);
	}

	@Test
	public void keyPlistIsRefreshedAtMostOnceAMinute() throws Exception {
		server = AppRun.server();
		ActivityController<rootvc> c = Robolectric.buildActivity(rootvc.class).setup();
		File saved = new File(c.get().getFilesDir(), "key.plist");
		assertTrue(AppRun.waitUntil(() -> read(saved).contains("bus20240201.zip"), 20000));
		c.pause().resume();
		// After the resume, the app's parsed key map holds the zip name from the saved plist.
		assertEquals("bus20240201.zip", c.get().app.mdkey.get("dbversion3").toString());

		// within the minute a changed plist on the server is not fetched
		File tree = Files.createTempDirectory("plist-standin").toFile();
		File served = new File(System.getProperty("standin.dir", "target/standin"), "bus-data.example/bus/key.plist");
		new File(tree, "bus-data.example/bus").mkdirs();
		Files.write(new File(tree, "bus-data.example/bus/key.plist").toPath(),
				read(served).replace("bus20240201.zip", "bus20240301.zip").getBytes(StandardCharsets.UTF_8));
		server.stop();
		server = StandInServer.start(tree);
		c.pause().resume();
		// Waits for plisttask to finish; the saved file still naming the old zip then shows that
		// nothing was fetched within the minute.
		assertTrue(AppRun.waitUntil(() -> c.get().app.plisttask.getStatus() == AsyncTask.Status.FINISHED, 20000));
		assertTrue(read(saved).contains("bus20240201.zip"));
	}

	/** Waits for the 下載資料庫失敗 dialog. */
	private static AlertDialog failedDialog() {
		assertTrue(AppRun.waitUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			// ProgressDialog extends AlertDialog, so it is excluded here and the title check then
			// picks out the failure dialog.
			return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()
					&& "下載資料庫失敗".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()));
		}, 30000));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static long progressShown() {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).count();
	}

	private static String read(File f) {
		try {
			return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			// A missing or unreadable file reads as empty text, so the waits built on contains()
			// keep polling instead of failing.
			return "";
		}
	}
}
