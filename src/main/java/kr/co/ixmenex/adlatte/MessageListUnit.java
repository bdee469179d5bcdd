/*
 * Holds one row of a conversation list: the other user's id and nickname, the latest message and
 * its date, and an optional image.
 */
package kr.co.ixmenex.adlatte;

import android.graphics.Bitmap;

class MessageListUnit{
	Bitmap bitmap;
	String imageName;
	String otherUserId;
	String otherUserNickname;
	String recentMessage;
	String recentDate;
	
	/**
	 * bitmap starts null; with this constructor the string fields also stay null.
	 */
	public MessageListUnit(){
		bitmap = null;
	}
	public MessageListUnit(String aotherUserId, String aotherUserNickname, String arecentMessage, String arecentDate){
		bitmap = null;
        otherUserId = aotherUserId;
		otherUserNickname = aotherUserNickname;
		recentMessage = arecentMessage;
		recentDate = arecentDate;
	}
}
