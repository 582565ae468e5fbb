/*
 * Robolectric tests of MainActivity's user and more tabs against the stub shop server: which
 * screen each entry opens before and after login, sending feedback, and logging out then in again.
 * tab builds one MainActivity per test on first use and clicks a tab; tap clicks a view and
 * returns the intent it started; login, waitFor and tapOnErrorPage come from AppCase. tap needs
 * main, so a test calls tab before it.
 */
package com.obvivik;

import static com.obvivik.RegisterLoginTest.info;
import static com.obvivik.RegisterLoginTest.type;
import static com.obvivik.RegisterLoginTest.where;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.obvivik.fragment.MoreFragment;
import com.obvivik.stub.ShopServer;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppCase {

	private ActivityController<MainActivity> main;

	private MainActivity tab(int tab) {
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup();
		}
		// Idling the main looper lets the tab switch finish before the test looks for the tab's
		// views.
		main.get().findViewById(tab).performClick();
		ShadowLooper.idleMainLooper();
		return main.get();
	}

	private Intent tap(int id) {
		// Cleared first, so the result is the intent this click started, or null if it started
		// none.
		shadowOf(main.get()).clearNextStartedActivities();
		main.get().findViewById(id).performClick();
		return shadowOf(main.get()).getNextStartedActivity();
	}

	/**
	 * A null where asserts that the intent carries no "where" extra.
	 */
	private static void assertStarts(Class<?> screen, String where, Intent intent) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		assertEquals(where, intent.getStringExtra("where"));
	}

	@Test
	public void userTabOpensItsScreensOrLoginFirst() throws Exception {
		TextView logintv = (TextView) tab(R.id.textView4).findViewById(R.id.logintv);
		assertEquals("点此登录", logintv.getText().toString());
		assertStarts(ShoppingcarActivity.class, null, tap(R.id.shoppingCar));
		// Before login, address and order send the user to LoginActivity, tagged with where to go
		// back to.
		assertStarts(LoginActivity.class, "address", tap(R.id.address));
		assertStarts(LoginActivity.class, "order", tap(R.id.order));
		Intent login = tap(R.id.loginLayout);
		assertStarts(LoginActivity.class, "user", login);

		assertTrue(login(login, "lina@example.com", "ln654321").isFinishing());
		// Pausing and resuming makes the user tab read the login state again and show the email.
		main.pause().resume();
		assertEquals("lina@example.com", logintv.getText().toString());
		assertStarts(ShoppingcarActivity.class, null, tap(R.id.shoppingCar));
		// After login the same entries open their screens directly; only order still carries a
		// "where".
		assertStarts(AddressActivity.class, null, tap(R.id.address));
		assertStarts(OrderManagerActivity.class, "user", tap(R.id.order));
	}

	@Test
	public void feedbackFromMenuAndMoreTabReachesTheStubWithTheUsersId() throws Exception {
		login(where("user"), "zhangwei@example.com", "zw123456");
		tab(R.id.textView5);
		assertStarts(FeedbackActivity.class, null, tap(R.id.feedback));
		// The options menu is a second route to the same feedback screen.
		shadowOf(main.get()).clickMenuItem(R.id.menu_feedback);
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertStarts(FeedbackActivity.class, null, intent);

		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		// The form checks the contact field first, then the message, each with its own toast.
		feedback.findViewById(R.id.sure).performClick();
		assertEquals("请输入您的联系方式", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.phone, "QQ 10001");
		feedback.findViewById(R.id.sure).performClick();
		assertEquals("请输入您的意见建议", ShadowToast.getTextOfLatestToast());
		type(feedback, R.id.message, "希望增加夜间配送");
		tapOnErrorPage(feedback.findViewById(R.id.sure), "连接错误，请检查网络后重试!");
		// The earlier tap met an error page; this one reaches the stub and the activity finishes.
		feedback.findViewById(R.id.sure).performClick();
		waitFor(feedback::isFinishing);
		assertEquals("提交成功，谢谢您的宝贵意见", ShadowToast.getTextOfLatestToast());

		List<?> messages = (List<?>) stubShop("messages");
		JSONObject m = (JSONObject) messages.get(0);
		// The fields are joined into one string so a single assertion shows all three; user id 1
		// is this account's id in the stub data.
		assertEquals("1 QQ 10001 希望增加夜间配送", m.getString("user_id") + " " + m.getString("title") + " " + m.getString("msg"));
	}

	/** The stub's stored state, which no endpoint reads back: ShopServer.server.shop.name. */
	private static Object stubShop(String name) throws Exception {
		// Starts from the static field server (o is null), then reads shop and name as instance
		// fields, each looked up on the runtime class of the value before it.
		Object o = null;
		Class<?> c = ShopServer.class;
		for (String n : new String[] { "server", "shop", name }) {
			Field f = c.getDeclaredField(n);
			f.setAccessible(true);
			o = f.get(o);
			c = o.getClass();
		}
		return o;
	}

	@Test
	public void logOutThenLogInAgainShowsTheUserTab() throws Exception {
		login(where("user"), "zhangwei@example.com", "zw123456");
		tab(R.id.textView5);
		assertTrue(main.get().findViewById(R.id.unlogin).isShown());
		Intent login = tap(R.id.unlogin);
		// Logging out stores isLogin false and userId -1, read here through the app's info
		// preferences.
		assertTrue(!info().getBoolean("isLogin", true));
		assertEquals(-1, info().getInt("userId", 0));
		assertStarts(LoginActivity.class, "more", login);

		assertTrue(login(login, "zhangwei@example.com", "zw123456").isFinishing());
		// A login started from the more tab sets MoreFragment.jump; the next resume clears it and
		// selects the user tab.
		assertTrue(MoreFragment.jump);
		main.pause().resume();
		ShadowLooper.idleMainLooper();
		assertTrue(!MoreFragment.jump && main.get().findViewById(R.id.textView4).isSelected());
		TextView logintv = (TextView) main.get().findViewById(R.id.logintv);
		assertTrue(logintv.isShown());
		assertEquals("zhangwei@example.com", logintv.getText().toString());
	}
}
