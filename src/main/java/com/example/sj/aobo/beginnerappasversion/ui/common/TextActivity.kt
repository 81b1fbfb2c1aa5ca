/*
 * Builds the screen in code, with no layout: a TextView holding the given string resource, with
 * 48-pixel padding, inside a ScrollView so long texts scroll. Subclasses only pass the resource
 * id.
 */
package com.example.sj.aobo.beginnerappasversion.ui.common

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** A screen that shows one text. */
open class TextActivity(private val textId: Int) : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = TextView(this).apply {
            setText(textId)
            setPadding(48, 48, 48, 48)
        }
        setContentView(ScrollView(this).apply { addView(text) })
    }
}
