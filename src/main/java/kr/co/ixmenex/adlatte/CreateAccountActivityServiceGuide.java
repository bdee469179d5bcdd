/*
 * Shows the service help page in a WebView with JavaScript enabled as part of sign-up; the only
 * button simply closes this screen. The extras received from the launching screen are stored in a
 * field when it opens.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class CreateAccountActivityServiceGuide extends Activity implements View.OnClickListener{

	final String urlHELP = "http://service.example/ad_mobile/help.html";
	Button btStart;
	Bundle extras;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_account_service_guide);

		extras = getIntent().getExtras();
		btStart = (Button)findViewById(R.id.create_service_guide_bt_start);
		btStart.setOnClickListener(this);

		WebView wv = (WebView)findViewById(R.id.create_notice_webview);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.loadUrl(urlHELP);
	}

	public void onClick(View v) {
		// Finishing returns to the previous screen on the back stack.
		finish();
	}
}
