package com.dradelor.hkthememanager;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each Model in row_item: its label, its package and a check box that follows isSelected,
 * and sets isSelected when the user ticks the box.
 */
public class InteractiveArrayAdapter extends ArrayAdapter<Model> {
	private final List<Model> list;
	private final Activity context;

	public InteractiveArrayAdapter(Activity context, List<Model> list) {
		super(context, R.layout.row_item, list);
		this.context = context;
		this.list = list;
	}

	static class ViewHolder {
		TextView text;
		TextView pack;
		CheckBox checkbox;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder viewHolder;
		if (view == null) {
			view = context.getLayoutInflater().inflate(R.layout.row_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.text = (TextView) view.findViewById(R.id.app_name);
			viewHolder.pack = (TextView) view.findViewById(R.id.app_paackage);
			viewHolder.checkbox = (CheckBox) view.findViewById(R.id.cbxSelect);
			viewHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Rows are reused, so the entry is the one in the tag, not the first one shown.
					Model element = (Model) buttonView.getTag();
					element.setSelected(isChecked);
				}
			});
			view.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		Model model = list.get(position);
		// The tag goes first: setChecked calls the listener, which must change this entry.
		viewHolder.checkbox.setTag(model);
		viewHolder.text.setText(model.getnameapp());
		viewHolder.pack.setText(model.getpackapp());
		viewHolder.checkbox.setChecked(model.isSelected());
		return view;
	}
}
