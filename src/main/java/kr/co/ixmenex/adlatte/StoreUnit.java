/*
 * Holds one store item's data as strings, all empty by default, plus its image bitmap; the
 * five-argument constructor fills only brand, title, description, image name and price.
 */
package kr.co.ixmenex.adlatte;

import android.graphics.Bitmap;

class StoreUnit {
	String goodsId="";
	String category1="";
	String category2="";
	String category3="";
	String description="";
	String goodsName="";
	String goodsImg="";
	String salePrice="";
	String saleVat="";
	String totalPrice="";
	String periodBegin="";
	String periodEnd="";
	String limitDate="";
	String endDate="";
	Bitmap bitmap = null;

	public StoreUnit() {}
	public StoreUnit(String abrandName, String atitle, String aexplain, String aimageName, String aprice) {
		category3 = abrandName;
		goodsName = atitle;
		description = aexplain;
		goodsImg = aimageName;
		totalPrice = aprice;
	}
}
