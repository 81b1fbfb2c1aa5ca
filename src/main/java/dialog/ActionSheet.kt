/*
 * Builds and shows a new bottom sheet on every show call: a title line, a list of the items in the
 * set colour and size, and a cancel line. Settings are read only when show runs, so they must be
 * set before it.
 */
package dialog

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog

/** A bottom sheet listing [items] under a title, with a cancel line ([cancelText], or "取消") below. */
class ActionSheet(private val context: Context, private val items: Array<String>, private val cancelText: String?) {
    private var title: String? = null
    private var itemTextColor = Color.BLACK
    private var itemTextSize = 16f
    private var listener: AdapterView.OnItemClickListener? = null

    fun setTitle(title: String) = apply { this.title = title }

    fun setItemTextColor(color: Int) = apply { itemTextColor = color }

    fun setItemTextSize(size: Float) = apply { itemTextSize = size }

    /**
     * Unlike the other setters this returns Unit, so it can't be chained further and must come
     * last in a chain.
     */
    fun setOnItemClickListener(listener: AdapterView.OnItemClickListener) {
        this.listener = listener
    }

    fun show() {
        val dialog = BottomSheetDialog(context)
        val list = ListView(context)
        list.adapter = object : ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, items) {
            // Recolours, resizes and centres every row view, recycled ones too, since the base
            // adapter only sets the text.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getView(position, convertView, parent) as TextView).apply {
                    setTextColor(itemTextColor)
                    textSize = itemTextSize
                    gravity = Gravity.CENTER
                }
        }
        // A row tap closes the sheet first, then passes the row's position in items to the
        // listener.
        list.setOnItemClickListener { parent, view, position, id ->
            dialog.dismiss()
            listener?.onItemClick(parent, view, position, id)
        }
        val layout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // A null title still adds an empty, padded line.
            addView(line(title))
            addView(list)
            // The cancel line only closes the sheet; the listener isn't called.
            addView(line(cancelText ?: "取消").apply { setOnClickListener { dialog.dismiss() } })
        }
        dialog.setContentView(layout)
        dialog.show()
    }

    private fun line(text: String?) = TextView(context).apply {
        this.text = text
        gravity = Gravity.CENTER
        setPadding(0, 32, 0, 32)
    }
}
