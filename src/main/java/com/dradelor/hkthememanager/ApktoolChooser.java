package com.dradelor.hkthememanager;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

/**
 * Chooser for the apktool settings, started with the extra "key": for "apktool_location" a long
 * press picks a folder, for "apktool_if_file" a click picks a file. The choice is stored under that
 * key in the default preferences, where Preferences and HKMod read it.
 */
public class ApktoolChooser extends FileChooser {
	String key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		key = getIntent().getStringExtra("key");
		super.onCreate(savedInstanceState);
		if (key.equals("apktool_location")) {
			// A click still opens the folder, so the choice needs a long press.
			Toast.makeText(this, getString(R.string.longclick_choose), Toast.LENGTH_LONG).show();
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					Option o = (Option) parent.getItemAtPosition(position);
					if (o.icon == R.drawable.file_icon) return false;
					store(o.path);
					return true;
				}
			});
		}
	}

	@Override
	void onFileClick(Option o) {
		if (key.equals("apktool_if_file")) store(o.path);
	}

	private void store(String path) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, path).commit();
		finish();
	}
}
