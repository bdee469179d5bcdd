/*
 * Binds a list of AdClass items to rows of the given layout, showing an image, a title, formatted
 * amounts and a gift line. getView reuses recycled rows, so every visibility is set on each call.
 * Amounts are shown with thousands separators inside the given format strings.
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

class MyAdListAdapter extends BaseAdapter {
    Context mContext;
    LayoutInflater Inflater;
    ArrayList<AdClass> arSrc;
    int layout;
    
    public MyAdListAdapter(Context context, int aLayout,ArrayList<AdClass> aArSrc) {
        mContext = context;
        Inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        arSrc = aArSrc;
        layout = aLayout;
    }    
    public int getCount() {
        return arSrc.size();
    }
    public AdClass getItem(int position) {
        return arSrc.get(position);
    }
    public long getItemId(int position) {
        return position;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        
        final int pos = position;
        // A recycled row is reused as is; every text and visibility below is set again so no state
        // leaks from an earlier item.
        if (convertView == null) {
            convertView = Inflater.inflate(layout, parent, false);
        }
        
		ImageView iv = (ImageView) convertView.findViewById(R.id.myad_iv);
		iv.setImageBitmap((arSrc.get(pos).bitmap));

        TextView txt1 = (TextView) convertView.findViewById(R.id.myad_tv_title);
        txt1.setText(arSrc.get(pos).title);
        
        // "#,###" groups thousands; for example 12000 is shown as "12,000".
        final DecimalFormat df = new DecimalFormat("#,###");
        
        TextView txt2 = (TextView) convertView.findViewById(R.id.myad_tv_cost);
        // money2 and money1 must hold decimal integers, or Integer.valueOf throws
        // NumberFormatException.
        txt2.setText(String.format(mContext.getString(R.string.save_money), df.format(Integer.valueOf(arSrc.get(pos).money2))));
        TextView txt3 = (TextView) convertView.findViewById(R.id.myad_tv_event_money);
        txt3.setText(String.format(mContext.getString(R.string.event_prize_money), df.format(Integer.valueOf(arSrc.get(pos).money1))));
        TextView txt4 = (TextView) convertView.findViewById(R.id.myad_tv_event_gift);
        txt4.setText(String.format(mContext.getString(R.string.event_goods), arSrc.get(pos).gift));
        
        
        //no money at all: show the explanation instead
        if(arSrc.get(pos).money2.equals("0") && arSrc.get(pos).money1.equals("0")){
        	txt2.setText(arSrc.get(pos).explain);
        	txt3.setVisibility(View.GONE);
        	txt4.setVisibility(View.GONE);
        }else{
        	txt3.setVisibility(View.VISIBLE);
        	txt4.setVisibility(View.VISIBLE);
        }
        
        // "-" marks an item with no gift, so the gift line is hidden.
        if(arSrc.get(pos).gift.equals("-")){
        	txt4.setVisibility(View.GONE);
        }else{
        	txt4.setVisibility(View.VISIBLE);
        }
        
        // The event money line shows only when money1 is not "0", whatever the first check
        // decided.
        if(arSrc.get(pos).money1.equals("0")){
        	txt3.setVisibility(View.GONE);
        }else{
        	txt3.setVisibility(View.VISIBLE);
        }
        
        return convertView;
    }
}
