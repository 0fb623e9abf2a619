/*
 * Downloads cover images by id on a shared pool of two daemon threads and decodes them downsampled
 * toward the configured width. Each bitmap goes to the caller's listener on the main thread. A set
 * of ids in flight drops repeated requests until that id's download ends, whether it succeeds or
 * fails. A failed download produces no callback.
 */
package com.bramelin.reader.lib.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bramelin.reader.lib.model.VarsBase;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads search-result cover images on a worker thread: GET {image URL}{id}?w={size}&h=0, decoded to at
 * most size px wide, handed to the listener on the UI thread. A request for an id already loading is skipped.
 */
public class ImageThreadLoader {
	static final String TAG = "ImageThreadLoader";

	public interface ImageLoadedListener {
		void imageLoaded(int position, String coverImageId, Bitmap bitmap);
	}

	private final int size;
	/**
	 * Static, so every loader instance shares these two threads. Daemon threads do not keep the
	 * process alive.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, TAG);
			t.setDaemon(true);
			return t;
		}
	});
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Ids being downloaded now. It is locked on itself because the calling thread and the worker
	 * threads both change it.
	 */
	private final HashSet<String> loading = new HashSet<String>();

	public ImageThreadLoader(int size) {
		this.size = size;
	}

	public void loadImage(final String coverImageId, final int position, final ImageLoadedListener listener) {
		if (coverImageId == null || listener == null) return;
		synchronized (loading) {
			if (!loading.add(coverImageId)) return;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = download(VarsBase.getImageURL() + coverImageId + "?w=" + size + "&h=0");
				synchronized (loading) {
					// Removed before the null check, so an id that failed can be requested again.
					loading.remove(coverImageId);
				}
				if (bitmap == null) return;
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.imageLoaded(position, coverImageId, bitmap);
					}
				});
			}
		});
	}

	private Bitmap download(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);
			// Any status other than 200 yields null, and so no listener call.
			if (connection.getResponseCode() != 200) return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
			in.close();
			byte[] data = out.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image dimensions and allocates no pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			options.inSampleSize = 1;
			while (size > 0 && options.outWidth / (options.inSampleSize * 2) >= size) options.inSampleSize *= 2;
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage() + " url: " + url);
			return null;
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
}
