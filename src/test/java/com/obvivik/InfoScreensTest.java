/*
 * Opens each information screen from the more tab and checks its title, its hidden home button,
 * its back button and a phrase in its text. The pay-help text is compared with the labels of the
 * payment radio buttons inflated from the order layout, so the help must name the same options.
 */
package com.obvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class InfoScreensTest extends AppCase {

	@Test
	public void moreTabOpensEachInformationScreenWithTitleBarAndBack() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// textView5 selects the more tab; idling lets the switch finish before its rows are
		// clicked.
		main.findViewById(R.id.textView5).performClick();
		ShadowLooper.idleMainLooper();
		int[] rows = { R.id.aboutkzj, R.id.payhelp, R.id.find };
		Class<?>[] screens = { AboutActivity.class, PayHelpActivity.class, FindActivity.class };
		String[] titles = { "关于我们", "支付帮助", "找药帮助" };
		String[] texts = new String[3];
		for (int i = 0; i < rows.length; i++) {
			main.findViewById(rows[i]).performClick();
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup().get();
			assertEquals(titles[i], ((TextView) screen.findViewById(R.id.title)).getText().toString());
			assertEquals(View.INVISIBLE, screen.findViewById(R.id.home).getVisibility());
			// innerText gathers the visible text of the whole window, read before topleft finishes
			// the screen.
			texts[i] = shadowOf(screen.getWindow().getDecorView()).innerText();
			screen.findViewById(R.id.topleft).performClick();
			assertTrue(screen.isFinishing());
		}
		assertTrue(texts[0].contains("版本：V1.0"));
		View order = LayoutInflater.from(main).inflate(R.layout.submitorder_activity, null);
		for (int id : new int[] { R.id.daofuRb, R.id.alipayRb, R.id.alipaywapRb }) {
			assertTrue(texts[1].contains(((TextView) order.findViewById(id)).getText()));
		}
		assertTrue(texts[2].contains("扫描条形码"));
	}
}
