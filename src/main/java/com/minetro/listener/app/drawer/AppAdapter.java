/*
 * Adapts a list of application and group entries to grid cells, each drawing its icon above a
 * label and carrying drag data in a DropView. getView hands each item to FillIcon, which looks for
 * an icon in a two-level cache (an in-memory LruCache, then a disk cache) and otherwise loads it
 * from PackageManager, rescales it with sizeIcon and stores it in both levels. Cache keys pass
 * through fixIntentName on every put and get. The context must implement View.OnClickListener and
 * View.OnLongClickListener, because each bound cell casts it to both.
 */
package com.minetro.listener.app.drawer;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.preference.PreferenceManager;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.minetro.listener.app.R;
import com.minetro.listener.app.utils.constants;

import java.util.ArrayList;
import java.util.Locale;

public class AppAdapter extends ArrayAdapter<ApplicationInfo> {
	private LayoutInflater inf;
	private final String colorPrefix = "#a2";
	private ArrayList<ApplicationInfo> apps;
	private Context con;
	private PackageManager pm;
	private Typeface groupsFont;
	private Drawable groupIcon;
	private SharedPreferences prefs;
	private int iconSize;
	private DiskLruImageCache diskCache;
	private LruCache<String, BitmapDrawable> mMemoryCache;

	public AppAdapter(Context context, ArrayList<ApplicationInfo> app,
			LayoutInflater inflater) {
		super(context, 0, app);
		this.con = context;
		this.inf = inflater;
		this.apps = app;
		this.groupsFont = constants.getAFont(context);
		this.pm = context.getPackageManager();
		this.groupIcon = con.getResources().getDrawable(R.drawable.empty);
		prefs = PreferenceManager.getDefaultSharedPreferences(con);
		// The preference is stored as a string, so a non-numeric value makes parseInt throw; the
		// default gives 46.
		this.iconSize = Integer.parseInt(prefs.getString("iconSize", "46"));
		diskCache=new DiskLruImageCache(con, "app_cache");
		// The budget is in kilobytes to match sizeOf: a 64 MB heap gives 65536 KB, so the memory
		// cache may hold 8192 KB of bitmaps.
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;
		mMemoryCache = new LruCache<String, BitmapDrawable>(cacheSize) {
			@Override
			protected int sizeOf(String key, BitmapDrawable bitmap) {
				return bitmap.getBitmap().getRowBytes()
						* bitmap.getBitmap().getHeight() / 1024;
			}

		};
	}
	
	public void clearCache(){
		diskCache.clearCache();
		// After the disk entries are cleared, a new instance is opened on the same cache name so
		// later puts and gets still have a disk cache.
		diskCache=new DiskLruImageCache(con, "app_cache");
		mMemoryCache.evictAll();
	}

	// Builds a cache key from the last two parts of a component name
	private String fixIntentName(String s) {
		// Example: "com.android.settings.Settings" becomes "com_android_settings_settings", splits
		// into four parts and yields "settings_settings"; "group" has one part and stays "group".
		// Components whose last two segments match share a key. Keys outside 1–64 characters of
		// [a-z0-9_-] return null, and callers then skip caching.
		String[] parts = s.replace(".", "_").toLowerCase(Locale.US).split("\\_");
		if (parts.length != 1)
			parts[0] = parts[parts.length - 2] + "_" + parts[parts.length - 1];
		if (parts[0].matches("[a-z0-9_-]{1,64}")) {
			return parts[0];
		} else
			return null;
	}

	public void addBitmapToMemoryCache(String key, BitmapDrawable bitmap) {
		String strKey = fixIntentName(key);
		if (strKey != null) {
			// The lookup passes the already-shortened key through fixIntentName again;
			// "settings_settings" maps back to itself, so the key is stable.
			if (getBitmapFromMemCache(strKey) == null) {
				mMemoryCache.put(strKey, bitmap);
			}
			// The "anycache" preference, default true, controls both disk writes here and disk
			// reads in getBitmapFromMemCache.
			if (prefs.getBoolean("anycache", true)
					&& !diskCache.containsKey(strKey)) {
				diskCache.put(strKey, bitmap.getBitmap());
			}
		}
	}

	public BitmapDrawable getBitmapFromMemCache(String key) {
		String strKey = fixIntentName(key);
		BitmapDrawable result = null;
		if (strKey != null) {
			result = mMemoryCache.get(strKey);
			// A disk hit is wrapped in a new BitmapDrawable but not put back into memory, so later
			// calls for that key read the disk again.
			if (result == null && prefs.getBoolean("anycache", true)) {
				Bitmap bmp = diskCache.getBitmap(strKey);
				if (bmp != null) {
					result = new BitmapDrawable(con.getResources(), bmp);
				}
			}
		}
		return result;
	}

