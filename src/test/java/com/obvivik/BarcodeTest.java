/*
 * Scans a barcode from start to end: opens CaptureActivity from the second tab's barcode button,
 * creates its preview surface by hand, feeds a blank frame and then one with an EAN-13 code drawn
 * on it, and checks that DetailActivity opens with that code and shows the goods' name from the
 * stub. frame builds the synthetic camera frames.
 */
package com.obvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.obvivik.zxing.CaptureActivity;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

public class BarcodeTest extends AppCase {

	/** A 640x480 NV21 preview frame (ShadowCamera's preview size): white, with the code's bars in the middle. */
	private static byte[] frame(String code) {
		int w = 640, h = 480;
		// NV21 holds the Y plane of w times h bytes, then interleaved chroma at a quarter
		// resolution: 640 × 480 × 3 / 2 = 460800 bytes.
		byte[] nv21 = new byte[w * h * 3 / 2];
		Arrays.fill(nv21, 0, w * h, (byte) 255);
		// Y of 255 is white and chroma of 128 is neutral, so the frame is plain white.
		Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
		if (code != null) {
			// A 600 by 200 bar image, drawn from x 20 and y 140 so it sits centred: (640 - 600) /
			// 2 = 20 and (480 - 200) / 2 = 140.
			BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, 600, 200);
			for (int y = 0; y < bars.getHeight(); y++) {
				for (int x = 0; x < bars.getWidth(); x++) {
					if (bars.get(x, y)) {
						// Byte row × width + column of the Y plane; 0 makes that pixel black.
						nv21[(140 + y) * w + 20 + x] = 0;
					}
				}
			}
		}
		return nv21;
	}

	@Test
	public void scannedEan13OpensThatGoodsAndAFrameWithoutCodeKeepsScanning() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.textView2).performClick();
		ShadowLooper.idleMainLooper();
		main.findViewById(R.id.barcode).performClick();
		Intent scan = shadowOf(main).getNextStartedActivity();
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
		shadowOf(main).clearNextStartedActivities();

		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
		SurfaceView preview = (SurfaceView) capture.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Robolectric creates no surface by itself; calling the callbacks runs surfaceCreated,
		// which opens the camera.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// The activity keeps its camera in a private field, read here by reflection.
		Field field = CaptureActivity.class.getDeclaredField("camera");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(capture);
		assertTrue(shadowOf(camera).isPreviewing());

		shadowOf(camera).invokePreviewCallback(frame(null));
		// A frame without a code must not end the activity; the callback is re-armed and the
		// preview keeps running.
		idleUntil(1000, capture::isFinishing);
		assertFalse(capture.isFinishing());
		assertNull(shadowOf(capture).getNextStartedActivity());
		assertTrue(shadowOf(camera).isPreviewing());

		shadowOf(camera).invokePreviewCallback(frame("6902000000018"));
		// Decoding runs on the decode thread; idleUntil runs the main looper so the posted result
		// is handled.
		idleUntil(5000, capture::isFinishing);
		assertTrue(capture.isFinishing());
		// A found code closes and releases the camera before DetailActivity starts.
		assertTrue(shadowOf(camera).isReleased());
		Intent detail = shadowOf(capture).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("camera", detail.getStringExtra("where"));
		assertEquals("6902000000018", detail.getStringExtra("sn"));

		DetailActivity shown = Robolectric.buildActivity(DetailActivity.class, detail).setup().get();
		TextView name = (TextView) shown.findViewById(R.id.nametv);
		// The detail screen loads the goods from the stub in the background, so the test waits for
		// the name.
		idleUntil(5000, () -> "感冒灵颗粒".equals(name.getText().toString()));
		assertEquals("感冒灵颗粒", name.getText().toString());
	}
}
