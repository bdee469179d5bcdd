/*
 * Holds one reply for MyReplyListAdapter, with its ad id, title, image name, date, score and
 * content.
 */
package kr.co.ixmenex.adlatte;

import android.graphics.Bitmap;

class MyReplyUnit {

	   String date;
	   int score;
	   String title;
	   String content;
	   String imageName;
	   String adId;
	   /**
	    * Stays null until set elsewhere, and the adapter shows a default image meanwhile.
	    */
	   Bitmap bitmap = null;
	   
	   public MyReplyUnit (String aadId, String atitle, String aimageName, String adate, int ascore, String acontent) {
		
		   adId = aadId;
		   score = ascore;
		   title = atitle;
		   imageName = aimageName; 
		   date = adate;
		   content = acontent;

	   }

}
