/*
 * Joins several adapters, each under a string title, into one list. Each section takes its
 * adapter's count plus one positions, the first being its header. getItem, getItemViewType and
 * getView all walk the sections in insertion order, subtracting each section's size until the
 * position falls inside one. View types are shifted so that each section's types get their own
 * range after the header type 0.
 */
package kr.co.ixmenex.adlatte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One list made of titled sections: each section is a header row (layout ad_listview_header) followed
 * by the rows of its own adapter, which stays live. Headers are not enabled.
 */
public class SeparatedListAdapter extends BaseAdapter {
	public final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	final LayoutInflater inflater;
	static final int TYPE_SECTION_HEADER = 0;

	public SeparatedListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void addSection(String section, Adapter adapter) {
		sections.put(section, adapter);
		notifyDataSetChanged();
	}

	public void clear() {
		sections.clear();
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		for (Map.Entry<String, Adapter> section : sections.entrySet()) {
			// With section A holding 2 rows and B holding 3, position 0 is header A, 1-2 are A's
			// rows, 3 is header B and 4-6 are B's rows; getItem(4) returns B.getItem(0).
			int size = section.getValue().getCount() + 1;
			if (position == 0) return section.getKey();
			if (position < size) return section.getValue().getItem(position - 1);
			position -= size;
		}
		return null;
	}

	public int getCount() {
		int total = 0;
		for (Adapter adapter : sections.values())
			total += adapter.getCount() + 1;
		return total;
	}

	@Override
	public int getViewTypeCount() {
		// read once by the ListView at setAdapter: the callers add their sections before that
		int total = 1;
		for (Adapter adapter : sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// If A has 1 view type and B has 2, A's rows get type 1 and B's rows get type 2 or 3.
		int type = 1;
		for (Adapter adapter : sections.values()) {
			int size = adapter.getCount() + 1;
			if (position == 0) return TYPE_SECTION_HEADER;
			if (position < size) return type + adapter.getItemViewType(position - 1);
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return -1;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers report type 0, so they can't be clicked or selected.
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		for (Map.Entry<String, Adapter> section : sections.entrySet()) {
			int size = section.getValue().getCount() + 1;
			if (position == 0) {
				// A header's convertView is reused only when the ListView offers one, and it
				// offers only views of the same type.
				if (convertView == null)
					convertView = inflater.inflate(R.layout.ad_listview_header, parent, false);
				TextView title = (TextView) convertView.findViewById(R.id.list_header_title);
				title.setText(section.getKey());
				return convertView;
			}
			if (position < size) return section.getValue().getView(position - 1, convertView, parent);
			position -= size;
		}
		return null;
	}
}
