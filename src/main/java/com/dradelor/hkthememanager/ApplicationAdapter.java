/*
 * Turns a list of ApplicationInfo into list rows. getView reuses a row the list hands back, or
 * inflates the layout passed to the constructor. It then fills the icon, label and package name,
 * loading the first two through the PackageManager taken once from the context.
 */
package com.dradelor.hkthememanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * One row per theme package: its icon, label and package name.
 */
public class ApplicationAdapter extends ArrayAdapter<ApplicationInfo> {
	/**
	 * The layout id used both by ArrayAdapter and by each inflate in getView.
	 */
	private int resource;
	private PackageManager packageManager;

	public ApplicationAdapter(Context context, int resource,
			List<ApplicationInfo> appsList) {
		super(context, resource, appsList);
		this.resource = resource;
		// Kept so that each bind loads icon and label without asking the context again.
		packageManager = context.getPackageManager();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row already holds all three child views, so only a null convertView is
		// inflated. attachToRoot false leaves adding the row to the list.
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		// loadIcon and loadLabel run on every bind, so each scroll repeats these lookups.
		ApplicationInfo data = getItem(position);
		((ImageView) view.findViewById(R.id.app_icon)).setImageDrawable(data
				.loadIcon(packageManager));
		((TextView) view.findViewById(R.id.app_name)).setText(data
				.loadLabel(packageManager));
		((TextView) view.findViewById(R.id.app_paackage)).setText(data.packageName);
		return view;
	}
}
