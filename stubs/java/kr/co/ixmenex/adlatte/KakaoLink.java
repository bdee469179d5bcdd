/*
 * Stand-in for Kakao's KakaoLink helper (the app names it unqualified, in its own package): builds
 * the kakaolink:// intent that KakaoTalk handles. KakaoTalk itself is not part of this project.
 */
package kr.co.ixmenex.adlatte;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class KakaoLink {
	final Context context;
	final Intent intent;

	public KakaoLink(Context context, String url, String appId, String appVer, String msg, String encoding)
			throws UnsupportedEncodingException {
		this.context = context;
		String uri = "kakaolink://sendurl?msg=" + URLEncoder.encode(msg, encoding)
				+ "&url=" + URLEncoder.encode(url, encoding)
				+ "&appid=" + URLEncoder.encode(appId, encoding)
				+ "&appver=" + URLEncoder.encode(appVer, encoding);
		intent = new Intent(Intent.ACTION_SEND, Uri.parse(uri));
	}

	public boolean isAvailable() {
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	public Intent getIntent() {
		return intent;
	}
}
