/*
 * Completes skip requests while bitmaps are decoded from downloaded pictures.
 */
package kr.co.ixmenex.adlatte;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps a network stream for BitmapFactory.decodeStream: a skip() that the connection answers with 0
 * before the end is made good by reading, so the decoder never stops short on a slow connection.
 */
public class PatchInputStream extends FilterInputStream {
	public PatchInputStream(InputStream in) {
		super(in);
	}

	@Override
	public long skip(long n) throws IOException {
		long done = 0;
		while (done < n) {
			long skipped = in.skip(n - done);
			// When the source skips nothing, one byte is read instead; end of stream stops the
			// loop with fewer than n bytes skipped.
			if (skipped == 0) {
				if (read() < 0) break;
				skipped = 1;
			}
			done += skipped;
		}
		return done;
	}
}
