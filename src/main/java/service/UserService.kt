/*
 * Keeps the learner, token and password from the last successful login. Koin registers it as a
 * single, so there is one instance per process.
 */
package service

import com.example.sj.aobo.beginnerappasversion.model.entity.Resp2
import com.example.sj.aobo.beginnerappasversion.model.entity.User
import io.reactivex.Single
import org.json.JSONObject

/** The signed-in learner (null before login), with the token and what relogin needs. */
class UserService {
    var user: User? = null
        private set
    var token: String? = null
        private set
    private var password: String? = null

    /** Logs in with the server; on success the learner is kept. */
    fun login(sfzmhm: String, password: String): Single<Resp2<JSONObject>> =
        Api.post("login", mapOf("sfzmhm" to sfzmhm, "password" to password)) { it as JSONObject }
            .doOnSuccess { resp ->
                val data = resp.data
                // A failed answer, or one without data, leaves the earlier user, token and
                // password in place.
                if (resp.isSuccess() && data != null) {
                    user = User(data.getString("userId"), data.getString("sfzmhm"))
                    token = data.getString("token")
                    // The password stays in memory so that relogin can send it again.
                    this.password = password
                }
            }

    /** Logs in again with the kept id number and password. */
    fun relogin() = login(user?.sfzmhm ?: "", password ?: "")
}
