/*
 * Lets barcode4j render into an Android Bitmap. barcode4j calls establishDimensions first, which
 * creates the white bitmap sized from millimetres at RESOLUTION dpi. deviceFillRect and deviceText
 * then draw onto it, and finish writes it to out as PNG. getBarcodeBitmap hands back that same
 * bitmap.
 */
package kr.co.ixmenex.adlatte;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.IOException;
import java.io.OutputStream;

import org.krysalis.barcode4j.BarcodeDimension;
import org.krysalis.barcode4j.TextAlignment;
import org.krysalis.barcode4j.output.AbstractCanvasProvider;
import org.krysalis.barcode4j.tools.UnitConv;

/**
 * barcode4j's canvas drawing into an android Bitmap: black bars on white at RESOLUTION dpi. finish()
 * writes the bitmap as PNG to the given stream.
 */
public class BarcodeCanvasProvider extends AbstractCanvasProvider {
	static final int RESOLUTION = 300;

	final OutputStream out;
	Bitmap bitmap;
	Canvas canvas;
	final Paint paint = new Paint();

	public BarcodeCanvasProvider(OutputStream out, int orientation) {
		super(orientation);
		this.out = out;
		paint.setColor(Color.BLACK);
		// Anti-aliasing is off, so bar edges stay solid black pixels.
		paint.setAntiAlias(false);
	}

	@Override
	public void establishDimensions(BarcodeDimension dim) {
		super.establishDimensions(dim);
		// At 300 dpi, 25.4 mm becomes 300 px; Math.max keeps a zero-size barcode at 1 px, because
		// createBitmap rejects a size of 0.
		int w = Math.max(1, UnitConv.mm2px(dim.getWidthPlusQuiet(getOrientation()), RESOLUTION));
		int h = Math.max(1, UnitConv.mm2px(dim.getHeightPlusQuiet(getOrientation()), RESOLUTION));
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
	}

	public void deviceFillRect(double x, double y, double w, double h) {
		canvas.drawRect(px(x), px(y), px(x + w), px(y + h), paint);
	}

	public void deviceText(String text, double x1, double x2, double y1, String fontName, double fontSize,
			TextAlignment textAlign) {
		if (fontSize <= 0) return;
		// The font size arrives in points; 8 pt is about 2.8 mm, which is about 33 px.
		paint.setTextSize(px(fontSize * 25.4 / 72)); // points to mm
		// The text is always centred on the middle of x1..x2, whatever textAlign says, with y1
		// used as the baseline.
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(text, px((x1 + x2) / 2), px(y1), paint);
	}

	static float px(double mm) {
		return (float) UnitConv.mm2px(mm, RESOLUTION);
	}

	public void finish() throws IOException {
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.flush();
	}

	public Bitmap getBarcodeBitmap() {
		return bitmap;
	}
}
