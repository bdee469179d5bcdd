/*
 * Robolectric shadows that a test lists in @Config(shadows = ...) to replace the default ones for
 * tab hosting. Because they declare no @Implementation methods, calls reach the framework's own
 * code. One more shadow answers every SDK-sandbox activity check with false.
 */
package kr.co.ixmenex.adlatte;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Shadows that let TabHost, its specs and TabActivity run as on a phone: Robolectric's own only
 * record the specs, with no indicator views and no tab activities.
 */
public class RealTabs {
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends ShadowActivity {
	}

	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandbox {
		/**
		 * Always false, so no started intent is routed as an SDK sandbox activity.
		 */
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context c, Intent i) {
			return false;
		}
	}
}
