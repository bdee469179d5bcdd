/*
 * Binds a list of PrefUnit settings rows into a ListView row layout that the caller supplies. The
 * adapter keeps the caller's list object rather than a copy, so changes to that list appear after
 * notifyDataSetChanged. Each getView call reuses a recycled row when one is given and rewrites
 * every child view from the matching PrefUnit.
 */
package kr.co.ixmenex.adlatte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class PrefListAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater Inflater;
	ArrayList<PrefUnit> arSrc;
	int layout;

	public PrefListAdapter(Context context, int aLayout, ArrayList<PrefUnit> aArSrc) {
		mContext = context;
		Inflater = (LayoutInflater) context.
		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		arSrc = aArSrc;
		layout = aLayout;
	}
	public int getCount() {
		return arSrc.size();
	}
	public PrefUnit getItem(int position) {
		return arSrc.get(position);
	}
	/**
	 * The row position doubles as its id, so ids stay stable only while the list order doesn't
	 * change.
	 */
	public long getItemId(int position) {
		return position;
	}
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = Inflater.inflate(layout, parent, false);
		}

		// Every branch sets visibility explicitly, because a recycled row may still carry another
		// unit's state. A unit with hasCheckBox false hides the box and leaves its checked state
		// as it was.
		CheckBox cb = (CheckBox) convertView.findViewById(R.id.pref_checkbox);
		if(arSrc.get(position).hasCheckBox) {
			cb.setVisibility(View.VISIBLE);
			cb.setChecked(arSrc.get(position).isChecked);
		}else {
			cb.setVisibility(View.GONE);
		}

		// Both indicators are reset to hidden before their flags are checked, so a recycled row
		// that showed one no longer shows it unless this unit sets the flag.
		ImageView pref_new_check = (ImageView) convertView.findViewById(R.id.pref_new);
		ImageView pref_new_check_version = (ImageView) convertView.findViewById(R.id.pref_new_version);
		pref_new_check.setVisibility(View.GONE);
		pref_new_check_version.setVisibility(View.GONE);

		if(arSrc.get(position).new_check) {
			pref_new_check.setVisibility(View.VISIBLE);
		}else {
			pref_new_check.setVisibility(View.GONE);
		}

		if(arSrc.get(position).new_version) {
			pref_new_check_version.setVisibility(View.VISIBLE);
		}else {
			pref_new_check_version.setVisibility(View.GONE);
		}

		TextView tv1 = (TextView) convertView.findViewById(R.id.pref_name);
		tv1.setText(arSrc.get(position).prefName);

		TextView tv2 = (TextView) convertView.findViewById(R.id.pref_detail);
		tv2.setText(" " + arSrc.get(position).prefDetail);
		
		TextView tv3 = (TextView) convertView.findViewById(R.id.pref_version);
		tv3.setText(arSrc.get(position).prefVersion);

		return convertView;
	}
}
