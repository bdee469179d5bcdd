/*
 * Feeds the ad list. Each row is inflated from the given layout, or a recycled row is reused, and
 * then filled from the AdClass at that position: its bitmap, a new-mark icon, the title and the
 * reward texts. The adapter keeps the caller's ArrayList itself, so later changes to that list are
 * read on the next getView.
 */
package kr.co.ixmenex.adlatte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

class AdListAdapter extends BaseAdapter
{
	Context mContext;
	LayoutInflater Inflater;
	ArrayList<AdClass> arSrc;
	int layout;
	
	public AdListAdapter(Context context, int aLayout, ArrayList<AdClass> aArSrc) {
		mContext = context;
		Inflater = (LayoutInflater)context.getSystemService(
		Context.LAYOUT_INFLATER_SERVICE);
		arSrc = aArSrc;
		layout = aLayout;
	}
	
	public int getCount() {
		return arSrc.size();
	}
	
	public AdClass getItem(int position) {
		return arSrc.get(position);
	}
	
	/**
	 * The position doubles as the id, so an id follows the slot rather than the ad when the list
	 * changes.
	 */
	public long getItemId(int position) {
		return position;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps the visibility states from its previous use, which is why every
		// branch below sets either GONE or VISIBLE explicitly.
		if (convertView == null) {
			convertView = Inflater.inflate(layout, parent, false);
		}
		
		ImageView iv = (ImageView) convertView.findViewById(R.id.ad_iv);
		iv.setImageBitmap(arSrc.get(position).bitmap);
		
        ImageView iv2 = (ImageView) convertView.findViewById(R.id.ad_ic_new);
        if (arSrc.get(position).seenOrNot == true){
        	iv2.setVisibility(View.GONE);
		}
        else{
        	iv2.setVisibility(View.VISIBLE);
        }
        
        TextView txt1 = (TextView) convertView.findViewById(R.id.ad_tv_title);
		txt1.setText(arSrc.get(position).title);
		
		
		// Groups thousands with commas, so money2 "12000" appears as "12,000" in the save_money
		// text. A non-numeric amount makes Integer.valueOf throw.
		DecimalFormat df = new DecimalFormat("#,###");
		
		TextView txt2 = (TextView) convertView.findViewById(R.id.ad_tv_cost);
		txt2.setText(String.format(mContext.getString(R.string.save_money), df.format(Integer.valueOf(arSrc.get(position).money2))));
		TextView txt3 = (TextView) convertView.findViewById(R.id.ad_tv_event_money);
		txt3.setText(String.format(mContext.getString(R.string.event_prize_money), df.format(Integer.valueOf(arSrc.get(position).money1))));
		TextView txt4 = (TextView) convertView.findViewById(R.id.ad_tv_event_gift);
        txt4.setText(mContext.getString(R.string.event_goods, arSrc.get(position).gift));
        
        // Without any reward, the explanation is shown instead
        if (arSrc.get(position).money2.equals("0") && arSrc.get(position).money1.equals("0")){
        	txt2.setText(arSrc.get(position).explain);
        	txt3.setVisibility(View.GONE);
    		txt4.setVisibility(View.GONE);
		}else{
			txt3.setVisibility(View.VISIBLE);
	        txt4.setVisibility(View.VISIBLE);
		}
        // These checks run after the block above and override it. With money1 "0", money2 "500"
        // and gift "-", txt2 shows 500 while txt3 and txt4 end up hidden.
        if (arSrc.get(position).gift.equals("-")){
    		txt4.setVisibility(View.GONE);
    	}else{
    		txt4.setVisibility(View.VISIBLE);
    	}
        if (arSrc.get(position).money1.equals("0")){
    		txt3.setVisibility(View.GONE);
    	}else{
    		txt3.setVisibility(View.VISIBLE);
    	}
		
		return convertView;
	}
}
