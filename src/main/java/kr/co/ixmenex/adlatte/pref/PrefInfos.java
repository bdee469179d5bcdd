package kr.co.ixmenex.adlatte.pref;

public class PrefInfos {
	
	public static boolean isTstore = false;		//T스토어 버전
	
	/*
	 * 로그출력
	 */
	public static boolean isLogView = false;	//로그불출
	
	/*
	 * Notification
	 */
	public static int NOTIFICATION_ID = 1;
	
}
