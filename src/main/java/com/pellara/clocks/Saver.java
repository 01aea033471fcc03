/*
 * Keeps clock configurations in a private SharedPreferences file as a numbered list of
 * "id;type;path" strings under keys Conf_0 upward, with the list length under COUNT, plus
 * per-index boolean flags under Mod_ keys. getInstance hands out one shared object whose count
 * field is read from COUNT at construction and kept in step by addConf and removeConf.
 */
package com.pellara.clocks;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores Clock preferences
 */
public class Saver {
	private static final String NAME = "com.pellara.clocks.prefs";
	private static final String COUNT = "COUNT";
	private static final String CONF = "Conf_";
	private static final String CUSTOM = "Mod_";

	private int count;
	private SharedPreferences prefs;
	private static Saver instance;

	private Saver(Context context) {
		prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
		count = getCount();
	}

	public static Saver getInstance(Context context) {
		// The first caller's context builds the only instance; later contexts are ignored.
		if (instance == null) {
			instance = new Saver(context);
		}
		return instance;
	}
	
	public int getCount() {
		return prefs.getInt(COUNT, 0);
	}

	/**
	 * Returns all saved clock confs, or null if there are none
	 */
	public String[] getConfigurations() {
		if (count != 0) {
			String[] conf = new String[count];
			for (int i = 0; i < count; i++) {
				conf[i] = prefs.getString(CONF + i, "");
			}
			return conf;
		} else {
			return null;
		}
	}

	/**
	 * Adds new clock conf
	 */
	public void addConf(int id, String type, String path) {
		SharedPreferences.Editor editor = prefs.edit();
		// Appends at the end: with count 2 this writes Conf_2 and stores COUNT 3.
		editor.putString(CONF + count, id + ";" + type + ";" + path);
		editor.putInt(COUNT, ++count);
		editor.commit();
	}

	/**
	 * Removes saved clock conf
	 */
	public void removeConf(int id) {
		String sId = String.valueOf(id);
		for (int i = 0; i < count; i++) {
			String conf = prefs.getString(CONF + i, "");
			if (conf == "") {
				continue;
			}
			int p = conf.indexOf(';');
			// An entry with no separator holds no id and is skipped.
			if (p == -1) {
				continue;
			}
			String tId = conf.substring(0, p);
			if (sId.contentEquals(tId)) {
				SharedPreferences.Editor editor = prefs.edit();
				// Only the first entry with a matching id is removed; later entries move down one
				// slot to close the gap.
				for (++i; i < count; i++) {
					editor.putString(CONF + (i - 1), prefs.getString(CONF + i, ""));
				}
				editor.remove(CONF + i);
				count--;
				editor.putInt(COUNT, count);
				editor.commit();
				return;
			}
		}
	}

	public boolean getMod(int index, boolean defValue) {
		return prefs.getBoolean(CUSTOM + index, defValue);
	}

	public void setMod(int index, boolean newMod) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(CUSTOM + index, newMod);
		editor.commit();
	}
}
