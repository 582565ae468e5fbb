package com.obvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.obvivik.adapter.DbAdapter;
import com.obvivik.entity.ShoppingCar;
import com.obvivik.stub.ShopServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's Robolectric tests. Each test has a new application and data folder, while the
 * app keeps its database adapter and cart in static fields: both are dropped before each test. The
 * stub shop server runs for every test, with its data as shipped.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

	@Before
	public void freshApp() throws Exception {
		Field instance = DbAdapter.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ShoppingCar.getInstance().getGoodslist().clear();
		ShopServer.start();
		ShopServer.reset();
	}

	/**
	 * Lets background work go on: every 50 ms, for at most ms, runs the main looper until done holds.
	 * Tells whether done holds at the end, for a test that checks it (or that it did not happen).
	 */
	protected static boolean idleUntil(long ms, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < ms / 50 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		return done.getAsBoolean();
	}

	/** Waits as idleUntil does, for at most ms, and asserts that done holds. */
	protected static void waitFor(long ms, BooleanSupplier done) throws InterruptedException {
		assertTrue(idleUntil(ms, done));
	}

	/** Waits up to 5 s for done, and asserts that it holds. */
	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		waitFor(5000, done);
	}

	/** The text of the TextView id in an Activity or a View. */
	protected static String text(Object in, int id) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/**
	 * The next activity that from starts, which must be of class cls; waits up to 10 s for the start
	 * if none is there yet.
	 */
	protected static Intent next(Activity from, Class<?> cls) throws InterruptedException {
		idleUntil(10000, () -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Taps button while the shop answers with an error page, not JSON: waits for toast and checks
	 * that the progress dialog is closed, then lets the shop answer normally again.
	 */
	protected static void tapOnErrorPage(View button, String toast) throws InterruptedException {
		ShopServer.setErrorPage(true);
		button.performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		ShopServer.setErrorPage(false);
	}

	/** Fills LoginActivity (started by intent), taps login and waits for the answer's toast. */
	protected static LoginActivity login(Intent intent, String email, String pwd) throws InterruptedException {
		LoginActivity login = start(LoginActivity.class, intent);
		((TextView) login.findViewById(R.id.emailet)).setText(email);
		((TextView) login.findViewById(R.id.passwordet)).setText(pwd);
		ShadowToast.reset();
		login.findViewById(R.id.login).performClick();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return login;
	}
}
