/*
 * Shows one static web page whose name and title are picked by the "type" extra. TYPES and TITLES
 * are parallel arrays, so a type's index in TYPES selects its title.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * A web page of the service host chosen by the extra "type": notice, event, faq, help, donation1 or
 * donation2.
 */
public class PrefActivityNotice extends Activity {
	static final String urlBase = "http://service.example/ad_mobile/";
	static final String[] TYPES = { "notice", "event", "faq", "help", "donation1", "donation2" };
	static final int[] TITLES = { R.string.notice, R.string.event_notice, R.string.faq, R.string.service_guide,
			R.string.fruit_of_love_donation, R.string.unicef_donation };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.pref_notice);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		String type = getIntent().getStringExtra("type");
		// For example, "faq" gives index 2, the faq title and urlBase + "faq.html". An unknown or
		// missing type gives -1 and closes the screen before anything loads.
		int index = java.util.Arrays.asList(TYPES).indexOf(type);
		if (index < 0) {
			finish();
			return;
		}
		((TextView) findViewById(R.id.left_text)).setText(TITLES[index]);

		WebView wv = (WebView) findViewById(R.id.pref_notice_webview);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.loadUrl(urlBase + type + ".html");
	}
}
