/*
 * Holds one friend's user id, nickname, image name and a bitmap that starts null.
 */
package kr.co.ixmenex.adlatte;

import android.graphics.Bitmap;

class FriendUnit {
	String userId;
	String userNickname;
	String imageName;
    Bitmap bitmap=null;
    
    public FriendUnit(){}
}
