package com.obvivik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start example (not part of the test run): starts the app as a new user would on the stub
 * shop server, follows each started activity to MainActivity with the home tab's goods loaded,
 * prints the texts the screen shows and saves its picture as target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppCase {

	@Test
	public void start() throws Exception {
		Activity current = Robolectric.buildActivity(Splash.class).setup().get();
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		while (!(current instanceof MainActivity)) {
			Intent next = shadowOf(current).getNextStartedActivity();
			if (next == null) {
				// The first-run guide waits for its start button on the last page.
				((ViewPager) current.findViewById(R.id.help_viewpager)).setCurrentItem(3);
				current.findViewById(R.id.start_btn).performClick();
				continue;
			}
			System.out.println("-> " + next.getComponent().getShortClassName());
			current = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
		}
		View screen = current.getWindow().getDecorView();
		idleUntil(10000, () -> goodsShown(screen));
		printTexts(screen);
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		FileOutputStream out = new FileOutputStream("target/start.png");
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("saved target/start.png");
	}

	private static boolean goodsShown(View view) {
		if (view instanceof ListView && view.isShown()) {
			ListView list = (ListView) view;
			return list.getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (goodsShown(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
