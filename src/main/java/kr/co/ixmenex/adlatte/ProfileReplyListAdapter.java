/*
 * Renders each MyReplyUnit of the profile screen's reply list into a row with title, date, up
 * count, content and thumbnail. It reads the very list object the activity passes in. The activity
 * changes that list only on the UI thread and then calls notifyDataSetChanged.
 */
package kr.co.ixmenex.adlatte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class ProfileReplyListAdapter extends BaseAdapter {
	Context mContext;
	LayoutInflater Inflater;
	ArrayList<MyReplyUnit> arSrc;
	int layout;

	public ProfileReplyListAdapter(Context context, int aLayout, ArrayList<MyReplyUnit> aArSrc) {
		mContext = context;
		Inflater = (LayoutInflater) context.
		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		arSrc = aArSrc;
		layout = aLayout;
	}

	public int getCount() {
		return arSrc.size();
	}

	public MyReplyUnit getItem(int position) {
		return arSrc.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every child view is rewritten on each call, so a recycled row never keeps another reply's
	 * text or image. A reply without a decoded bitmap shows the bundled default, and the score
	 * appears after the fixed prefix Up :.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = Inflater.inflate(layout, parent, false);
		}
		
		TextView tv1 = (TextView) convertView.findViewById(R.id.profile_reply_title);
		tv1.setText(arSrc.get(position).title);

		TextView tv2 = (TextView) convertView.findViewById(R.id.profile_reply_date);
		tv2.setText("  " + arSrc.get(position).date);
		
		TextView tv3 = (TextView) convertView.findViewById(R.id.profile_reply_likeit);
		tv3.setText("Up : " + arSrc.get(position).score);

		TextView tv4 = (TextView) convertView.findViewById(R.id.profile_reply_tv);
		tv4.setText(arSrc.get(position).content);
        
    	ImageView iv = (ImageView) convertView.findViewById(R.id.profile_reply_img);

    	if(arSrc.get(position).bitmap == null) {
    		iv.setImageResource(R.drawable.ad_default);
    	}else {
    		iv.setImageBitmap(arSrc.get(position).bitmap);
    	}
		
		return convertView;
	}
}
