/*
 * Opens the time-attack event web page in a WebView, titled with event_name and addressed by
 * event_id from the GeneralInfo preferences. With nothing stored, the title is empty and event_id
 * 0 is sent.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * The time-attack event page of the event LoadingActivity stored (event_id, event_name).
 */
public class AdActivityTimeAttack extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.ad_time_attack);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		SharedPreferences prefGeneral = getSharedPreferences("GeneralInfo", MODE_PRIVATE);
		((TextView) findViewById(R.id.left_text)).setText(prefGeneral.getString("event_name", ""));

		WebView wv = (WebView) findViewById(R.id.webView);
		// JavaScript is switched on so the page's own scripts can run.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.loadUrl("http://adserver.example/ad_mobile/time_attack.php?event_id=" + prefGeneral.getInt("event_id", 0));
	}
}
