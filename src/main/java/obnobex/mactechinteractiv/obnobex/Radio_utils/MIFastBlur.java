package obnobex.mactechinteractiv.obnobex.Radio_utils;

import android.graphics.Bitmap;

/**
 * Box blur, one pass along the rows and one along the columns.
 */
public class MIFastBlur {

    /**
     * Each pixel becomes the mean of those within radius; in a copy unless canReuseInBitmap.
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap = canReuseInBitmap ? sentBitmap : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        pix = blur(pix, w, h, radius, 1, w);
        pix = blur(pix, h, w, radius, w, 1);
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    // Blurs `lines` lines of n pixels each; pixels of a line lie step apart, lines start stride apart
    private static int[] blur(int[] in, int n, int lines, int radius, int step, int stride) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < n; i++) {
                int[] sum = new int[4];
                int from = Math.max(0, i - radius);
                int to = Math.min(n - 1, i + radius);
                for (int k = from; k <= to; k++) {
                    int p = in[line * stride + k * step];
                    for (int c = 0; c < 4; c++) {
                        sum[c] += p >>> (c * 8) & 0xff;
                    }
                }
                int p = 0;
                for (int c = 0; c < 4; c++) {
                    p |= sum[c] / (to - from + 1) << (c * 8);
                }
                out[line * stride + i * step] = p;
            }
        }
        return out;
    }
}
