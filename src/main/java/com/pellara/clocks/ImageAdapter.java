package com.pellara.clocks;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Grid adapter for the built-in faces. The position of a cell is the clock index of its face
 * (Config.getTheme), so position 15 shows ico_23 and position 16 the digital clock.
 */
public class ImageAdapter extends BaseAdapter {

	private static final int[] ICONS = { R.drawable.ico_1, R.drawable.ico_2, R.drawable.ico_3,
			R.drawable.ico_4, R.drawable.ico_5, R.drawable.ico_6, R.drawable.ico_7,
			R.drawable.ico_8, R.drawable.ico_9, R.drawable.ico_10, R.drawable.ico_11,
			R.drawable.ico_12, R.drawable.ico_13, R.drawable.ico_14, R.drawable.ico_15,
			R.drawable.ico_23, R.drawable.ico_17, R.drawable.ico_18, R.drawable.ico_19,
			R.drawable.ico_20, R.drawable.ico_21, R.drawable.ico_22 };

	private Context mContext;
	private int selected;
	private final int size;
	private final AnimationSet scaleOut;

	public ImageAdapter(Context c) {
		mContext = c;
		selected = -1;
		scaleOut = (AnimationSet) AnimationUtils.loadAnimation(c,
				R.anim.scale_out);
		size = OnlineListAdapter.cellSize(c);
	}

	public int getCount() {
		return ICONS.length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image = OnlineListAdapter.cell(mContext, convertView, size);
		image.setImageResource(ICONS[position]);
		if (position == selected) {
			image.setAnimation(scaleOut);
		} else {
			image.clearAnimation();
		}
		return image;
	}

	/**
	 * The chosen cell stays shrunk by scale_out. The view may be null: the cell is found again by
	 * position when the grid redraws.
	 */
	public void setSelected(int select, ImageView view) {
		selected = select;
		notifyDataSetChanged();
	}
}
