/*
 * Encodes text as a square black-and-white QR bitmap. zxing builds a module matrix at the
 * requested size, which is copied pixel by pixel into an ARGB int array and then into a new
 * Bitmap. Any failure yields null instead of an exception.
 */
package com.prinerel.lanmesh.ui;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/** 二维码生成（用 zxing 库编码，黑白位图）。 */
public final class QrUtil {

    private QrUtil() {}

    /** 把 content 编码为 size×size 的二维码位图；失败返回 null。 */
    public static Bitmap encode(String content, int size) {
        // Null or empty content returns null before zxing is called.
        if (content == null || content.length() == 0) {
            return null;
        }
        try {
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // Lowest error-correction level, which keeps the symbol smallest for a given content.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
            // One-module quiet zone around the code.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix matrix = new MultiFormatWriter()
                    .encode(content, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                // Row-major index, so with size 300 the row y=2 starts at 600.
                int offset = y * size;
                for (int x = 0; x < size; x++) {
                    pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            // Stride equals size because the rows are packed with no padding.
            bmp.setPixels(pixels, 0, size, 0, 0, size, size);
            return bmp;
        } catch (Throwable e) {
            return null;
        }
    }
}
