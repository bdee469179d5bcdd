/*
 * Holds one chat message, whether the user sent it, and its date string.
 */
package kr.co.ixmenex.adlatte;

class MessageUnit{
	boolean isMyMessage;
	String message;
	String date;
	
	public MessageUnit(boolean aisMyMessage, String amessage, String adate){
		isMyMessage = aisMyMessage;
		message = amessage;
		date = adate;
	}
}
