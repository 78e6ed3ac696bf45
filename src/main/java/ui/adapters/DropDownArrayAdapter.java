/*
 * String adapter for a Spinner that uses the platform's simple spinner item layout and stretches
 * each dropdown row to a fixed height.
 */
package ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * ArrayAdapter with custom dropdown for Spinner, with increased height option at row
 */
public final class DropDownArrayAdapter extends ArrayAdapter<String> {

	public DropDownArrayAdapter(Context context, ArrayList<String> objects) {
		super(context, android.R.layout.simple_spinner_item,
				objects);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View v = super.getDropDownView(position, convertView, parent);
		if (v != null) {
			// Layout heights are in pixels, so rows keep 100 px at any screen density;
			// setLayoutParams makes the view re-lay out with it.
			v.getLayoutParams().height = 100;
			v.setLayoutParams(v.getLayoutParams());
		}
		return v;
	}
}
