/*
 * Robolectric tests of the app's entry screens: the help pager, the first-start guide,
 * MainActivity's bottom tabs, its options menu and the double back-press exit. Each test builds
 * activities with Robolectric and drives them with clicks, touch events or menu calls. It then
 * checks view visibility, started intents and the "kzj_info" shared preferences that the screens
 * read and write. Some tests write the login flag into that file before MainActivity is built, so
 * that they can check the exit path clears it.
 */
package com.obvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppCase {
	/**
	 * Same preferences file the screens use; the tests read the stored version name and login flag
	 * through it and set the login flag before building MainActivity.
	 */
	private final SharedPreferences kzjInfo = RuntimeEnvironment.getApplication().getSharedPreferences("kzj_info", Activity.MODE_PRIVATE);

	/**
	 * setup takes MainActivity through create, start and resume; every call returns a new
	 * instance, which is how the guide test checks a second start.
	 */
	private MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Clicks a bottom tab: true when it is selected and the view shows. */
	private boolean tab(MainActivity main, int id, int shows) {
		main.findViewById(id).performClick();
		// Runs the work the click posted before the selected and shown states are read.
		ShadowLooper.idleMainLooper();
		// isShown needs the view and all its ancestors visible, so a view in a hidden fragment
		// fails here.
		return main.findViewById(id).isSelected() && main.findViewById(shows).isShown();
	}

	@Test
	public void helpShowsStartOnlyOnTheLastPage() {
		Activity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		ViewPager pager = (ViewPager) help.findViewById(R.id.help_viewpager);
		View start = help.findViewById(R.id.start_btn);
		// The start button is hidden on the first page.
		assertEquals(View.GONE, start.getVisibility());
		// Page index 3 is the fourth page; going there and back to index 2 checks that the button
		// hides again on leaving, not just that it starts hidden.
		pager.setCurrentItem(3);
		pager.setCurrentItem(2);
		assertEquals(View.GONE, start.getVisibility());
		pager.setCurrentItem(3);
		start.performClick();
		assertEquals("1.0", kzjInfo.getString("versionname", null));
		assertTrue(help.isFinishing());
	}

	@Test
	public void guideOpensOverHomeOnTheFirstStartOnlyAndClosesOnASwipe() throws Exception {
		MainActivity main = main();
		// The first MainActivity starts GuideActivity as its next activity.
		Intent guide = shadowOf(main).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		// A second MainActivity in the same test starts nothing, so the first start is remembered
		// across instances.
		assertNull(shadowOf(main()).getNextStartedActivity());

		ActivityController<GuideActivity> c = Robolectric.buildActivity(GuideActivity.class, guide).setup();
		Activity g = c.get();
		// A down at x 400 and an up at x 100 a moment later make a 300-pixel leftward swipe.
		g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 300, 0));
		g.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 100, 300, 0));
		assertTrue(g.isFinishing());
		assertEquals(R.anim.slide_out_left, shadowOf(g).getPendingTransitionExitAnimationResourceId());
		// The closed guide's hand sweep is no longer scheduled.
		c.pause().stop().destroy();
		// A zero next scheduled time means nothing is left queued on the main looper.
		waitFor(() -> ShadowLooper.shadowMainLooper().getNextScheduledTaskTime().isZero());
	}

	@Test
	public void bottomTabsSwitchFragmentsThatKeepTheirState() {
		MainActivity main = main();
		assertTrue(tab(main, R.id.textView2, R.id.searchet));
		TextView search = (TextView) main.findViewById(R.id.searchet);
		// Text typed here is checked after the tabs come back round, to show the fragment kept its
		// state.
		search.setText("头痛");
		assertTrue(tab(main, R.id.textView3, R.id.adultBMI));
		assertFalse(search.isShown() || main.findViewById(R.id.textView2).isSelected());
		assertTrue(tab(main, R.id.textView4, R.id.loginLayout));
		assertTrue(tab(main, R.id.textView5, R.id.aboutkzj));
		assertTrue(tab(main, R.id.textView2, R.id.searchet));
		// assertSame proves the same view instance returns, so the search fragment was not
		// rebuilt.
		assertSame(search, main.findViewById(R.id.searchet));
		assertEquals("头痛", search.getText().toString());
		assertTrue(tab(main, R.id.textView1, R.id.pager));
		assertFalse(search.isShown());

		// A recreated screen shows the home tab alone.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		// Another tab is selected before recreating, so a restored selection would show up below.
		assertTrue(tab(c.get(), R.id.textView3, R.id.adultBMI));
		main = c.recreate().get();
		ShadowLooper.idleMainLooper();
		// One child in changelayout means only the home fragment is present after recreation, with
		// no restored copies beside it.
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.changelayout)).getChildCount());
		assertTrue(main.findViewById(R.id.textView1).isSelected() && main.findViewById(R.id.pager).isShown());
	}

	@Test
	public void optionsMenuOpensFeedbackAndFinishes() {
		kzjInfo.edit().putBoolean("isLogin", true).commit();
		MainActivity main = main();
		// Drops intents started during setup, such as the guide, so the next one read is the
		// feedback screen.
		shadowOf(main).clearNextStartedActivities();
		assertEquals("退出", shadowOf(main).getOptionsMenu().findItem(R.id.menu_finish).getTitle().toString());
		shadowOf(main).clickMenuItem(R.id.menu_feedback);
		assertEquals(FeedbackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.menu_finish);
		assertTrue(main.isFinishing());
		// The default of true makes this pass only when false is actually stored.
		assertFalse(kzjInfo.getBoolean("isLogin", true));
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		kzjInfo.edit().putBoolean("isLogin", true).commit();
		MainActivity main = main();
		main.onBackPressed();
		assertEquals("再按一次后退键退出应用程序", ShadowToast.getTextOfLatestToast());
		// 2300 ms is past the two-second window, so the next press counts as a first press again:
		// a second toast and no finish.
		Thread.sleep(2300);
		main.onBackPressed();
		assertEquals(2, ShadowToast.shownToastCount());
		assertFalse(main.isFinishing());
		// A press inside the window after the last one finishes the screen and clears the login
		// flag.
		main.onBackPressed();
		assertTrue(main.isFinishing());
		assertFalse(kzjInfo.getBoolean("isLogin", true));
	}
}
