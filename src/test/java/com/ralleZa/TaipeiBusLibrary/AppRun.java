package com.ralleZa.TaipeiBusLibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitor;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import standin.StandInServer;

/** What the tests and the start class share: the stand-in server, a location, waiting, reading a screen. */
public class AppRun {
	public static final double LAT = 25.037534, LNG = 121.563795;

	public static StandInServer server() throws Exception {
		return StandInServer.start(new File(System.getProperty("standin.dir", "target/standin")));
	}

	/** Grants the permissions the app asks for and gives the device a last known location near the sample stops. */
	public static void locate(double lat, double lng) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS);
		Location l = new Location(LocationManager.PASSIVE_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String p : new String[] { LocationManager.PASSIVE_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER })
			shadowOf(lm).setLastKnownLocation(p, l);
	}

	/**
	 * Ends a test as a user leaves the app: each activity still shown is paused and stopped, which
	 * cancels its pollers and timers; then the tasks and timers already running end while the
	 * stand-in still answers, and their results reach the screen; then the stand-in stops. So no
	 * thread of this test posts to the main looper while the next test starts.
	 */
	public static void leave(StandInServer server) {
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		ActivityLifecycleMonitor shown = ActivityLifecycleMonitorRegistry.getInstance();
		for (Activity a : shown.getActivitiesInStage(Stage.RESUMED))
			in.callActivityOnPause(a);
		for (Stage s : new Stage[] { Stage.STARTED, Stage.PAUSED })
			for (Activity a : shown.getActivitiesInStage(s))
				in.callActivityOnStop(a);
		long end = System.currentTimeMillis() + 20000;
		for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; quiet = running() ? 0 : quiet + 1)
			waitUntil(() -> false, 50);
		if (server != null)
			server.stop();
	}

	/** Whether an AsyncTask runs or waits for a thread, or a Timer has a task due or running. */
	private static boolean running() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().startsWith("Timer-") && t.getState() != Thread.State.WAITING);
	}

	/** Runs the main looper (and the tasks it posts) until the condition holds; false after the time is up. */
	public static boolean waitUntil(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Presses linevc's keypad keys with these labels, one after another. */
	public static void press(linevc lv, String... keys) {
		for (String k : keys)
			key(lv.findViewById(R.id.kblayout), k).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View key(View v, String label) {
		if (v instanceof android.widget.Button && ((TextView) v).getText().toString().equals(label))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View k = key(((ViewGroup) v).getChildAt(i), label);
				if (k != null)
					return k;
			}
		return null;
	}

	/** Each row of a list as the adapter draws it: its visible texts joined by spaces. */
	public static List<String> rows(android.widget.AdapterView<?> list) {
		List<String> out = new ArrayList<>();
		android.widget.Adapter a = list.getAdapter();
		for (int i = 0; a != null && i < a.getCount(); i++)
			out.add(String.join(" ", texts(a.getView(i, null, list))));
		return out;
	}

	/** The texts of the visible TextViews (buttons included) under v, in layout order. */
	public static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Lays the activity's window out at its size and draws it into a PNG. */
	public static void png(Activity a, File f) throws Exception {
		View root = a.getWindow().getDecorView();
		int w = root.getWidth() > 0 ? root.getWidth() : 720, h = root.getHeight() > 0 ? root.getHeight() : 1280;
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}
}
