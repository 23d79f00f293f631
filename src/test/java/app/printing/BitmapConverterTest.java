/*
 * Checks BitmapConverter under Robolectric: toRasterBytes packs one bit per pixel, and dither
 * turns any image into pure black and white. The helper filled builds 20 x 20 bitmaps of one
 * colour, and dark counts their black pixels, so the dither checks read as counts out of 400.
 */
package app.printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapConverterTest {

    @Test
    public void rasterHasADarkBitPerPixelLeftmostHighest() {
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.BLACK);
        // 0xbfbfbf still counts as dark and 0xc0c0c0 as light. With 10 pixels a row takes two
        // bytes: pixels 0 and 7 set 0x80 and 0x01 in the first, pixel 9 sets 0x40 in the second,
        // and the light row adds two zero bytes.
        bitmap.setPixel(7, 0, 0xffbfbfbf);
        bitmap.setPixel(8, 0, 0xffc0c0c0);
        bitmap.setPixel(9, 0, Color.BLACK);
        // row 1 stays transparent, which counts as light
        assertArrayEquals(new byte[]{(byte) 0x81, 0x40, 0, 0}, BitmapConverter.toRasterBytes(bitmap));
    }

    @Test
    public void ditherKeepsBlackAndWhiteAndHalftonesGray() {
        assertEquals(0, dark(BitmapConverter.dither(filled(Color.WHITE))));
        assertEquals(400, dark(BitmapConverter.dither(filled(Color.BLACK))));
        // Mid gray must come out as a mix, between 120 and 280 of the 400 pixels dark, rather than
        // all of one colour.
        int gray = dark(BitmapConverter.dither(filled(0xff808080)));
        assertTrue("dark pixels " + gray, gray > 120 && gray < 280);
        assertNull(BitmapConverter.dither(null));
    }

    static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** Counts black pixels, failing on any that is neither black nor white. */
    static int dark(Bitmap bitmap) {
        int dark = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                assertTrue(pixel == Color.BLACK || pixel == Color.WHITE);
                dark += pixel == Color.BLACK ? 1 : 0;
            }
        }
        return dark;
    }
}
