/*
 * Reads the id number and password and asks the shared UserService to log in. A successful answer
 * opens MainActivity and finishes this screen so Back won't return to it; any other answer has its
 * message toasted.
 */
package com.example.sj.aobo.beginnerappasversion.ui.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.example.sj.aobo.beginnerappasversion.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.koin.java.KoinJavaComponent
import service.UserService
import util.ToastUtil

/** Id number and password, checked by the server; a good login opens MainActivity. */
class LoginActivity : AppCompatActivity() {
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val sfzmhm = findViewById<EditText>(R.id.et_sfzmhm)
        val password = findViewById<EditText>(R.id.et_password)
        findViewById<View>(R.id.btn_login).setOnClickListener {
            // A whitespace-only id or an empty password stops here with a toast and sends nothing;
            // the id is trimmed, the password sent as typed.
            if (sfzmhm.text.isBlank() || password.text.isEmpty()) {
                ToastUtil.show(getString(R.string.login_empty))
                return@setOnClickListener
            }
            // Koin returns the one UserService that App registered, so the user and token stored
            // by login are what the view models read.
            val userService: UserService = KoinJavaComponent.get(UserService::class.java)
            // Api answers on an IO thread, so observeOn moves the callback to the main thread for
            // startActivity and the toast.
            disposable = userService.login(sfzmhm.text.toString().trim(), password.text.toString())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { resp ->
                    if (resp.isSuccess()) {
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    } else {
                        ToastUtil.show(resp.message)
                    }
                }
        }
    }

    override fun onDestroy() {
        // Drops the latest request so its answer can't act after this screen is gone.
        disposable?.dispose()
        super.onDestroy()
    }
}
