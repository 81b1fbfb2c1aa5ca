/*
 * Holds one page index, which has no value until something sets it.
 */
package viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class UserViewModel : ViewModel() {
    /** The page that BookActivity's pager shows. */
    val currentPage = MutableLiveData<Int>()
}
