/*
 * Base for view models whose errorMessage values BaseActivity toasts; subclasses post their errors
 * there.
 */
package com.example.sj.aobo.beginnerappasversion.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {
    /** Errors for the screen to show. */
    val errorMessage = MutableLiveData<String>()
}
