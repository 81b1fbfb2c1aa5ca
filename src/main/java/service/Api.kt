/*
 * Holds the server address and one shared OkHttpClient. post turns a form into a Single of Resp2,
 * which runs on an IO thread and delivers its answer there.
 */
package service

import app.login.LoginDeviceInterceptor
import com.example.sj.aobo.beginnerappasversion.model.entity.Resp2
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** The app's one client of its server. */
object Api {
    /** The server's address: the base_url setting, which tests point at a server of their own. */
    lateinit var baseUrl: String

    val client: OkHttpClient = OkHttpClient.Builder().addInterceptor(LoginDeviceInterceptor()).build()

    /**
     * Posts [form] to [path] off the main thread. The answer's data, when there is any, is read by
     * [parse]; a server that can't be reached gives an answer of code NETWORK_ERROR.
     */
    fun <T> post(path: String, form: Map<String, String?>, parse: (Any) -> T?): Single<Resp2<T>> =
        Single.fromCallable {
            // Null values are sent as empty fields. URLs are baseUrl plus path, so baseUrl must
            // end with a slash.
            val body = FormBody.Builder().apply { form.forEach { (name, value) -> add(name, value ?: "") } }.build()
            client.newCall(Request.Builder().url(baseUrl + path).post(body).build()).execute().use {
                val json = JSONObject(it.body!!.string())
                // Absent data and JSON null both give null data, and parse then isn't called.
                val data = json.opt("data")?.takeIf { data -> data != JSONObject.NULL }
                // A non-JSON body, a missing int code or a failing parse throws, and onErrorReturn
                // below turns that into a NETWORK_ERROR answer.
                Resp2(json.getInt("code"), json.optString("message"), data?.let(parse))
            }
        }.onErrorReturn { Resp2(Resp2.NETWORK_ERROR, "网络异常：" + it.message, null) }
            .subscribeOn(Schedulers.io())
}
