/*
 * Checks helper classes on their own: section positions in the list adapter, a stream wrapper
 * whose skip falls back on reading, the barcode canvas's bitmap size and bars, and parsing and
 * ordering of feed dates.
 */
package kr.co.ixmenex.adlatte;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ArrayAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SupportClassesTest {
	/** PrefActivity's click switch and getItem(11) rely on each section header taking one position. */
	@Test
	public void separatedListPositionsCountOneHeaderPerSection() {
		SeparatedListAdapter adapter = new SeparatedListAdapter(RuntimeEnvironment.getApplication());
		ArrayAdapter<String> general = new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0,
				new ArrayList<String>(Arrays.asList("notice", "event", "faq", "help", "version")));
		adapter.addSection("default", general);
		adapter.addSection("personal", new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0,
				Arrays.asList("profile", "account", "sns")));
		adapter.addSection("alarm", new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), 0,
				Arrays.asList("push")));

		// 5 + 3 + 1 items plus one header for each of the 3 sections makes 12, with headers at
		// positions 0, 6 and 10.
		assertEquals(12, adapter.getCount());
		assertEquals("notice", adapter.getItem(1));
		// A header position returns its section's name.
		assertEquals("personal", adapter.getItem(6));
		assertEquals("sns", adapter.getItem(9));
		assertEquals("push", adapter.getItem(11));
		assertFalse(adapter.isEnabled(10));
		assertTrue(adapter.isEnabled(11));
		assertEquals(4, adapter.getViewTypeCount());

		general.add("new row"); // sections stay live
		// With six rows in the first section, the personal header moves to 7 and profile from 7 to
		// 8.
		assertEquals("profile", adapter.getItem(8));
		adapter.clear();
		assertEquals(0, adapter.getCount());
	}

	@Test
	public void patchInputStreamReadsWhereSkipGivesUp() throws IOException {
		FilterInputStream stalling = new FilterInputStream(new ByteArrayInputStream(new byte[] { 1, 2, 3, 4, 5 })) {
			@Override
			public long skip(long n) {
				return 0;
			}
		};
		PatchInputStream in = new PatchInputStream(stalling);
		// skip(3) reads 1, 2, 3 and reports 3. read then gives 4, and skip(5) finds only 5 left
		// and reports 1.
		assertEquals(3, in.skip(3));
		assertEquals(4, in.read());
		assertEquals(1, in.skip(5));
	}

	/** MyPageActivityMyGiftishowDetail's Code128 settings, drawn into a bitmap and written as PNG. */
	@Test
	public void barcodeCanvasDrawsBarsIntoTheBitmap() throws IOException {
		Code128Bean bean = new Code128Bean();
		bean.setModuleWidth(0.35);
		bean.setBarHeight(10);
		// Without a quiet zone the first pixel column is a start bar, which is checked to be black
		// below.
		bean.doQuietZone(false);
		bean.setFontSize(0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		BarcodeCanvasProvider canvas = new BarcodeCanvasProvider(png, 0);

		bean.generateBarcode(canvas, "1234567890");
		canvas.finish();

		Bitmap bitmap = canvas.getBarcodeBitmap();
		// The bar height is in millimetres: 10 / 25.4 inches at 300 pixels per inch is 118.11,
		// rounded to 118. With the font size at 0, the expected height is the bars' alone.
		assertEquals(Math.round(10 / 25.4 * 300), bitmap.getHeight());
		assertEquals(Math.round(bean.calcDimensions("1234567890").getWidth() / 25.4 * 300), bitmap.getWidth());
		assertEquals(Color.BLACK, bitmap.getPixel(0, bitmap.getHeight() / 2)); // a start bar
		assertTrue(png.size() > 0);
	}

	/** Feed dates are English whatever the phone's language; one that can't be read is refused, not kept as null. */
	@Test
	public void messageDatesParseUnderAKoreanLocaleAndRefuseBadOnes() {
		Locale phone = Locale.getDefault();
		// The default locale is shared by the whole JVM, so it is restored in finally to keep
		// other tests unaffected.
		Locale.setDefault(Locale.KOREA);
		try {
			Message older = new Message(), newer = new Message();
			older.setDate("Mon, 03 Dec 2012 10:00:00 +0000");
			newer.setDate("Tue, 04 Dec 2012 10:00:00 +0000");
			// The later date sorts first.
			assertTrue(newer.compareTo(older) < 0);
			try {
				older.setDate("yesterday");
				fail("an unreadable date was kept");
			} catch (RuntimeException refused) {
			}
		} finally {
			Locale.setDefault(phone);
		}
	}
}
