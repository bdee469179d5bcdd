/*
 * Binds each StoreUnit in the given list to a row of the given layout, showing its bitmap,
 * category3 as brand, goods name and comma-grouped totalPrice. Rows are reused through convertView
 * and inflated only when none is offered.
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

/*
상품목록 어댑터
*/
class StoreListAdapter extends BaseAdapter {
	Context mContext;
	LayoutInflater Inflater;
	ArrayList<StoreUnit> arSrc;
	int layout;

	public StoreListAdapter(Context context, int alayout, ArrayList<StoreUnit> aarSrc) {
		mContext = context;
		Inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		arSrc = aarSrc;
		layout = alayout;
	}

	public int getCount() {
		return arSrc.size();
	}

	public StoreUnit getItem(int position) {
		return arSrc.get(position) ;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Child views are looked up on every call; no holder is cached on the row.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = Inflater.inflate(layout, parent, false);
		}
//		상품 이미지
		ImageView iv = (ImageView)convertView.findViewById(R.id.store_iv);
		iv.setImageBitmap(arSrc.get(position).bitmap);
//		브랜드 이름
		TextView txt1 = (TextView)convertView.findViewById(R.id.store_tv_brandname);
		txt1.setText(arSrc.get(position).category3);
//		상품 타이틀
		TextView txt2 = (TextView)convertView.findViewById(R.id.store_tv_title);
		txt2.setText(arSrc.get(position).goodsName);
//		3자리마다 ,찍기
		DecimalFormat df = new DecimalFormat("#,###");
//		상품 금액
		TextView txt3 = (TextView)convertView.findViewById(R.id.store_tv_price);
		// Three category3 values use the won_more_than format string instead of won for the price.
		if(
			arSrc.get(position).category3.equals("AdLatte") ||
			arSrc.get(position).category3.equals("\uc0ac\ud68c\ubcf5\uc9c0 \uacf5\ub3d9\ubaa8\uae08\ud68c") ||
			arSrc.get(position).category3.equals("unicef")
		) {
			// totalPrice must be a plain integer string; Integer.valueOf throws on empty or
			// non-numeric text, such as StoreUnit's empty default.
			txt3.setText(String.format(mContext.getString(R.string.won_more_than), df.format(Integer.valueOf(arSrc.get(position).totalPrice))));
		} else {
			txt3.setText(String.format(mContext.getString(R.string.won), df.format(Integer.valueOf(arSrc.get(position).totalPrice))));
		}
		return convertView;
	}
}
