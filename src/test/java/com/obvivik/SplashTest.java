/*
 * Checks where Splash leads after three seconds of looper time: HelpActivity on the first run,
 * then, once HelpActivity's start button has been pressed, straight to MainActivity, so pressing
 * start leaves something that the next Splash reads.
 */
package com.obvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class SplashTest extends AppCase {

	/**
	 * Builds a new Splash, runs its delayed work, requires it to finish and returns the class it
	 * started.
	 */
	private String nextAfterSplash() {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstRunGoesThroughHelpThenStraightToMain() {
		assertEquals(HelpActivity.class.getName(), nextAfterSplash());

		Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		((ViewPager) help.findViewById(R.id.help_viewpager)).setCurrentItem(3);
		View start = help.findViewById(R.id.start_btn);
		assertEquals(View.VISIBLE, start.getVisibility());
		start.performClick();
		assertEquals(MainActivity.class.getName(), shadowOf(help).getNextStartedActivity().getComponent().getClassName());

		assertEquals(MainActivity.class.getName(), nextAfterSplash());
	}
}
