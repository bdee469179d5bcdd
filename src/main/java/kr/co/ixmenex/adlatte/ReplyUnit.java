/*
 * Holds one reply with its author, image name, date, content and score; its bitmap stays null
 * until a caller decodes one.
 */
package kr.co.ixmenex.adlatte;

import android.graphics.Bitmap;

class ReplyUnit {
	
	public ReplyUnit(String auserId, String auserName, String aimageName, String adate, int ascore, String acontent) {
		userId = auserId;
		score = ascore;
		userName = auserName;
		imageName = aimageName;
		date = adate;
		content = acontent;
		
		bitmap = null;
	}

	String userId;
	String userName;
	String imageName;
	String date;
	String content;
	int score;
	
	Bitmap bitmap = null;
}
