/*
 * Holds one ad as a plain data record. The long constructor copies each argument into the matching
 * package-private field, and other classes read those fields directly, as AdListAdapter does when
 * it fills a list row.
 */
package kr.co.ixmenex.adlatte;

import android.graphics.Bitmap;

public class AdClass {
	public AdClass(){
	}
	/**
	 * Arguments are matched by position, so callers must follow this parameter order, which
	 * differs from the field declaration order. Nothing is checked or converted here, and bitmap
	 * is left unset.
	 */
	public AdClass(int aid, String aadType, String awebsiteType, 
			boolean aisTarget, boolean aseenOrNot, String atitle, String agift, String amoney1,
			String amoney1Deadline, String amoney2, String aexplain,
			String anumOfSlogans, String aisQuiz, String aquiz, String aans1, 
			String aans2, String aans3, String aans4, String aans5, String aansCorrect, 
			String atotalUV, String alimitUV,
			String aimgNameThumbnail, String aimgNameDetail_1, String aimgNameDetail_2, 
			String aimgNameDetail_3, String aimgNameDetail_4, String aimgNameDetail_5,
			String aimgNameCoupon, String amovieURL, String app_id){
		id = aid;
		adType = aadType;
		websiteType = awebsiteType;
		isTarget = aisTarget;
		seenOrNot = aseenOrNot;
		title = atitle;
		gift = agift;
		money1 = amoney1;
		money1Deadline = amoney1Deadline;
		money2 = amoney2;
		explain = aexplain;
		
		imgNameThumbnail = aimgNameThumbnail;
		imgNameDetail_1 = aimgNameDetail_1;
		imgNameDetail_2 = aimgNameDetail_2;
		imgNameDetail_3 = aimgNameDetail_3;
		imgNameDetail_4 = aimgNameDetail_4;
		imgNameDetail_5 = aimgNameDetail_5;
		imgNameCoupon = aimgNameCoupon;
		
		movieURL = amovieURL;
		numOfSlogans = anumOfSlogans;
		isQuiz = aisQuiz;
		quiz = aquiz;
		ans1 = aans1;
		ans2 = aans2;
		ans3 = aans3;
		ans4 = aans4;
		ans5 = aans5;
		ansCorrect = aansCorrect;
		totalUV = atotalUV;
		limitUV = alimitUV;
		this.app_id = app_id;
	}
	int id;
	String adType;
	String websiteType;
	boolean isTarget;
	boolean seenOrNot;
	String title;
	String gift;
	/**
	 * Amounts are kept as text. AdListAdapter parses money1 and money2 with Integer.valueOf, so
	 * they must be plain digits, and "0" counts as no reward.
	 */
	String money1;
	String money1Deadline;
	String money2;
	String explain;
	String imgNameThumbnail;
	String imgNameDetail_1;
	String imgNameDetail_2;
	String imgNameDetail_3;
	String imgNameDetail_4;
	String imgNameDetail_5;
	String imgNameCoupon;
	String movieURL; 
	String numOfSlogans;
	String isQuiz;
	String quiz;
	String ans1;
	String ans2;
	String ans3;
	String ans4;
	String ans5;
	String ansCorrect;
	String totalUV;
	String limitUV;
	String app_id;
	/**
	 * Stays null until something assigns it after construction; the list row then shows no image.
	 */
	Bitmap bitmap = null;
}
