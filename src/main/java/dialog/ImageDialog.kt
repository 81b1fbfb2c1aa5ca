/*
 * Each showImage call builds a new dialog around one ImageView, which keeps the bitmap's aspect
 * ratio at full window width.
 */
package dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView

/** Shows [bitmap] large, under [title] when there is one; a tap closes it. */
class ImageDialog(private val context: Context, private val title: String?, private val bitmap: Bitmap) {
    fun showImage() {
        val dialog = Dialog(context)
        // The no-title feature must be requested before setContentView, so this choice is made
        // first.
        if (title == null) dialog.requestWindowFeature(Window.FEATURE_NO_TITLE) else dialog.setTitle(title)
        dialog.setContentView(ImageView(context).apply {
            setImageBitmap(bitmap)
            adjustViewBounds = true
            setOnClickListener { dialog.dismiss() }
        })
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.show()
    }
}
