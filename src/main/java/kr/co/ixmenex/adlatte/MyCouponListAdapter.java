/*
 * Shows coupons as rows of picture and title, read straight from the CouponUnit list handed in.
 * The adapter keeps that list itself, so the owner's later changes appear after
 * notifyDataSetChanged.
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

class MyCouponListAdapter extends BaseAdapter {
    Context mContext;
    LayoutInflater Inflater;
    ArrayList<CouponUnit> arSrc;
    int layout;

    public MyCouponListAdapter(Context context, int aLayout, ArrayList<CouponUnit> aArSrc) {
        mContext = context;
        Inflater = (LayoutInflater)context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        arSrc = aArSrc;
        layout = aLayout;
    }
    public int getCount() {
        return arSrc.size();
    }
    public CouponUnit getItem(int position) {
        return arSrc.get(position);
    }
    public long getItemId(int position) {
        return position;
    }
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row gets both fields set again, so no earlier coupon's picture or title
        // remains.
        if (convertView == null) {
            convertView = Inflater.inflate(layout, parent, false);
        }

        ImageView iv = (ImageView) convertView.findViewById(R.id.mypage_coupon_list_iv);
        // A null bitmap leaves the ImageView empty.
        iv.setImageBitmap(arSrc.get(position).bitmap);

        TextView txt = (TextView) convertView.findViewById(R.id.mypage_coupon_list_tv_title);
        txt.setText(arSrc.get(position).title);

        return convertView;
    }
}
