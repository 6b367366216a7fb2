/*
 * Builds the home activity rootvc and checks its title, then adds a group. btngroup starts
 * faveditvc for a result; the test builds that activity from the captured intent, replaces the
 * default name 未命名 with 上班 and saves. It then hands RESULT_OK back with receiveResult, after which
 * the list has one more group row holding 上班. No server is started, so tearDown passes null to
 * AppRun.leave.
 */
package com.ralleZa.TaipeiBusLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The app starts on its home screen, and a favourite group added through faveditvc shows in its list. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
	@After
	public void tearDown() {
		AppRun.leave(null);
	}

	@Test
	public void addGroupShowsInHomeList() {
		rootvc root = Robolectric.buildActivity(rootvc.class).setup().get();
		assertEquals("雙北公車", root.lblnavtitle.getText().toString());
		ListView list = root.findViewById(R.id.tblview);
		// Footer views are subtracted so that only group rows are compared.
		int before = list.getAdapter().getCount() - list.getFooterViewsCount();

		root.findViewById(R.id.btngroup).performClick();
		ShadowActivity.IntentForResult started = shadowOf(root).getNextStartedActivityForResult();
		assertEquals(faveditvc.class.getName(), started.intent.getComponent().getClassName());
		faveditvc edit = Robolectric.buildActivity(faveditvc.class, started.intent).setup().get();
		EditText name = edit.findViewById(R.id.txtfav);
		assertEquals("未命名", name.getText().toString());
		name.setText("上班");
		edit.findViewById(R.id.btnsave).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		shadowOf(root).receiveResult(started.intent, Activity.RESULT_OK, null);

		assertEquals(before + 1, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertTrue(AppRun.rows(list).contains("上班"));
	}
}
