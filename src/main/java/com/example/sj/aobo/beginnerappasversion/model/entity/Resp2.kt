/*
 * Carries one answer: its code, optional message and optional data. Api and CameraViewModel build
 * NETWORK_ERROR answers themselves when a request fails or its answer can't be read.
 */
package com.example.sj.aobo.beginnerappasversion.model.entity

/**
 * The server's answer. Any code but these three, such as [NETWORK_ERROR] when the server can't be
 * reached, is an answer of a fourth kind, whose message is shown.
 */
class Resp2<T>(val code: Int, val message: String?, val data: T?) {
    fun isSuccess() = code == SUCCESS
    fun isNeedLogin() = code == NEED_LOGIN
    fun isFail() = code == FAIL

    companion object {
        const val SUCCESS = 0
        const val FAIL = 1
        const val NEED_LOGIN = 401
        const val NETWORK_ERROR = -1
    }
}
