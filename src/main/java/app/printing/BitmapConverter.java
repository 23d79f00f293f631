/*
 * Turns an ARGB bitmap into a black-and-white one for printing, then packs such a bitmap at one
 * bit per pixel. dither makes four passes over int arrays: it copies the border, sharpens the
 * inner pixels, flattens every pixel onto white as a 0–255 luminance level, then diffuses the
 * quantisation error so each pixel ends fully black or fully white. toRasterBytes reads a bitmap
 * row by row and sets a bit for each dark pixel, so on dither's output each bit follows a pixel
 * that is already pure black or white.
 */
package app.printing;

import android.graphics.Bitmap;

public final class BitmapConverter {

    private static int clamp(int v) { return Math.min(255, Math.max(0, v)); }

    public static Bitmap dither(final Bitmap src) {
        if (src == null) return null;
        final int width = src.getWidth();
        final int height = src.getHeight();
        // Sides above 10000 are refused with null, which also keeps width * height at no more than
        // 100,000,000, so the int product below cannot overflow.
        if (width < 0 || width > 10000 || height < 0 || height > 10000) return null;

        final int pixelCount = width * height;
        final int[] gray = new int[pixelCount];
        // gray holds the raw ARGB pixels and is never modified, so the sharpening pass reads the
        // original neighbours rather than ones it has already sharpened.
        src.getPixels(gray, 0, width, 0, 0, width, height);
        final int[] pixels = new int[pixelCount];
        // Border pixels are copied unchanged
        for (int i = 0; i < width; i++) { pixels[i] = gray[i]; pixels[(height - 1) * width + i] = gray[(height - 1) * width + i]; }
        // Index i * width - 1 + width is the last pixel of row i. The sharpening loops skip this
        // outer ring, so without these copies those entries would stay 0, and the blend step turns
        // 0 into white.
        for (int i = 1; i < height - 1; i++) { pixels[i * width] = gray[i * width]; pixels[i * width - 1 + width] = gray[i * width - 1 + width]; }

        // Sharpen inner pixels with a 3x3 Laplacian, keeping their alpha
        for (int y = 1; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                final int idx = y * width + x;
                int lapR = 0, lapG = 0, lapB = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        final int p = gray[(y + dy) * width + (x + dx)];
                        // In the Laplacian sum the eight neighbours add their value and the centre
                        // subtracts eight times its own, so a flat area gives 0.
                        final int weight = (dx == 0 && dy == 0) ? -8 : 1;
                        lapR += ((p >> 16) & 0xFF) * weight;
                        lapG += ((p >> 8) & 0xFF) * weight;
                        lapB += (p & 0xFF) * weight;
                    }
                }
                final int center = gray[idx];
                // Each channel becomes c - lap / 5 in integer math. Example: a centre of 100 with
                // all neighbours at 120 gives lap = 960 - 800 = 160, and (500 - 160) / 5 = 68, so
                // a dark pixel beside lighter ones gets darker.
                pixels[idx] = (center & 0xFF000000)
                        | clamp((((center >> 16) & 0xFF) * 5 - lapR) / 5) << 16
                        | clamp((((center >> 8) & 0xFF) * 5 - lapG) / 5) << 8
                        | clamp(((center & 0xFF) * 5 - lapB) / 5);
            }
        }

        // Blend onto white, convert to luminance and apply the contrast
        final int contrast = Math.max(-255, Math.min(255, 128));
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int pixel = pixels[y * width + x];
                final int a = (pixel >> 24) & 0xFF;
                int r = (pixel >> 16) & 0xFF;
                int g = (pixel >> 8) & 0xFF;
                int b = pixel & 0xFF;
                if (a != 0xFF) {
                    // Blends over white as (c * a + 255 * (255 - a)) / 255. For a = 128 and c = 0
                    // that is 32385 / 255 = 127, and a = 0 gives 255 whatever the colour.
                    final int bgVal = 255 * (255 - a);
                    r = (r * a + bgVal) / 255; g = (g * a + bgVal) / 255; b = (b * a + bgVal) / 255;
                }
                // BT.601 luma weights. After this pass each entry of pixels holds a 0–255 level,
                // not an ARGB value.
                final float luminance = r * 0.299f + g * 0.587f + b * 0.114f;
                // With contrast at 128 the second branch runs with a factor of (0 / 128 + 1) =
                // 1.0, so adjusted is the luminance truncated toward zero.
                final int adjusted = contrast > 128
                    ? (int) (luminance * contrast / 128.0f - (contrast - 128) * 2)
                    : (int) (((128.0f - contrast) / 128.0f + 1.0f) * luminance);
                pixels[y * width + x] = clamp(adjusted);
            }
        }

        // Error diffusion to black and white
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                final int idx = y * width + x;
                final int pixelVal = pixels[idx];
                int quantError;
                // Levels above 127 become white and carry an error of zero or less; the rest
                // become black and carry an error of zero or more. Diffused error can push later
                // levels outside 0–255, and this comparison still sorts them.
                if (pixelVal > 127) {
                    quantError = Math.min(0, pixelVal - 255);
                    pixels[idx] = 0xFFFFFFFF;
                } else {
                    quantError = Math.max(0, pixelVal);
                    pixels[idx] = 0xFF000000;
                }
                if (x < width - 1) {
                    // Error goes only to pixels not yet visited: 5 and 3 to the right, 2 4 5 4 2
                    // on the next row, and 2 3 2 on the row after, 32 in total. Adding 16 before
                    // dividing by 32 rounds, so an error of 100 sends (500 + 16) / 32 = 16 to the
                    // right.
                    pixels[idx + 1] += (quantError * 5 + 16) / 32;
                    if (x < width - 2) pixels[idx + 2] += (quantError * 3 + 16) / 32;
                }
                if (y < height - 1) {
                    final int row = (y + 1) * width + x;
                    if (x > 0) {
                        if (x > 1) pixels[row - 2] += (quantError * 2 + 16) / 32;
                        pixels[row - 1] += (quantError * 4 + 16) / 32;
                    }
                    pixels[row] += (quantError * 5 + 16) / 32;
                    if (x < width - 1) {
                        pixels[row + 1] += (quantError * 4 + 16) / 32;
                        if (x < width - 2) pixels[row + 2] += (quantError * 2 + 16) / 32;
                    }
                    final int row2 = (y + 2) * width + x;
                    if (y < height - 2) {
                        if (x != 0) pixels[row2 - 1] += (quantError * 2 + 16) / 32;
                        pixels[row2] += (quantError * 3 + 16) / 32;
                        if (x < width - 1) pixels[row2 + 1] += (quantError * 2 + 16) / 32;
                    }
                }
            }
        }
        // Each entry has been quantised once, after every diffusion into it, so the bitmap holds
        // only opaque black and opaque white.
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Packs each row into (width + 7) / 8 bytes, most significant bit first. A width of 10 gives 2
     * bytes per row, with pixels 8 and 9 in bits 0x80 and 0x40 of the second byte.
     */
    public static byte[] toRasterBytes(final Bitmap bitmap) {
        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        final int[] pixels = new int[width * height];
        final int bytesPerRow = (width + 7) / 8;
        final byte[] result = new byte[bytesPerRow * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            int bitIndex = 128, byteVal = 0;
            for (int x = 0; x < width; x++) {
                final int pixel = pixels[y * width + x];
                // A pixel counts as white when it is 0 or when its packed RGB, compared as one
                // 24-bit number, is at least 0x00C0C0C0. Red holds the top byte, so 0xC00000
                // counts as white while 0xBFFFFF does not.
                if (pixel == 0 || (pixel & 0x00FFFFFF) >= 0x00C0C0C0) byteVal &= ~bitIndex;
                else byteVal |= bitIndex;
                bitIndex >>= 1;
                // x / 8 is the byte the pixel just completed, so x = 7 writes byte 0. bitIndex and
                // byteVal then reset for the next byte.
                if (bitIndex == 0) { result[x / 8 + y * bytesPerRow] = (byte) (byteVal & 0xFF); bitIndex = 128; byteVal = 0; }
            }
            // A width that is not a multiple of 8 leaves a partial byte, stored as the row's last
            // byte with its unused low bits zero.
            if (bitIndex != 128) result[y * bytesPerRow + bytesPerRow - 1] = (byte) (byteVal & 0xFF);
        }
        return result;
    }
}
