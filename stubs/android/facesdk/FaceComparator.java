// Stand-in for the device's face-comparison SDK. Not a face recogniser: it only compares the
// mean colour of the centre of two pictures, as the app's server stand-in does.
package facesdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public final class FaceComparator {
    private FaceComparator() {}

    public static Result compare(String storedBase64, String capturedBase64) {
        if (storedBase64 == null || storedBase64.isEmpty()) {
            return new Result("-1", "未找到注册人脸", null);
        }
        double[] stored = meanColour(storedBase64);
        double[] captured = meanColour(capturedBase64);
        if (stored == null || captured == null) {
            return new Result("-1", "图片无法解析", null);
        }
        double distance = Math.sqrt(Math.pow(stored[0] - captured[0], 2)
                + Math.pow(stored[1] - captured[1], 2) + Math.pow(stored[2] - captured[2], 2));
        if (distance < 60) {
            return new Result("1", "识别通过", null);
        }
        return new Result("0", "人脸不匹配", "差异" + Math.round(distance));
    }

    // Mean R, G, B over x in [w/4, 3w/4), y in [h/4, 3h/4); null when undecodable or the region is empty.
    private static double[] meanColour(String base64) {
        if (base64 == null) {
            return null;
        }
        Bitmap bitmap;
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rw = 3 * w / 4 - w / 4;
        int rh = 3 * h / 4 - h / 4;
        if (rw <= 0 || rh <= 0) {
            return null;
        }
        int[] pixels = new int[rw * rh];
        bitmap.getPixels(pixels, 0, rw, w / 4, h / 4, rw, rh);
        double r = 0, g = 0, b = 0;
        for (int p : pixels) {
            r += (p >> 16) & 0xFF;
            g += (p >> 8) & 0xFF;
            b += p & 0xFF;
        }
        int n = pixels.length;
        return new double[] {r / n, g / n, b / n};
    }

    public static final class Result {
        public final String code, message, detail;

        public Result(String code, String message, String detail) {
            this.code = code;
            this.message = message;
            this.detail = detail;
        }
    }
}
