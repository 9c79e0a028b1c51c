/*
 * Turns a text string into a QR code image with ZXing. getEnCode encodes the text as UTF-8 at
 * error-correction level Q into a black-and-white pixel array. The two public methods wrap that
 * array in an ARGB bitmap and can stamp a logo in the middle through addLogo. createQRImage saves
 * the result as a JPEG file; getQrCode returns the bitmap.
 */
package com.selvolor.family;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class QRCodeUtil {
    private static final String TAG = "QRCodeUtil";
    private static final String CODE = "utf-8";
    private static final int WHITE = Color.WHITE;
    private static final int BLACK = Color.BLACK;
    /**
     * Sentinel returned by getEnCode when encoding fails. Callers test it by reference with ==, so
     * only this exact array means failure.
     */
    private static final int[] defaults = new int[]{0};

    /**
     * 使用第三方库创建二维码
     *
     * @param src       二维码内容
     * @param widthPix  宽度
     * @param heightPix 高度
     * @return 像素数组，失败时返回 defaults
     */
    private static int[] getEnCode(String src, int widthPix, int heightPix) {
        try {
            Map hints = new HashMap();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Level Q is the QR standard's second-highest error-correction level; it lets the code
            // still decode with about a quarter of it unreadable.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
            BitMatrix bitMatrix = (new MultiFormatWriter()).encode(src,
                    BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
            // Pixels are row-major: (x, y) is stored at y * widthPix + x. In a 300-wide code, the
            // module sample at x=2, y=1 lands at index 302.
            int[] pixels = new int[widthPix * heightPix];

            for (int y = 0; y < heightPix; ++y) {
                for (int x = 0; x < widthPix; ++x) {
                    if (bitMatrix.get(x, y)) {
                        pixels[y * widthPix + x] = BLACK;
                    } else {
                        pixels[y * widthPix + x] = WHITE;
                    }
                }
            }
            return pixels;
        } catch (WriterException ex) {
            ex.printStackTrace();
            return defaults;
        }
    }

    /**
     * @param content 二维码内容
     * @param w       宽度
     * @param h       高度
     * @param logo    中间的图标，可为空
     * @param path    保存图片的路径
     * @return 是否保存成功
     */
    public static boolean createQRImage(String content, int w, int h,
                                        Bitmap logo, String path) {
        // Null or empty content returns false without encoding anything.
        if (content != null && !"".equals(content)) {
            int[] pixels = getEnCode(content, w, h);
            if (pixels == defaults) {
                return false;
            }
            try {
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
                if (logo != null) {
                    // addLogo can return null, and the next check turns that into false.
                    bitmap = addLogo(bitmap, logo);
                }
                if (bitmap == null) {
                    return false;
                }
                // try-with-resources closes the stream. The result is compress's own flag for JPEG
                // at quality 100. A path that cannot be opened ends in the catch and returns
                // false.
                try (FileOutputStream out = new FileOutputStream(path)) {
                    return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Same steps as createQRImage but returns the bitmap instead of saving it. Returns null for
     * empty content, an encoding failure or an exception.
     */
    public static Bitmap getQrCode(String content, int w, int h, Bitmap logo,
                                   String path) {
        if (content != null && !"".equals(content)) {
            int[] pixels = getEnCode(content, w, h);
            if (pixels == defaults) {
                return null;
            }
            try {
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
                if (logo != null) {
                    return addLogo(bitmap, logo);
                }
                return bitmap;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns null when the code bitmap is missing or has zero size. Returns the code unchanged
     * when the logo is missing or has zero width or height.
     */
    private static Bitmap addLogo(Bitmap bmt, Bitmap logo) {
        if (bmt == null) {
            return null;
        } else if (logo == null) {
            return bmt;
        } else {
            int bmtWidth = bmt.getWidth();
            int bmtHeight = bmt.getHeight();
            int logoWidth = logo.getWidth();
            int logoHeight = logo.getHeight();
            if (bmtWidth != 0 && bmtHeight != 0) {
                if (logoWidth != 0 && logoHeight != 0) {
                    // 图标缩放到二维码宽度的五分之一
                    float scaleFactor = bmtWidth * 1.0F / 5.0F / logoWidth;
                    Bitmap retBitmap = Bitmap.createBitmap(bmtWidth, bmtHeight, Bitmap.Config.ARGB_8888);

                    try {
                        Canvas canvas = new Canvas(retBitmap);
                        canvas.drawBitmap(bmt, 0.0F, 0.0F, null);
                        // The canvas is scaled about the code's centre and the logo is drawn
                        // centred at its unscaled size, so the scaled logo also ends up centred.
                        canvas.scale(scaleFactor, scaleFactor, bmtWidth / 2, bmtHeight / 2);
                        canvas.drawBitmap(logo, (bmtWidth - logoWidth) / 2,
                                (bmtHeight - logoHeight) / 2, null);
                        canvas.save(Canvas.ALL_SAVE_FLAG);
                        canvas.restore();
                    } catch (Exception ex) {
                        ex.getStackTrace();
                        return null;
                    }
                    return retBitmap;
                } else {
                    return bmt;
                }
            } else {
                return null;
            }
        }
    }
}
