/*
 * Decodes the photo file and cuts out a centred circle sized to MaskView's hole, scaled to the
 * photo. Outside the circle it paints white, and it returns the result as JPEG bytes at quality
 * 90.
 */
package util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.math.min

/** A captured photo, mirrored when [mirror] is set. */
class FacePhoto(private val file: File, private val mirror: Boolean) {

    /**
     * The JPEG of the part of the photo inside MaskView's centred circle, whose [radius] is in
     * screen pixels: it is scaled from the screen's width to the photo's.
     */
    fun cropCircle(screenWidth: Int, radius: Float): ByteArray {
        val photo = BitmapFactory.decodeFile(file.path) ?: throw IOException("undecodable photo $file")
        // A 432-pixel radius on a 1080-pixel-wide screen with a 3000 by 4000 photo gives 2 × 432 ×
        // 3000 / 1080 = 2400. The side never exceeds the photo's shorter edge.
        val side = min(2 * radius * photo.width / screenWidth, min(photo.width, photo.height).toFloat()).toInt()
        val face = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(face)
        canvas.drawColor(Color.WHITE)
        canvas.clipPath(Path().apply { addCircle(side / 2f, side / 2f, side / 2f, Path.Direction.CW) })
        if (mirror) canvas.scale(-1f, 1f, side / 2f, side / 2f)
        // Negative offsets centre the photo on the square: (2400 − 3000) / 2 = −300 and (2400 −
        // 4000) / 2 = −800.
        canvas.drawBitmap(photo, (side - photo.width) / 2f, (side - photo.height) / 2f, null)
        return ByteArrayOutputStream().also { face.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }
}
