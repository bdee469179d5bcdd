/*
 * Shows the installed version name next to the latest version stored in GeneralInfo. When
 * newVersion_check is set, it also shows an update row that opens a store page for this package.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import kr.co.ixmenex.adlatte.pref.PrefInfos;

/**
 * This app's version, the latest one LoadingActivity found, and a way to the store when it is newer.
 */
public class PrefActivityVersion extends Activity implements View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.pref_version);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		((TextView) findViewById(R.id.left_text)).setText(R.string.version_info);

		SharedPreferences prefGeneral = getSharedPreferences("GeneralInfo", MODE_PRIVATE);
		// Stored as one integer of three digits: 123 shows as 1.2.3, and 0, the value when nothing
		// is stored, shows as 0.0.0; 1023 shows as 10.2.3.
		int newVersion = prefGeneral.getInt("newVersion", 0);
		// If the package lookup fails, the current-version label keeps its layout text.
		try {
			((TextView) findViewById(R.id.pref_version_now)).setText(getString(R.string.current_version) + " : "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) findViewById(R.id.pref_version_new)).setText(getString(R.string.latest_version) + " : "
				+ newVersion / 100 + "." + newVersion / 10 % 10 + "." + newVersion % 10);

		View update = findViewById(R.id.pref_new_version_activity);
		update.setVisibility(prefGeneral.getBoolean("newVersion_check", false) ? View.VISIBLE : View.GONE);
		update.setOnClickListener(this);
	}

	public void onClick(View v) {
		// PrefInfos.isTstore picks the store. False opens the market details URI for this package;
		// true starts the named store app directly, with its own action and a byte-array product
		// URI extra.
		if (!PrefInfos.isTstore) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		} else {
			Intent intent = new Intent();
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
			intent.setAction("COLLAB_ACTION");
			intent.putExtra("com.skt.skaf.COL.URI", "PRODUCT_VIEW/YOUR_PRODUCT_ID/0".getBytes());
			intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
			startActivity(intent);
		}
	}
}
