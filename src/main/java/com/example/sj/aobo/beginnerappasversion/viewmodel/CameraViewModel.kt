/*
 * Sends the face screen's requests to the server and reports through three LiveData: state for the
 * loading dialog, face for saveFace, and respond for submitFace and checkFace. Every request
 * passes through call, which turns a failure into an error toast and an Error state. Dialog states
 * are set on the main thread in the order they were emitted.
 */
package com.example.sj.aobo.beginnerappasversion.viewmodel

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.util.Base64
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.example.sj.aobo.beginnerappasversion.model.entity.FaceStatus
import com.example.sj.aobo.beginnerappasversion.model.entity.Resp2
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import org.koin.java.KoinJavaComponent
import service.Api
import service.UserService
import util.DisplayUtil
import util.FacePhoto
import java.io.File

/** Face checks with the server, and the loading dialog's state while they run. */
class CameraViewModel : BaseViewModel() {
    /**
     * Show carries its text as the pair's message and Hide carries none; Dismiss and Error carry
     * the server's answer or the failure's.
     */
    enum class DialogState { Show, Hide, Dismiss, Error }

    private val userService: UserService = KoinJavaComponent.get(UserService::class.java)
    private val state = MutableLiveData<Pair<DialogState, Resp2<*>>>()
    private val face = MutableLiveData<Resp2<FaceStatus>>()
    private val respond = MutableLiveData<Resp2<*>>()
    private val disposables = CompositeDisposable()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun stateLiveData(): LiveData<Pair<DialogState, Resp2<*>>> = state

    /** The answers to saveFace. */
    fun faceLiveData(): LiveData<Resp2<FaceStatus>> = face

    /** The answers to submitFace and checkFace. */
    fun respondLiveData(): LiveData<Resp2<*>> = respond

    fun startLoading() = emit(DialogState.Show, "正在提交…")

    fun stopLoading() = emit(DialogState.Hide, null)

    /**
     * Call this only once respond holds an answer from submitFace or checkFace; with none, the !!
     * throws.
     */
    fun onRespondSuccess() = emit(DialogState.Dismiss, respond.value!!)

    /** Sends the mask's circle cut from [photoFile]; the server compares it with the registered face. */
    fun saveCapture(contentId: String, photoFile: File, option: String, radius: Float, application: Application) {
        emit(DialogState.Show, "正在比对人脸…")
        // Cropping and Base64 encoding run on an IO thread. A photo that can't be decoded fails
        // here and reaches call as an error, whose message is then shown.
        val capture = Single.fromCallable {
            Base64.encodeToString(FacePhoto(photoFile, false).cropCircle(DisplayUtil.getScreenWidth(application), radius), Base64.NO_WRAP)
        }.subscribeOn(Schedulers.io())
        // Any server answer, match or not, ends the dialog as Dismiss with that answer; the
        // answer's data is ignored.
        call(capture.flatMap { Api.post("capture", form(contentId, option, it)) { null } }) { emit(DialogState.Dismiss, it) }
    }

    fun saveFace(contentId: String, letter: String, base64: String) {
        startLoading()
        // Only face receives the answer. The dialog isn't ended here unless the request fails.
        call(Api.post("saveFace", form(contentId, letter, base64)) { FaceStatus((it as JSONObject).getInt("status")) }, face::postValue)
    }

    /** Reports a capture that didn't match; the dialog then ends as a failed comparison with [message]. */
    fun reportFailure(contentId: String, letter: String, base64: String, message: String) {
        emit(DialogState.Show, message)
        // Adds message to the same form fields. Apart from a network failure, the server's answer
        // is ignored and replaced by a FAIL answer.
        call(Api.post("reportFailure", form(contentId, letter, base64) + ("message" to message)) { null }) {
            emit(DialogState.Dismiss, Resp2<Any>(Resp2.FAIL, message, null))
        }
    }

    fun submitFace(contentId: String) = call(Api.post("submitFace", form(contentId, null, null)) { null }, respond::postValue)

    fun checkFace(contentId: String, letter: String) = call(Api.post("checkFace", form(contentId, letter, null)) { null }, respond::postValue)

    /**
     * A null token, before any login, is sent as an empty field, like the null option and image.
     */
    private fun form(contentId: String, option: String?, image: String?) =
        mapOf("token" to userService.token, "contentId" to contentId, "option" to option, "image" to image)

    /** Hands the server's answer on; one that couldn't be had ends the dialog as an error. */
    private fun <T> call(request: Single<Resp2<T>>, onAnswer: (Resp2<T>) -> Unit) {
        // Api.post already turns its own failures into NETWORK_ERROR answers. onErrorReturn
        // catches the rest, such as a failed crop in saveCapture. A server answer with code -1
        // takes the same path.
        disposables.add(request.onErrorReturn { Resp2(Resp2.NETWORK_ERROR, it.message, null) }.subscribe { resp ->
            if (resp.code != Resp2.NETWORK_ERROR) {
                onAnswer(resp)
            } else {
                errorMessage.postValue(resp.message)
                emit(DialogState.Error, resp)
            }
        })
    }

    private fun emit(dialogState: DialogState, message: String?) = emit(dialogState, Resp2<Any>(Resp2.SUCCESS, message, null))

    // Through the main thread's queue, so that no state is lost to a later one.
    private fun emit(dialogState: DialogState, resp: Resp2<*>) {
        mainHandler.post { state.value = dialogState to resp }
    }

    override fun onCleared() = disposables.dispose()
}
