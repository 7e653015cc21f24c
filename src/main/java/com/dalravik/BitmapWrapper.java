/*
 * Decodes a byte range into an Android bitmap and reports its size, giving 0 for width and height
 * when decoding produced no bitmap.
 */
package com.dalravik;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;


public final class BitmapWrapper {
	public Bitmap bitmap = null;

	public BitmapWrapper(byte[] data, int start, int length) {
		bitmap = BitmapFactory.decodeByteArray(data, start, length);
	}

	public final int getWidth() {
		if (this.bitmap == null)
			return 0;
		return this.bitmap.getWidth();
	}

	public final int getHeight() {
		if (this.bitmap == null)
			return 0;
		return this.bitmap.getHeight();
	}

	public final void recycle () {
		// Checking isRecycled first makes repeated calls do nothing.
		if (this.bitmap != null && this.bitmap.isRecycled() == false) {
			this.bitmap.recycle();
		}
	}
}
