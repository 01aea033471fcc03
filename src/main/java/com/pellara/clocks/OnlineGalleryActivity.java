/*
 * Shows a grid of clock skins from an online list adapter and turns the chosen one into a custom
 * clock. Picking a grid item stores a skin number in Config.clockIndex and enables the set button.
 * setWidget shows a progress dialog and queues four Downloader requests, each tagged with a code
 * for its image part. onDownload writes each stream to a PNG file, records its path in Config and
 * counts the finished parts. After the fourth, the dialog closes, the widget is applied with the
 * custom source and the screen finishes. Dialog updates are posted through a Handler made in
 * onCreate, so they run on the UI thread.
 */
package com.pellara.clocks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class OnlineGalleryActivity extends Activity implements IDownloadListener {

	/**
	 * Each request URL is this prefix, the skin number, PART and one of the part names below.
	 */
	private final static String ADDRESS = "http://www.clockhost.example/Watch/upload/uzkraut_visa.php?nr=";
	private final static String PART  = "&vardas=";
	private final static String M     = "m";
	private final static String H     = "h";
	private final static String BG    = "bg";
	private final static String S     = "s";
	/**
	 * Downloaded images are saved in this folder under Config.id, the part name and .png.
	 */
	private final static String PATH  = "/sdcard/WatchMyClock/";
	/**
	 * These are the request codes given to Downloader and passed back to onDownload, so each
	 * stream can be matched to its image part.
	 */
	private final static int BACKGROUND = 1;
	private final static int HOURS = 2;
	private final static int MINUTES = 3;
	private final static int SECONDS = 4;
	private OnlineGalleryActivity activity;
	private OnlineListAdapter onlineListAdapter;
	private ProgressDialog dialog;
	/**
	 * Counts finished downloads out of four. Only onCreate resets it.
	 */
	private int downloaded;
	private Handler handler;
	private File folder;

	private Runnable refreshDialog = new Runnable() {
		public void run() {
			dialog.setProgress(downloaded);
			dialog.setMessage("Downloaded: " + downloaded + "/4");
		}
	};

	private Runnable hideTextView = new Runnable() {
		public void run() {
			TextView tv = (TextView) findViewById(R.id.empty);
			tv.setVisibility(View.GONE);
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		folder = new File(PATH);
		// mkdirs returns false when the folder already exists, so the toast shows only when the
		// folder is still missing afterwards.
		if (!folder.mkdirs() && !folder.exists()) {
			Toast.makeText(this, "Sudas", Toast.LENGTH_SHORT).show();
		}
		Config.setEnable = false;
		Config.canShowSeconds = true;
		downloaded = 0;
		// The dialog's maximum of 4 gives one step per image. The dialog is shown only by
		// setWidget.
		dialog = new ProgressDialog(this);
		dialog.setMax(4);
		dialog.setProgress(0);
		dialog.setTitle("Downloading resources...");
		dialog.setMessage("Downloaded: 0/4");
		handler = new Handler();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_gallery);
		activity = this;
		Config.lastGallery = this;

		onlineListAdapter = new OnlineListAdapter(this);

		final GridView gridview = (GridView) findViewById(R.id.clocks);
		gridview.setAdapter(onlineListAdapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				OnlineListAdapter adapter = (OnlineListAdapter) gridview
						.getAdapter();
				adapter.setSelected(position, (ImageView) view);
				// clockIndex counts from the end of the grid: with 10 items, position 0 gives 10
				// and position 9 gives 1. This number goes into every download URL.
				Config.clockIndex = adapter.getCount() - position;
				Config.setEnable = true;
				Button b = (Button) findViewById(R.id.setButton);
				b.setEnabled(Config.setEnable);
			}
		});
		// Keyboard or trackball selection updates the choice the same way a tap does.
		gridview.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				OnlineListAdapter adapter = (OnlineListAdapter) gridview
						.getAdapter();
				adapter.setSelected(position, (ImageView) view);
				Config.clockIndex = adapter.getCount() - position;
				Config.setEnable = true;
				Button b = (Button) findViewById(R.id.setButton);
				b.setEnabled(Config.setEnable);
			}

			public void onNothingSelected(AdapterView<?> parent) {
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
				setWidget();
			}
		});

		Button load = (Button) findViewById(R.id.loadSkin);
		load.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(activity, LoadSkinActivity.class);
				activity.startActivity(intent);
				finish();
				overridePendingTransition(R.anim.translate_from_left,R.anim.shrink_right);
			}
		});
		
		Button clocks = (Button) findViewById(R.id.builtClocks);
		clocks.setOnClickListener(new View.OnClickListener() {
		    
		    public void onClick(View v) {
		        Intent intent = new Intent(activity, ClocksActivity.class);
		        activity.startActivity(intent);
		        finish();
		        overridePendingTransition(R.anim.translate_from_right,R.anim.shrink_left);
		    }
		});
	}

	@Override
	protected void onPause() {
		onlineListAdapter.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		onlineListAdapter.start();
		Config.lastGallery = this;
		// The source is online while the user browses. checkDownloads switches it to CUSTOM once
		// the files are on disk.
		Config.source = Config.ONLINE;
		super.onResume();
	}

	private void downloadResources() {
		// All four URLs are built now from the current clockIndex, so a selection made later does
		// not change them. This activity is the listener for all four requests.
		Downloader download = new Downloader();
		download.addRequest(BACKGROUND, ADDRESS + Config.clockIndex + PART + BG, this);
		download.addRequest(HOURS, ADDRESS + Config.clockIndex + PART + H, this);
		download.addRequest(MINUTES, ADDRESS + Config.clockIndex + PART + M, this);
		download.addRequest(SECONDS, ADDRESS + Config.clockIndex + PART + S, this);
	}
	
	/**
	 * Each code writes its stream to PATH, Config.id, the part name and .png. That path is then
	 * stored in the same Config field LoadSkinActivity uses, so the downloaded skin is applied
	 * like a hand-picked one. Codes other than the four are ignored and not counted.
	 */
	public void onDownload(int code, InputStream stream) {
		if (code == BACKGROUND) {
			String path = PATH + Config.id + BG + ".png";
			writeToFile(path, stream);
			Config.path_back = path;
			checkDownloads();
		} else if (code == HOURS) {
			String path = PATH + Config.id + H + ".png";
			writeToFile(path, stream);
			Config.path_hour = path;
			checkDownloads();
		} else if (code == MINUTES) {
			String path = PATH + Config.id + M + ".png";
			writeToFile(path, stream);
			Config.path_minute = path;
			checkDownloads();
		} else if (code == SECONDS) {
			String path = PATH + Config.id + S + ".png";
			writeToFile(path, stream);
			Config.path_second = path;
			checkDownloads();
		}
	}
	
	private void writeToFile(String name, InputStream stream) {
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(new File(name));
			// ISO-8859-1 maps every byte to one char and back, so reading and writing through it
			// copies the image bytes unchanged.
			OutputStreamWriter out = new OutputStreamWriter(fOut, "Latin1");
			InputStreamReader ir = new InputStreamReader(stream, "Latin1");
			char []array = new char[1024];
			// Copies in chunks of up to 1024 chars until read returns -1 at the end of the stream.
			while (true) {
			    int amount = ir.read(array);
			    if (amount != -1) {
			        out.write(array, 0, amount);
			    } else {
			        break;
			    }
			}
			out.flush();
            out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// fOut is closed again in finally so the file is released even when copying fails. A
			// second close on a stream that is already closed has no effect.
			try {
				if (fOut != null)
					fOut.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * As in LoadSkinActivity, back also closes ConfigActivity and consumes the key.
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
	 * When the count reaches four, in whatever order the parts arrive, the dialog is dismissed.
	 * The source then becomes CUSTOM so the saved files are used, the widget is applied and this
	 * screen finishes. Below four, the dialog text is refreshed through the handler.
	 */
	private void checkDownloads() {
		downloaded++;
		if (downloaded == 4) {
			dialog.dismiss();
			Config.source = Config.CUSTOM;
			ConfigActivity.setWidget();
			finish();
		} else {
			handler.post(refreshDialog);
		}
	}

	/**
	 * The dialog is shown before the requests are queued, so it is already visible while the
	 * downloads run.
	 */
	public void setWidget() {
		dialog.show();
		downloadResources();
	}

	/**
	 * Posting through the handler lets a caller on any thread hide the empty-list text.
	 */
	public void hideEmpty() {
		handler.post(hideTextView);
	}
}
