/*
 * Draws the picture, then paints the area outside a rounded rectangle in color, so the picture
 * looks rounded against a matching background.
 */
package kr.co.ixmenex.adlatte;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A profile picture with rounded corners: the corners outside a width x height rounded frame are
 * painted in the colour of the row the picture sits on.
 */
public class ProfileImageView extends ImageView {
	int width = 0;
	int height = 0;
	int color = Color.WHITE;
	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ProfileImageView(Context context) {
		super(context);
	}

	public ProfileImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setWidth(int awidth) {
		width = awidth;
		invalidate();
	}

	public void setHeight(int aheight) {
		height = aheight;
		invalidate();
	}

	public void setColor(int acolor) {
		color = acolor;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float density = getResources().getDisplayMetrics().density;
		// width and height are in dp and scaled by density; 0 uses the view's own size. For
		// example, 64 x 48 dp at density 2 gives 128 x 96 px and a radius of 12.
		float w = (width > 0 ? width * density : getWidth());
		float h = (height > 0 ? height * density : getHeight());
		float radius = Math.min(w, h) / 8;
		Path corners = new Path();
		corners.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
		// The inverse fill paints everything outside the rounded rectangle, and the clip keeps
		// that painting to the four corners inside the frame.
		corners.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.save();
		canvas.clipRect(0, 0, w, h);
		paint.setColor(color);
		canvas.drawPath(corners, paint);
		canvas.restore();
	}
}
