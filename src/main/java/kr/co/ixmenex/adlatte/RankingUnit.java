/*
 * Holds one ranking entry with user id, nickname, money, up count and image name; the constructor
 * leaves ranking unset, and bitmap starts null.
 */
package kr.co.ixmenex.adlatte;

import android.graphics.Bitmap;

class RankingUnit {
	String userId;
	String userNickname;
	String money;
	String upcount;
	String imageName;
	String ranking;
	
	Bitmap bitmap = null;
	
	public RankingUnit(String auserId, String auserNickname, String amoney, String aimageName, String aupcount) {
		userId = auserId;
		userNickname = auserNickname;
		money = amoney;
		imageName = aimageName;
		upcount = aupcount;
	}
}