	public void addAll(ArrayList<ApplicationInfo> all) {
		if (all == null || all.size() == 0)
			return;
		for (int i = 0; i < all.size(); i++) {
			add(all.get(i));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Cell numbers count down: with 10 items, position 0 gets 10 and position 9 gets 1.
		ApplicationInfo info = apps.get(position);
		return FillIcon(info, parent, inf, convertView, con, apps.size()
				- position);

	}

	private static class ViewHolder {
		TextView text;
		TextView folderHolder;
		DropView drop;
	}

	private View FillIcon(ApplicationInfo info, ViewGroup parent,
			LayoutInflater inflater, View convertView, Context context,
			int pos) {
		ViewHolder holder;
		// Fonts and text colors are applied only when a view is inflated; recycled views keep
		// whatever they were given then.
		if (convertView == null) {
			convertView = inflater.inflate(R.drawable.application, parent,
					false);
			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.label);
			holder.drop = (DropView) convertView.findViewById(R.id.holder);
			holder.folderHolder = (TextView) convertView
					.findViewById(R.id.folder);
			holder.folderHolder.setTypeface(groupsFont);
			if (constants.osVersion < 15) {
				holder.text.setTypeface(constants.getFontRobo(con));
			}
			if (prefs.getString("themePref", "1").equals("1")) {
				holder.text.setTextColor(0xFFCCCDD5);
				holder.folderHolder.setTextColor(0xFFCCCDD5);
			} else {
				holder.text.setTextColor(0xFF333333);
				holder.folderHolder.setTextColor(0xFF333333);
			}
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		// Every group cell shares one icon, cached under the key "group"; each hit calls the cache
		// lookup twice.
		if (info.group.equals("1")) {
			if (getBitmapFromMemCache("group") != null) {
				holder.text.setCompoundDrawablesWithIntrinsicBounds(null,
						getBitmapFromMemCache("group"), null, null);
			} else {
				BitmapDrawable icon = sizeIcon(groupIcon);
				holder.text.setCompoundDrawablesWithIntrinsicBounds(null, icon,
						null, null);
				addBitmapToMemoryCache("group", icon);
			}
		} else {
			if (getBitmapFromMemCache(info.action) != null) {
				holder.text.setCompoundDrawablesWithIntrinsicBounds(null,
						getBitmapFromMemCache(info.action), null, null);
			} else {
				Drawable icon = null;
				try {
					icon = pm.getActivityIcon(new ComponentName(info.pack,
							info.action));
					BitmapDrawable bmpIcon = sizeIcon(icon);
					holder.text.setCompoundDrawablesWithIntrinsicBounds(null,
							bmpIcon, null, null);
					addBitmapToMemoryCache(info.action, bmpIcon);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					// A recycled cell must not keep the icon of the app it showed before.
					holder.text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}
			}
		}

		// Plain apps show only the first word of the title. Groups show the full title plus the
		// iconGroup text at iconSize / 1.5 (46 gives about 30.7).
		if (info.group.equals("0")) {
			holder.folderHolder.setVisibility(View.GONE);
			holder.text.setText(info.title.split(" ")[0]);

		} else {
			holder.folderHolder.setTextSize((float) (iconSize / 1.5));
			holder.folderHolder.setText(info.iconGroup);
			holder.folderHolder.setVisibility(View.VISIBLE);
			holder.text.setText(info.title);
		}

		if (info.color.equals("0")) {
			holder.drop.setBackgroundColor(Color.TRANSPARENT);
		} else {
			// The prefix supplies the alpha byte, so info.color must be six hex digits to form
			// "#a2RRGGBB"; any other form makes parseColor throw.
			holder.drop.setBackgroundColor(Color.parseColor(colorPrefix
					+ info.color));
		}
		// Every DropView field is set on every bind, because a recycled view would otherwise keep
		// the previous item's group state. A color of "0" marks an ungrouped app, which gets
		// groupID "0".
		if (info.group.equals("1")) {
			holder.drop.group = true;
			holder.drop.groupID = info.groupID;
			holder.drop.inGroup = false;
		} else {
			holder.drop.group = false;
			if (info.color.equals("0")) {
				holder.drop.inGroup = false;
				holder.drop.groupID = "0";
			} else {
				holder.drop.inGroup = true;
				holder.drop.groupID = info.groupID;
			}
		}
		holder.drop.mCellNumber = pos;
		// The parent is assumed to be a GridView; any other parent makes this cast throw.
		holder.drop.mGrid = (GridView) parent;
		holder.drop.mEmpty = false;
		holder.drop.ai = info;
		convertView.setOnClickListener((View.OnClickListener) con);
		convertView.setOnLongClickListener((View.OnLongClickListener) con);
		return convertView;
	}

	public BitmapDrawable sizeIcon(Drawable icon) {
		Rect mOldBounds = new Rect();
		int width = iconSize;
		int height = iconSize;
		int iconWidth = icon.getIntrinsicWidth();
		int iconHeight = icon.getIntrinsicHeight();
		if (icon instanceof PaintDrawable) {
			PaintDrawable painter = (PaintDrawable) icon;
			// The intrinsic size was read before this, so the ratio below still uses the original
			// values.
			painter.setIntrinsicWidth(width);
			painter.setIntrinsicHeight(height);
		}
		// The longer side gets iconSize and the shorter side is scaled: a 96×48 icon at 46 becomes
		// 46×23, and a square icon stays 46×46.
		final float ratio = (float) iconWidth / (float) iconHeight;
		if (iconWidth > iconHeight)
			height = (int) (width / ratio);
		else if (iconHeight > iconWidth)
			width = (int) (height * ratio);
		// Opaque icons use RGB_565, which takes half the memory of ARGB_8888.
		final Bitmap.Config c = icon.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
				: Bitmap.Config.RGB_565;
		final Bitmap thumb = Bitmap.createBitmap(width, height, c);
		final Canvas canvas = new Canvas(thumb);
		canvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG,
				0));
		// The drawable's own bounds are saved and restored so that drawing into the thumbnail
		// leaves the caller's drawable as it was.
		mOldBounds.set(icon.getBounds());
		icon.setBounds(0, 0, width, height);
		icon.draw(canvas);
		icon.setBounds(mOldBounds);
		return new BitmapDrawable(con.getResources(), thumb);

	}


}
