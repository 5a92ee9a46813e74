/*
 * Renders text as a QR code bitmap with ZXing. QRCodeWriter produces a BitMatrix at the requested
 * size; each set module becomes the foreground colour and each clear one the background colour,
 * and the pixel array is copied into an ARGB_8888 bitmap. createQrBitmap fixes UTF-8, error
 * correction level H, a zero margin, a set foreground colour and a white background.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Hashtable;

public class QrCode {
    @Nullable
    public static Bitmap createQrBitmap(String str, int widthPix, int heightPix) {
        return createQrBitmapWithOptions(str, widthPix, heightPix, "UTF-8", "H", "0", Color.parseColor("#2AD1A4"), Color.WHITE);
    }

    @Nullable
    public static Bitmap createQrBitmapWithOptions(String str, int widthPix, int heightPix,
                                                   @Nullable String characterSet, @Nullable String errorCorrection, @Nullable String margin,
                                                   @ColorInt int color, @ColorInt int bgColor) {
        // Returns null for empty text or a negative size; a size of zero passes these checks.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        if (widthPix < 0 || heightPix < 0) {
            return null;
        }
        try {
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            // A hint is added only for a non-empty option, so a null or empty option leaves
            // ZXing's default for it.
            if (!TextUtils.isEmpty(characterSet)) {
                hints.put(EncodeHintType.CHARACTER_SET, characterSet);
            }
            if (!TextUtils.isEmpty(errorCorrection)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
            }
            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin);
            }
            BitMatrix matrix = (new QRCodeWriter()).encode(str, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);

            // Pixels are row-major: with widthPix 200, the module at x 3, y 2 goes to index 2 *
            // 200 + 3 = 403.
            int[] pixels = new int[widthPix * heightPix];
            for (int y = 0; y < heightPix; ++y) {
                for (int x = 0; x < widthPix; ++x) {
                    if (matrix.get(x, y)) {
                        pixels[y * widthPix + x] = color;
                    } else {
                        pixels[y * widthPix + x] = bgColor;
                    }
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
            return null;
        }
    }
}
