/*
 * Lets the user walk the file system and pick a PNG. A tap on a folder reloads the same adapter in
 * place and retitles the screen with the new path. A tap on a PNG ends the activity with
 * RESULT_OK. A tap on any other file is ignored and leaves the screen open.
 */
package com.pellara.clocks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;

/**
 * Picks a PNG file, starting at the folder in the extra "path", and returns its absolute path in
 * the same extra.
 */
public class BrowseActivity extends Activity {

	private FileListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.browse);
		adapter = new FileListAdapter(this, getIntent().getStringExtra("path"));
		setTitle(adapter.getCurrentPath());

		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				File file = adapter.getFile(position);
				// A row with no file behind it does nothing.
				if (file == null) {
					return;
				}
				// The folder is changed inside the existing adapter, so notifyDataSetChanged is
				// needed to redraw the list.
				if (file.isDirectory()) {
					adapter.changePath(file.getAbsolutePath());
					adapter.notifyDataSetChanged();
					setTitle(adapter.getCurrentPath());
				} else if (FileListAdapter.checkFileImageCompability(file.getName())) {
					Intent result = new Intent();
					result.putExtra("path", file.getAbsolutePath());
					setResult(RESULT_OK, result);
					finish();
				}
			}
		});
	}
}
