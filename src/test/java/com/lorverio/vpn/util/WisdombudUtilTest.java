/*
 * Checks that drawable/byte conversion leaves bitmaps usable. Taking the bytes of a drawable must
 * not recycle the bitmap it shows, and a drawable built back from those bytes must hold a bitmap
 * that is not recycled. Small 4×4 ARGB_8888 bitmaps keep the data tiny.
 */
package com.lorverio.vpn.util;

import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.phone.PhoneRunner;

@RunWith(PhoneRunner.class)
public class WisdombudUtilTest {

	private static byte[] image(Bitmap bitmap) {
		return WisdombudUtil.drawableToByte(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap));
	}

	@Test
	public void drawableStaysDrawableAfterItsBytesAreTaken() {
		Bitmap shown = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		image(shown);
		assertFalse(shown.isRecycled());
	}

	@Test
	public void drawableFromBytesIsDrawable() {
		assertFalse(WisdombudUtil.byteToDrawable(image(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))).getBitmap().isRecycled());
	}
}
