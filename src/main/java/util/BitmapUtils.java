package util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class BitmapUtils {
    /**
     * Returns a copy of source drawn with the given alpha (0 to 255).
     */
    public static Bitmap applyAlpha(Bitmap source, int alpha) {
        // ARGB_8888 has an alpha channel, so the result can be translucent whatever the source's
        // config.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        // Same density as the source, so the canvas draws it unscaled.
        result.setDensity(source.getDensity());
        Paint paint = new Paint();
        // 0 draws nothing; 255 leaves the source at full opacity.
        paint.setAlpha(alpha);
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }
}
