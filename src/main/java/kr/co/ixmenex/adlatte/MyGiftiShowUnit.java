/*
 * Holds one purchased or received gift item with its ids, name, image, price, send date, sender
 * and receiver numbers, and a decoded bitmap.
 */
package kr.co.ixmenex.adlatte;

import android.graphics.Bitmap;

class MyGiftiShowUnit{
	boolean isGiftiShow;
	String trId;
	String goodsId;
	String goodsName;
	String goodsImg;
	String totalPrice;
	String sendDate;
	String senderCtn;
	String receiverCtn;
	Bitmap bitmap;
	
	/**
	 * String fields start empty rather than null, so adapter code can call methods on them.
	 */
	public MyGiftiShowUnit(){
		trId = "";
		goodsId = "";
		goodsName = "";
		goodsImg = "";
		totalPrice = "";
		sendDate = "";
		senderCtn = "";
		receiverCtn = "";
		bitmap = null;
	}
}
