/*
 * Fills list rows from MyReplyUnit entries using the layout given at construction, showing each
 * reply's title, date, up score, content and image. The adapter keeps the list it is given by
 * reference, so changes to that list show after a data-set notification.
 */
package kr.co.ixmenex.adlatte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class MyReplyListAdapter extends BaseAdapter
{
    Context mContext;
    LayoutInflater Inflater;
    ArrayList<MyReplyUnit> arSrc;
    int layout;

    public MyReplyListAdapter(Context context, int alayout, ArrayList<MyReplyUnit> aarSrc)
    {
        mContext=context;
        Inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        arSrc=aarSrc;
        layout=alayout;
    }
    public int getCount() {
        return arSrc.size();
    }
    public MyReplyUnit getItem(int position) {
        return arSrc.get(position);
    }

    /**
     * The row id is the position, so ids shift when rows are inserted or removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {

        // Reuses a recycled view when one is given; every field below is set on each call, so no
        // text from an earlier row remains.
        if(convertView==null){
            convertView = Inflater.inflate(layout, parent, false);
        }
        
		LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.profile_reply_layout);    
		ll.setBackgroundResource(R.drawable.custom_ad_listview_content);

        TextView tv1 = (TextView)convertView.findViewById(R.id.profile_reply_title);
        tv1.setText(arSrc.get(position).title);
        
        TextView tv2 = (TextView)convertView.findViewById(R.id.profile_reply_date);
        tv2.setText("  " + arSrc.get(position).date);

        TextView tv3 = (TextView)convertView.findViewById(R.id.profile_reply_likeit);
		// The score is shown after an "Up : " label, so a score of 5 reads "Up : 5".
		tv3.setText("Up : " + arSrc.get(position).score);
        
        TextView tv4 = (TextView)convertView.findViewById(R.id.profile_reply_tv);
        tv4.setText(arSrc.get(position).content);

        
        ImageView iv = (ImageView)convertView.findViewById(R.id.profile_reply_img);
        
        // Both branches set the image, so a recycled row never keeps an earlier picture; rows with
        // no bitmap show ad_default.
        if(arSrc.get(position).bitmap == null) {
        	iv.setImageResource(R.drawable.ad_default);
        } else {
        	iv.setImageBitmap(arSrc.get(position).bitmap);
        }

        return convertView;
    }
}
