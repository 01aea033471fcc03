/*
 * Grid adapter that fills cells with clock icons fetched over the network and caches them in the
 * shared Config.bitmaps buffer. The constructor either takes the cached Config.count or queues a
 * count request. onDownload serves both that reply, tagged DOWNLOAD_COUNT, and icon replies, each
 * tagged with its position. getView shows a cached icon or the loading drawable, and queues each
 * missing icon once, tracked in requested. Replies reach the list through handler posts of
 * refreshList, and start and stop bracket the downloader's work.
 */
package com.pellara.clocks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class OnlineListAdapter extends BaseAdapter implements IDownloadListener, Animation.AnimationListener {

	private Context mContext;
	private int count;
	private Handler handler;
	/**
	 * One flag per position, set while its icon request is pending; it stays null until checkCount
	 * sees a nonzero count.
	 */
	private boolean[] requested;
	private final int size;
	private final BitmapFactory.Options opts;
	private Downloader downloader;
	private final Drawable loading;
	private int selected;
	private final AnimationSet scaleOut;

	public static final int DB_INCREMENT = -1;
	private static final int BUFFER_SIZE = 30;
	/**
	 * Negative, so it cannot clash with a position used as an icon request code.
	 */
	private static final int DOWNLOAD_COUNT = -23;
	private static final String ADDRESS_COUNT = "http://www.clock-gallery.example/Watch/upload/kiek.php";
	private static final String ADDRESS_ICON = "http://www.clock-gallery.example/Watch/upload/uzkraut_laikrodi.php?nr=";

	public OnlineListAdapter(Context c) {
		mContext = c;
		count = 0;
		handler = new Handler();
		requested = null;
		opts = new BitmapFactory.Options();
		opts.outHeight = 90;
		opts.outWidth = 90;
		downloader = new Downloader();
		// A Config.count of NONE means the count is not yet known; a cached value skips the count
		// request.
		if (Config.count != Config.NONE) {
			checkCount(Config.count);
		} else {
			downloader.addRequest(DOWNLOAD_COUNT, ADDRESS_COUNT, this);
		}
		loading = c.getResources().getDrawable(R.drawable.loading);
		selected = -1;
		scaleOut = (AnimationSet) AnimationUtils.loadAnimation(c,
				R.anim.scale_out);
		scaleOut.setAnimationListener(this);
		size = cellSize(c);
	}

	/**
	 * Side of a grid cell in pixels, for this gallery and the built-in one.
	 */
	static int cellSize(Context c) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager manager = (WindowManager) c
				.getSystemService(Context.WINDOW_SERVICE);
		manager.getDefaultDisplay().getMetrics(metrics);
		// Integer division, so density steps in whole multiples: 240 dpi gives 100 px cells, 320
		// dpi gives 200 px. Below 160 dpi cells stay 100 px rather than none.
		return Math.max(1, metrics.densityDpi / 160) * 100;
	}

	/**
	 * The recycled cell, or a new square one of size pixels, for this gallery and the built-in one.
	 */
	static ImageView cell(Context c, View convertView, int size) {
		ImageView image;
		// Only a new cell gets size and scale type; a recycled one keeps those it was given when
		// made.
		if (convertView == null) {
			image = new ImageView(c);
			image.setLayoutParams(new AbsListView.LayoutParams(size, size));
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		} else {
			image = (ImageView) convertView;
		}
		return image;
	}

	public int getCount() {
		return count;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image = cell(mContext, convertView, size);
		// The list asks only for positions below count, so checkCount has already made requested
		// and Config.bitmaps.
		Bitmap bitmap = Config.bitmaps.get(position);
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		} else {
			image.setImageDrawable(loading);
			if (!requested[position]) {
				// Icons are numbered from the far end: with count 5, position 0 asks for nr=5 and
				// position 4 for nr=1.
				downloader.addRequest(position, ADDRESS_ICON
						+ String.valueOf(count - position), this);
				requested[position] = true;
			}
		}
		if (position == selected) {
			image.setAnimation(scaleOut);
		} else {
			// Clearing matters because a recycled cell may still carry the animation from the
			// selected position.
			image.clearAnimation();
		}
		return image;
	}

	private Runnable refreshList = new Runnable() {
		public void run() {
			notifyDataSetChanged();
		}
	};

	private void checkCount(int count) {
		// A zero count, including a failed decode, leaves the adapter empty and hideEmpty
		// uncalled.
		if (count != 0) {
			OnlineGalleryActivity act = ((OnlineGalleryActivity) Config.lastGallery);
			act.hideEmpty();
			requested = new boolean[count];
			// An existing buffer is kept, so earlier icons survive a new adapter; a new one gets
			// capacity min(count, 30), e.g. 12 for count 12.
			if (Config.bitmaps == null)
				Config.bitmaps = new Buffer<Bitmap>(Math.min(count, BUFFER_SIZE));
			this.count = count;
			Config.count = count;
			handler.post(refreshList);
		}
	}

	public void onDownload(int requestCode, InputStream is) {
		if (requestCode == DOWNLOAD_COUNT) {
			int count = decodeCount(is);
			checkCount(count);
		} else {
			if ((requestCode >= 0) && (requestCode < count)) {
				Bitmap bitmap = BitmapFactory.decodeStream(is, null, opts);
				// Cleared even when decoding fails, so the next getView for that position asks
				// again.
				requested[requestCode] = false;
				if (bitmap != null) {
					Config.bitmaps.add(requestCode, bitmap);
					handler.post(refreshList);
				}
			}
		}
	}

	private int decodeCount(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		int count;
		try {
			String line = reader.readLine();
			count = Integer.parseInt(line);
		} catch (Exception e) {
			// A null line and non-numeric text both land here and count as 0.
			count = 0;
		}
		return count;
	}

	public void start() {
		downloader.startDownloader();
	}

	public void stop() {
		downloader.stopDownloader();
	}

	public void refresh() {
		handler.post(refreshList);
	}

	public void setSelected(int select, ImageView view) {
		// The whole grid is redrawn so the old and new selected cells swap animations.
		selected = select;
		notifyDataSetChanged();
	}

	public void onAnimationEnd(Animation animation) {
		// Restarting at the end keeps the selected cell's animation looping.
		animation.reset();
		animation.start();
	}

	public void onAnimationRepeat(Animation animation) {
	}

	public void onAnimationStart(Animation animation) {
	}
}
