/*
 * Builds a QR code bitmap with ZXing and can stamp a scaled logo over its centre.
 */
package com.weltaria.app.common.screenshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成
 */
public class EncodingUtils {

    /**
     * 生成 widthPix x heightPix 的二维码图片，logoBm 不为空时画在中间（边长 1/5）
     */
    public static Bitmap createQRCode(String content, int widthPix, int heightPix, Bitmap logoBm, int black, int white) {
        // UTF-8 lets non-ASCII content be encoded, and margin 1 keeps a one-module quiet zone
        // instead of ZXing's wider default.
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
        } catch (WriterException e) {
            e.printStackTrace();
            // Encoding failure returns null, so callers must check the result.
            return null;
        }
        int[] pixels = new int[widthPix * heightPix];
        for (int y = 0; y < heightPix; y++) {
            for (int x = 0; x < widthPix; x++) {
                // Each matrix cell becomes one pixel in row-major order: set cells take the black
                // colour, others the white one, both as ARGB ints.
                pixels[y * widthPix + x] = matrix.get(x, y) ? black : white;
            }
        }
        // copy produces a mutable bitmap, which the Canvas below needs in order to draw the logo.
        Bitmap bitmap = Bitmap.createBitmap(pixels, widthPix, heightPix, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        if (logoBm != null) {
            // The logo takes a fifth of each side and is centred; for a 500 by 500 code it is 100
            // by 100, drawn at (200, 200).
            int lw = widthPix / 5, lh = heightPix / 5;
            new Canvas(bitmap).drawBitmap(Bitmap.createScaledBitmap(logoBm, lw, lh, true), (widthPix - lw) / 2, (heightPix - lh) / 2, null);
        }
        return bitmap;
    }
}
