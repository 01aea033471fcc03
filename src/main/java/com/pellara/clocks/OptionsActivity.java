/*
 * Options screen over a gallery, whose controls write straight into static Config fields rather
 * than returning a result. One button closes it, one lets the user pick an app from AppListAdapter
 * whose names become the launch intent, and one applies the widget through the online gallery or
 * ConfigActivity; a toggle sets showSeconds. It relies on Config.lastGallery, Config.source,
 * Config.setEnable and Config.canShowSeconds being set before it starts.
 */
package com.pellara.clocks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

public class OptionsActivity extends Activity {

	private Activity activity;
	private AppListAdapter appList;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);
		activity = this;
		appList = new AppListAdapter(activity);
		Button button = (Button) findViewById(R.id.clocksButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
		});
		button = (Button) findViewById(R.id.customAction);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(R.string.alertdialog_title);
				dialog.setAdapter(appList, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The first name goes to intentPackageName and the second to intentName;
						// closing the dialog without a choice leaves both unchanged.
						String[] names = appList.getNames(which);
						Config.intentPackageName = names[0];
						Config.intentName = names[1];
					}
				});
				dialog.create().show();
			}

		});
		button = (Button) findViewById(R.id.setButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// An ONLINE source lets the online gallery apply the widget; otherwise
				// ConfigActivity applies it and the last gallery is closed.
				if (Config.source == Config.ONLINE) {
					OnlineGalleryActivity act = (OnlineGalleryActivity) Config.lastGallery;
					act.setWidget();
				} else {
					ConfigActivity.setWidget();
					Config.lastGallery.finish();
				}
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}

		});
		ToggleButton check = (ToggleButton) findViewById(R.id.checkSecond);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				Config.showSeconds = checked;
			}
		});
		// A disabled toggle still shows the stored value.
		check.setEnabled(Config.canShowSeconds);
		check.setChecked(Config.showSeconds);
	}

	protected void onResume() {
		Button button = (Button) findViewById(R.id.setButton);
		// Read on every resume, so a change to Config.setEnable made while this screen was hidden
		// takes effect on return.
		button.setEnabled(Config.setEnable);
		super.onResume();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back ends the whole configuration flow, closing ConfigActivity and the last gallery
			// too, and returns true so the default handling is skipped.
			ConfigActivity.finishActivity();
			Config.lastGallery.finish();
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
