/*
 * Screen for building a custom clock skin from image files. One button each picks the background,
 * hour, minute or second image through BrowseActivity. Each chosen path is written to the button's
 * label and to the matching Config field, and its decoded image goes to the ClockViewAlt preview.
 * currentButton carries which slot a browse request belongs to from the click to onActivityResult,
 * and the folder of the last pick is where the next browse starts. Once the background, hour and
 * minute paths all exist the set button is enabled; pressing it makes the custom skin the Config
 * source and applies the widget.
 */
package com.pellara.clocks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

public class LoadSkinActivity extends Activity {

	private Activity activity;
	private int currentButton;
	private String path;
	private ClockViewAlt view;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load_skin);
		activity = this;
		// Browsing starts at the filesystem root until a file has been picked.
		path = "/";
		view = (ClockViewAlt) findViewById(R.id.clockView);
		// The flag is cleared here, and checkAllPaths turns it back on and enables the button once
		// the required paths exist.
		Config.setEnable = false;

		Button back = (Button) findViewById(R.id.path_back);
		back.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(activity, BrowseActivity.class);
				intent.putExtra("path", path);
				// currentButton must be set before the browser starts, because onActivityResult
				// reads it to decide which slot the returned path fills. Request code 22 is the
				// only one onActivityResult handles.
				currentButton = 0;
				activity.startActivityForResult(intent, 22);
			}
		});

		Button h = (Button) findViewById(R.id.path_hour);
		h.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(activity, BrowseActivity.class);
				intent.putExtra("path", path);
				currentButton = 1;
				activity.startActivityForResult(intent, 22);
			}
		});

		Button m = (Button) findViewById(R.id.path_minute);
		m.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(activity, BrowseActivity.class);
				intent.putExtra("path", path);
				currentButton = 2;
				activity.startActivityForResult(intent, 22);
			}
		});

		Button s = (Button) findViewById(R.id.path_second);
		s.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(activity, BrowseActivity.class);
				intent.putExtra("path", path);
				currentButton = 3;
				activity.startActivityForResult(intent, 22);
			}
		});

		Button options = (Button) findViewById(R.id.optionsButton);
		options.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(activity, OptionsActivity.class);
				activity.startActivity(intent);
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});

		Button set = (Button) findViewById(R.id.setButton);
		set.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Marks the custom skin as both the chosen clock and the source before
				// ConfigActivity.setWidget runs, then closes this screen.
				Config.clockIndex = Config.CUSTOM;
				Config.source = Config.CUSTOM;
				ConfigActivity.setWidget();
				finish();
			}
		});
		
		Button gallery = (Button) findViewById(R.id.onlineGallery);
		gallery.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                Intent intent = new Intent(activity, OnlineGalleryActivity.class);
                activity.startActivity(intent);
                // overridePendingTransition is called after startActivity and finish to set the
                // slide animation between the two screens.
                finish();
                overridePendingTransition(R.anim.translate_from_right,R.anim.shrink_left);
            }
        });
		
		Button clocks = (Button) findViewById(R.id.builtClocks);
        clocks.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                Intent intent = new Intent(activity, ClocksActivity.class);
                activity.startActivity(intent);
                finish();
                overridePendingTransition(R.anim.translate_from_left,R.anim.shrink_right);
            }
        });
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("WIDGET", "Got Result!");
		if (requestCode == 22) {
			if (resultCode == RESULT_OK) {
				String path = data.getStringExtra("path");
				Button b = (Button) findViewById(getCurrentButton());
				b.setText(path);
				savePath(path);
				setImage(path);
				// Keeps the text before the last '/', which is the folder of the chosen file.
				this.path = path.substring(0, path.lastIndexOf('/'));
				checkAllPaths();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Maps currentButton values 0 to 3 to the matching button id. Any other value gives -1.
	 */
	private int getCurrentButton() {
		int result = -1;
		switch (currentButton) {
		case 0:
			result = R.id.path_back;
			break;
		case 1:
			result = R.id.path_hour;
			break;
		case 2:
			result = R.id.path_minute;
			break;
		case 3:
			result = R.id.path_second;
			break;
		}
		return result;
	}

	/**
	 * Uses the same 0 to 3 mapping onto the Config path fields. Other values store nothing.
	 */
	private void savePath(String path) {
		switch (currentButton) {
		case 0:
			Config.path_back = path;
			break;
		case 1:
			Config.path_hour = path;
			break;
		case 2:
			Config.path_minute = path;
			break;
		case 3:
			Config.path_second = path;
			break;
		}
	}

	/**
	 * Decodes the file into the preview's bitmap field for the slot in currentButton.
	 * BitmapFactory.decodeFile returns null if the file cannot be decoded.
	 */
	public void setImage(String path) {
		if (currentButton == 0) {
			view.background = BitmapFactory.decodeFile(path);
		} else if (currentButton == 1) {
			view.hours = BitmapFactory.decodeFile(path);
		} else if (currentButton == 2) {
			view.minutes = BitmapFactory.decodeFile(path);
		} else if (currentButton == 3) {
			view.seconds = BitmapFactory.decodeFile(path);
		}
	}

	/**
	 * Back also closes ConfigActivity, closes this screen and consumes the key. Other keys get the
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ConfigActivity.finishActivity();
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * The second-hand image is optional, because the background, hour and minute paths are enough
	 * to enable set. Config.showSeconds then records whether a second image exists, while
	 * canShowSeconds is false in both branches.
	 */
	public void checkAllPaths() {
		if (Config.path_back != null && Config.path_hour != null
				&& Config.path_minute != null) {
			Config.setEnable = true;
			Config.showSeconds = false;
			Button b = (Button) findViewById(R.id.setButton);
			b.setEnabled(Config.setEnable);
			Config.canShowSeconds = false;
			if (Config.path_second != null) {
				Config.showSeconds = true;
				Config.canShowSeconds = false;
			}
		}
	}

	@Override
	protected void onResume() {
		// Each time this screen comes forward it registers itself as the last gallery and sets the
		// source to custom.
		Config.lastGallery = this;
		Config.source = Config.CUSTOM;
		// Paths already kept in Config, from an earlier visit or from the online gallery's
		// downloads, are shown again and reloaded into the preview.
		restorePaths();
		// The preview is resumed here and paused in onPause, together with the activity.
		view.resume();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		view.pause();
		super.onPause();
	}

	/**
	 * Steps currentButton through each slot that has a stored path, so that getCurrentButton and
	 * setImage target that slot. It ends at the last restored slot, and the next browse click sets
	 * it again anyway.
	 */
	private void restorePaths() {
		if (Config.path_back != null) {
			currentButton = 0;
			Button b = (Button) findViewById(getCurrentButton());
			b.setText(Config.path_back);
			setImage(Config.path_back);
		}
		if (Config.path_hour != null) {
			currentButton = 1;
			Button b = (Button) findViewById(getCurrentButton());
			b.setText(Config.path_hour);
			setImage(Config.path_hour);
		}
		if (Config.path_minute != null) {
			currentButton = 2;
			Button b = (Button) findViewById(getCurrentButton());
			b.setText(Config.path_minute);
			setImage(Config.path_minute);
		}
		if (Config.path_second != null) {
			currentButton = 3;
			Button b = (Button) findViewById(getCurrentButton());
			b.setText(Config.path_second);
			setImage(Config.path_second);
		}
		checkAllPaths();
	}
}
