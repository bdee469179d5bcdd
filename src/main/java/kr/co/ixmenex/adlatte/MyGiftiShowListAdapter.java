/*
 * Binds MyGiftiShowUnit items to store-style rows. Items flagged isGiftiShow show their image,
 * send date and price. Others show a fixed drawable with an empty brand line. Both branches set
 * every field, because rows are recycled.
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

class MyGiftiShowListAdapter extends BaseAdapter {
    Context mContext;
    LayoutInflater Inflater;
    ArrayList<MyGiftiShowUnit> arSrc;
    int layout;
    
    public MyGiftiShowListAdapter(Context context, int aLayout,ArrayList<MyGiftiShowUnit> aArSrc) {
        mContext = context;
        Inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        arSrc = aArSrc;
        layout = aLayout;
    }    
    public int getCount() {
        return arSrc.size();
    }
    public MyGiftiShowUnit getItem(int position) {
        return arSrc.get(position);
    }
    public long getItemId(int position) {
        return position;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        
        final int pos = position;
        if (convertView == null) {
            convertView = Inflater.inflate(layout, parent, false);
        }
        
        if(arSrc.get(pos).isGiftiShow){
			ImageView iv = (ImageView) convertView.findViewById(R.id.store_iv);
			iv.setImageBitmap((arSrc.get(pos).bitmap));
			
			// sendDate must hold at least eight characters, split as 4-2-2; for example "12345678"
			// becomes "1234-56-78".
			String sendDate = arSrc.get(pos).sendDate;
			sendDate = sendDate.substring(0, 4) + "-" 
					+ sendDate.substring(4, 6) + "-" 
					+ sendDate.substring(6, 8);
	        // The brand-name view is reused to show the formatted send date.
	        TextView txt1 = (TextView) convertView.findViewById(R.id.store_tv_brandname);
	        txt1.setText(sendDate);
			
	        TextView txt2 = (TextView) convertView.findViewById(R.id.store_tv_title);
	        txt2.setText(arSrc.get(pos).goodsName);
	        
	        final DecimalFormat df = new DecimalFormat("#,###");
	        
	        TextView txt3 = (TextView) convertView.findViewById(R.id.store_tv_price);
	        
	        int totP = 0;
	        // A totalPrice that is not a whole number, including the default "", leaves totP at 0,
	        // so the row shows a formatted 0.
	        try{ totP = Integer.valueOf(arSrc.get(pos).totalPrice); }catch(NumberFormatException e){};
	        txt3.setText(String.format(mContext.getString(R.string.won), df.format(totP)));
        }else{
			ImageView iv = (ImageView) convertView.findViewById(R.id.store_iv);
	        // Non-GiftiShow rows always use drawable m12 and ignore the item's bitmap.
	        iv.setImageResource(R.drawable.m12);
	        
	        TextView txt1 = (TextView) convertView.findViewById(R.id.store_tv_brandname);
	        // The text is cleared so a recycled row does not keep a date from another item.
	        txt1.setText("");
			
	        TextView txt2 = (TextView) convertView.findViewById(R.id.store_tv_title);
	        txt2.setText(arSrc.get(pos).goodsName);
	        
	        final DecimalFormat df = new DecimalFormat("#,###");
	        
	        TextView txt3 = (TextView) convertView.findViewById(R.id.store_tv_price);
	        int totP = 0;
	        try{ totP = Integer.valueOf(arSrc.get(pos).totalPrice); }catch(NumberFormatException e){};
	        txt3.setText(String.format(mContext.getString(R.string.won), df.format(totP)));
        }

        return convertView;
    }
}
