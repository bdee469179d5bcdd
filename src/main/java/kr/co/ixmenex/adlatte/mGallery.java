/*
 * Turns every fling into a single-step move by sending the D-pad key events the gallery already
 * handles.
 */
package kr.co.ixmenex.adlatte;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * The detail gallery of an ad. A fling moves one page at a time, as the arrow keys do, so the
 * screen's own fling detector can hand its flings on here.
 */
public class mGallery extends Gallery {
	public mGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A rightward drag moves to the previous item; a leftward drag, or a fling missing either
		// event, moves to the next.
		if (e1 != null && e2 != null && e2.getX() > e1.getX()) {
			onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_LEFT, null);
		} else {
			onKeyDown(android.view.KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}
		return true;
	}
}
