package com.dradelor.hkthememanager;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Browses external storage. A folder opens on a click, a file is picked and its full path goes back
 * as the extra GetfullFileName with RESULT_OK. ApktoolChooser reuses the browsing.
 */
public class FileChooser extends ListActivity {
	File currentDir;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currentDir = Environment.getExternalStorageDirectory();
		fill(currentDir);
	}

	// Lists the folders first, then the files, each sorted by name, with the parent on top.
	void fill(File f) {
		File[] all = f.listFiles();
		// An unreadable folder (e.g. above the storage root) lists as empty.
		if (all == null) all = new File[0];
		setTitle(getString(R.string.current_dir, f.getAbsolutePath()));
		List<Option> dirs = new ArrayList<Option>();
		List<Option> files = new ArrayList<Option>();
		for (File ff : all) {
			String date = DateFormat.getDateFormat(this).format(new Date(ff.lastModified()));
			if (ff.isDirectory()) {
				String[] in = ff.list();
				int n = in == null ? 0 : in.length;
				dirs.add(new Option(ff.getName(), n + " " + getString(n == 1 ? R.string.item : R.string.items),
						date, ff.getAbsolutePath(), R.drawable.directory_icon));
			} else {
				files.add(new Option(ff.getName(), Formatter.formatFileSize(this, ff.length()),
						date, ff.getAbsolutePath(), R.drawable.file_icon));
			}
		}
		Collections.sort(dirs);
		Collections.sort(files);
		dirs.addAll(files);
		if (f.getParentFile() != null)
			dirs.add(0, new Option("..", getString(R.string.parent_dir), "", f.getParent(), R.drawable.directory_up));
		setListAdapter(new FileArrayAdapter(this, dirs));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Option o = (Option) l.getItemAtPosition(position);
		if (o.icon == R.drawable.file_icon) {
			onFileClick(o);
		} else {
			currentDir = new File(o.path);
			fill(currentDir);
		}
	}

	void onFileClick(Option o) {
		Intent intent = new Intent();
		intent.putExtra("GetfullFileName", o.path);
		setResult(RESULT_OK, intent);
		finish();
	}

	// One row of the list; the icon also tells a file from a folder or the parent.
	static class Option implements Comparable<Option> {
		final String name, data, date, path;
		final int icon;

		Option(String name, String data, String date, String path, int icon) {
			this.name = name;
			this.data = data;
			this.date = date;
			this.path = path;
			this.icon = icon;
		}

		public int compareTo(Option o) {
			return name.compareToIgnoreCase(o.name);
		}
	}

	static class FileArrayAdapter extends ArrayAdapter<Option> {
		FileArrayAdapter(Context context, List<Option> objects) {
			super(context, R.layout.file_view, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null)
				v = LayoutInflater.from(getContext()).inflate(R.layout.file_view, parent, false);
			Option o = getItem(position);
			((ImageView) v.findViewById(R.id.fd_Icon1)).setImageResource(o.icon);
			((TextView) v.findViewById(R.id.TextView01)).setText(o.name);
			((TextView) v.findViewById(R.id.TextView02)).setText(o.data);
			((TextView) v.findViewById(R.id.TextViewDate)).setText(o.date);
			return v;
		}
	}
}
