/*
 * Loads the registered face and checks the session for the main screen, using the shared
 * UserService's token. Answers arrive on Api's IO thread, hence postValue.
 */
package com.example.sj.aobo.beginnerappasversion.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.example.sj.aobo.beginnerappasversion.model.entity.Resp2
import io.reactivex.disposables.CompositeDisposable
import org.koin.java.KoinJavaComponent
import service.Api
import service.UserService

/** The main screen's learner: the registered face and the session with the server. */
class MainViewModel : ViewModel() {
    private val userService: UserService = KoinJavaComponent.get(UserService::class.java)
    private val faceResult = MutableLiveData<Resp2<String>>()
    private val tipMessage = MutableLiveData<String>()
    private val disposables = CompositeDisposable()

    fun currentUser() = userService.user

    fun faceResult(): LiveData<Resp2<String>> = faceResult

    fun tipMessage(): LiveData<String> = tipMessage

    /** Asks the server for the registered face, as Base64. */
    fun loadFace() {
        // Every answer, failures included, is posted to faceResult; the data is cast to String.
        disposables.add(Api.post("face", mapOf("token" to userService.token)) { it as String }
            .subscribe(faceResult::postValue))
    }

    /** Logs in again with the kept id number and password, then reloads the face. */
    fun relogin() {
        // A failed relogin goes to tipMessage. A successful one loads the face again with the new
        // token.
        disposables.add(userService.relogin().subscribe { resp ->
            if (resp.isSuccess()) loadFace() else tipMessage.postValue(resp.message)
        })
    }

    fun onPersonSelected() = loadFace()

    /** Checks the session with the server. */
    fun onLearnSelected() {
        // Code 401 triggers relogin and code 1 a tip; success and network errors stay silent.
        disposables.add(Api.post("session", mapOf("token" to userService.token)) { null }.subscribe { resp ->
            if (resp.isNeedLogin()) relogin() else if (resp.isFail()) tipMessage.postValue(resp.message)
        })
    }

    override fun onCleared() = disposables.dispose()
}
