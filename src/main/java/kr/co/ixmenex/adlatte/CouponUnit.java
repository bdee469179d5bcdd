/*
 * Plain holder for one coupon: ad id, title, auth number, image name, and a bitmap that starts
 * null.
 */
package kr.co.ixmenex.adlatte;

import android.graphics.Bitmap;

class CouponUnit {
	public CouponUnit(){
	}
	String adId;
	String title;
	String authNumber;
	String imgName;
	Bitmap bitmap = null;
}
