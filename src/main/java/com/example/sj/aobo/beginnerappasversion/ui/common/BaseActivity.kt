/*
 * Subclasses return their view model from provideViewModel, which runs in onCreate right after
 * super. Every errorMessage value is then toasted while this activity is at least started.
 */
package com.example.sj.aobo.beginnerappasversion.ui.common

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.example.sj.aobo.beginnerappasversion.viewmodel.BaseViewModel
import util.ToastUtil

/** A screen with a view model, whose error messages it shows. */
abstract class BaseActivity : AppCompatActivity() {
    abstract fun provideViewModel(): BaseViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        provideViewModel().errorMessage.observe(this) { ToastUtil.show(it) }
    }
}
