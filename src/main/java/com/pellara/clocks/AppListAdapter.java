/*
 * Lists the apps that can be launched, so one can be chosen as the widget's tap action. The
 * constructor asks the package manager once for every activity that answers ACTION_MAIN in the
 * launcher category. It keeps that list fixed and serves it to a list view. getView draws each
 * row's icon and label, and getNames returns the package and class of the chosen row.
 */
package com.pellara.clocks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Lists the launchable apps, each as its icon and label, for the widget's tap action.
 */
public class AppListAdapter extends BaseAdapter {

	private final PackageManager manager;
	private final List<ResolveInfo> apps;
	private final LayoutInflater inflater;

	public AppListAdapter(Context c) {
		manager = c.getPackageManager();
		inflater = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Queried only here, so an app installed while the list is open shows up only in a new
		// adapter.
		apps = manager.queryIntentActivities(intent, 0);
	}

	public int getCount() {
		return apps.size();
	}

	public Object getItem(int position) {
		return apps.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// A recycled row is rebound as it is, and only a missing row is inflated.
		if (v == null) {
			v = inflater.inflate(R.layout.app_item, null);
		}
		// The icon and the label are loaded again each time a row is bound, and are not cached.
		ResolveInfo info = apps.get(position);
		((ImageView) v.findViewById(R.id.icon)).setImageDrawable(info.loadIcon(manager));
		((TextView) v.findViewById(R.id.title)).setText(info.loadLabel(manager));
		return v;
	}

	/**
	 * Returns { package name, activity class name } of the row.
	 */
	public String[] getNames(int position) {
		// The position indexes the same list that getView draws, so the returned names match the
		// row the user saw.
		ResolveInfo info = apps.get(position);
		return new String[] { info.activityInfo.packageName, info.activityInfo.name };
	}
}
