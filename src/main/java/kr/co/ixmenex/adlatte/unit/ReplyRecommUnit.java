/*
 * Holds one recommending user's id, nickname and image name, which are fixed when the object is
 * built, and a Bitmap field that is the only value changed afterwards, through setBitmap.
 */
package kr.co.ixmenex.adlatte.unit;

import android.graphics.Bitmap;

/**
 * One user who recommended a reply. bitmap stays null until the profile image is fetched.
 */
public class ReplyRecommUnit {
	private String userId;
	private String userNickname;
	private String imageName;
	private Bitmap bitmap = null;

	public ReplyRecommUnit(String auserId, String anickname, String aimageName) {
		userId = auserId;
		userNickname = anickname;
		imageName = aimageName;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserNickname() {
		return userNickname;
	}

	public String getImageName() {
		return imageName;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap abitmap) {
		bitmap = abitmap;
	}
}
