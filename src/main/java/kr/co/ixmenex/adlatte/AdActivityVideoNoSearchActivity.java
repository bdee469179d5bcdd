/*
 * Base activity for the video screen that ignores search requests.
 */
package kr.co.ixmenex.adlatte;

import android.app.Activity;

/**
 * A base activity that disables the search button.
 */
public class AdActivityVideoNoSearchActivity extends Activity {
    @Override
    public boolean onSearchRequested() {
        return false;
    }
}
