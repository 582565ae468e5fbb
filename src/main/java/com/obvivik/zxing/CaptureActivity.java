/*
 * Shows the camera preview on a SurfaceView and decodes barcodes from it one frame at a time with
 * zxing. Each frame comes through a one-shot preview callback, is decoded on a background
 * HandlerThread, and the result is posted back to the main thread, which either opens
 * DetailActivity with the text as "sn" or re-arms the callback for the next frame. The camera
 * opens only when the activity is resumed and the surface exists, tracked by hasSurface, and is
 * released in onPause and once a code is read.
 */
package com.obvivik.zxing;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.obvivik.DetailActivity;
import com.obvivik.R;
import com.obvivik.util.Util;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 扫描条形码：预览帧交给zxing解码，解出后按条码(sn)打开药品详情
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	private TextView title;
	private ImageButton back;
	private SurfaceView surfaceView;
	private Camera camera;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to open the camera
	 * at once or to wait for surfaceCreated.
	 */
	private boolean hasSurface = false;
	private HandlerThread decodeThread;
	/**
	 * Runs decode off the main thread; reader is used only from here.
	 */
	private Handler decodeHandler;
	/**
	 * Created with the activity on the main thread, so results posted to it touch the camera and
	 * views there.
	 */
	private Handler handler = new Handler();
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_activity);
		title = (TextView) findViewById(R.id.title);
		back = (ImageButton) findViewById(R.id.topleft);
		((ImageButton) findViewById(R.id.home)).setVisibility(View.INVISIBLE);
		surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		title.setText("扫描条形码");
		back.setImageResource(R.drawable.ic_back_top);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, R.anim.slide_out_right);
			}
		});
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper());
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		SurfaceHolder holder = surfaceView.getHolder();
		// A surface that outlived the pause gets no new surfaceCreated, so the camera must be
		// opened here.
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	public void onPause() {
		closeCamera();
		// When the surface is missing, onResume adds the callback again, so it is removed here;
		// when it exists, it stays so surfaceDestroyed can still clear hasSurface.
		if (!hasSurface) {
			surfaceView.getHolder().removeCallback(this);
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		decodeThread.quit();
		super.onDestroy();
	}

	private void initCamera(SurfaceHolder holder) {
		// Both onResume and surfaceCreated call this; the guard keeps a second call from opening
		// the camera again.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			Camera.Parameters parameters = camera.getParameters();
			// Continuous focus is set only when the camera lists it; otherwise the default focus
			// mode stays.
			List<String> focusModes = parameters.getSupportedFocusModes();
			if (focusModes != null
					&& focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			camera.setPreviewDisplay(holder);
			camera.startPreview();
			// Delivers only the next frame; onPreviewFrame re-arms it after each frame that yields
			// no code.
			camera.setOneShotPreviewCallback(this);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure while opening or starting releases what was opened, tells the user and
			// finishes.
			closeCamera();
			Toast.makeText(this, "无法打开摄像头", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			camera.setOneShotPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		// The size is read from the camera so the decoder is given the frame's real dimensions.
		Camera.Size size = cam.getParameters().getPreviewSize();
		final int width = size.width;
		final int height = size.height;
		decodeHandler.post(new Runnable() {
			@Override
			public void run() {
				final Result result = decode(data, width, height);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// A null camera means it was closed in the meantime, by onPause or by a
						// code already found, so the result is dropped and nothing is re-armed.
						if (camera == null) {
							return;
						}
						if (result != null) {
							onDecoded(result.getText());
						} else {
							camera.setOneShotPreviewCallback(CaptureActivity.this);
						}
					}
				});
			}
		});
	}

	/**
	 * Treats the first width times height bytes as luminance, the Y plane of the YUV frame, over
	 * the whole frame with no crop. Returns null when no code is found or the data does not fit
	 * the given size; reset runs after every frame either way.
	 */
	private Result decode(byte[] data, int width, int height) {
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
					0, 0, width, height, false);
			return reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		} finally {
			reader.reset();
		}
	}

	private void onDecoded(String text) {
		// The camera is freed before the next screen starts, and a late frame result is then
		// dropped by the null check in onPreviewFrame.
		closeCamera();
		Map<String, String> attr = new HashMap<String, String>();
		attr.put("where", "camera");
		attr.put("sn", text);
		Util.changeActivity(this, DetailActivity.class, attr);
		finish();
		overridePendingTransition(R.anim.slide_in_right, R.anim.null_anim);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Surface callbacks may repeat; only the first opens the camera.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume then waits for surfaceCreated instead of opening the camera.
		hasSurface = false;
	}
}
