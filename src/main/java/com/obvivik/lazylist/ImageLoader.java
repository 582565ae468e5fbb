package com.obvivik.lazylist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Shows pictures from URLs in ImageViews. The stub drawable shows until the picture is ready; the
 * picture is fetched on a worker thread and kept in memory and in the app's cache dir.
 */
public class ImageLoader {
	private static LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	private File cacheDir;
	private int stubId;
	/** The URL each ImageView waits for; a view given a newer URL ignores older answers. */
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context, int stubId) {
		this.stubId = stubId;
		cacheDir = new File(context.getCacheDir(), "images");
		cacheDir.mkdirs();
	}

	/**
	 * Shows url in imageView, decoded at no less than width x height where the picture is that
	 * large. id names the caller's goods; the URL alone keys the caches.
	 */
	public void DisplayImage(final String url, final ImageView imageView,
			final int width, final int height, String id) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(stubId);
		new Thread(new Runnable() {
			@Override
			public void run() {
				File file = new File(cacheDir, String.valueOf(url.hashCode()));
				Bitmap bitmap = decode(file, width, height);
				if (bitmap == null) {
					try {
						download(url, file);
					} catch (IOException e) {
						e.printStackTrace();
					}
					bitmap = decode(file, width, height);
				}
				if (bitmap == null) {
					return;
				}
				memoryCache.put(url, bitmap);
				final Bitmap result = bitmap;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(result);
						}
					}
				});
			}
		}).start();
	}

	private void download(String url, File file) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		try {
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return;
			}
			File part = new File(file.getPath() + ".part");
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = is.read(buffer)) != -1) {
					os.write(buffer, 0, count);
				}
			} finally {
				os.close();
				is.close();
			}
			part.renameTo(file);
		} finally {
			conn.disconnect();
		}
	}

	/** Decodes the cached file, halving its size while it stays at least width x height. */
	private Bitmap decode(File file, int width, int height) {
		if (!file.exists()) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		int scale = 1;
		while (bounds.outWidth / (scale * 2) >= width
				&& bounds.outHeight / (scale * 2) >= height) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
