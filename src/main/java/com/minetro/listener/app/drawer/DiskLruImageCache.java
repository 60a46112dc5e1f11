package com.minetro.listener.app.drawer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Icon bitmaps stored as PNG files in a DiskLruCache under the app's cache directory.
 */
public class DiskLruImageCache {

	private static final int APP_VERSION = 1;
	private static final int VALUE_COUNT = 1;
	private static final long MAX_SIZE = 10 * 1024 * 1024;
	private DiskLruCache mDiskCache;

	public DiskLruImageCache(Context context, String uniqueName) {
		try {
			mDiskCache = DiskLruCache.open(new File(context.getCacheDir(), uniqueName),
					APP_VERSION, VALUE_COUNT, MAX_SIZE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void put(String key, Bitmap data) {
		DiskLruCache.Editor editor = null;
		try {
			editor = mDiskCache.edit(key);
			if (editor == null) {
				return;
			}
			OutputStream out = editor.newOutputStream(0);
			boolean written = data.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			if (written) {
				editor.commit();
				mDiskCache.flush();
			} else {
				editor.abort();
			}
		} catch (IOException e) {
			try {
				if (editor != null) {
					editor.abort();
				}
			} catch (IOException ignored) {
			}
		}
	}

	public Bitmap getBitmap(String key) {
		Bitmap bitmap = null;
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = mDiskCache.get(key);
			if (snapshot != null) {
				InputStream in = snapshot.getInputStream(0);
				bitmap = BitmapFactory.decodeStream(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}
		return bitmap;
	}

	public boolean containsKey(String key) {
		boolean contained = false;
		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = mDiskCache.get(key);
			contained = snapshot != null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}
		return contained;
	}

	public void clearCache() {
		try {
			mDiskCache.delete();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
