package com.ralleZa.TaipeiBusLibrary;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * Starts the app as a user would (not part of the test suite): the stand-in server, a location
 * near the sample stops, the Application and the manifest's launcher activity; prints what the
 * screen shows and draws it to target/screen.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		StandInServer server = AppRun.server();
		try {
			// the app's own centre (Taipei's is AppRun.LAT/LNG)
			AppRun.locate(ApplicationBanner.ndlocalize.getDouble("lat"), ApplicationBanner.ndlocalize.getDouble("lng"));
			Activity a = Robolectric.buildActivity(rootvc.class).setup().get();
			AppRun.waitUntil(() -> false, Long.getLong("start.wait", 5000));
			System.out.println("---- " + a.getClass().getSimpleName() + " shows:");
			for (String t : AppRun.texts(a.getWindow().getDecorView()))
				System.out.println(t);
			File png = new File(System.getProperty("screen.png", "target/screen.png"));
			AppRun.png(a, png);
			System.out.println("---- screen drawn to " + png);
		} finally {
			server.stop();
		}
	}
}
