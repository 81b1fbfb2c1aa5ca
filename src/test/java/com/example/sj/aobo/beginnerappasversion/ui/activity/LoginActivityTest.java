/*
 * Drives LoginActivity through its form: submit fills the id-number and password fields and clicks
 * login. A correct pair finishes the screen, opens MainActivity and leaves user 1001 with that id
 * number in UserService. An empty password is refused with a toast, and a wrong one with a
 * different toast, the screen still open and no user stored.
 */
package com.example.sj.aobo.beginnerappasversion.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.example.sj.aobo.beginnerappasversion.AppTestSupport;
import com.example.sj.aobo.beginnerappasversion.R;

import org.junit.Test;
import org.koin.java.KoinJavaComponent;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import service.UserService;

public class LoginActivityTest extends AppTestSupport {
    private static LoginActivity submit(String sfzmhm, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_sfzmhm)).setText(sfzmhm);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    private static UserService users() {
        // Resolves UserService through Koin, so the test reads the object the login wrote to.
        return KoinJavaComponent.get(UserService.class);
    }

    @Test
    public void goodLoginKeepsTheUserAndOpensMain() throws Exception {
        LoginActivity login = submit(SFZMHM, "123456");
        await(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("1001", users().getUser().getUserId());
        assertEquals(SFZMHM, users().getUser().getSfzmhm());
    }

    @Test
    public void emptyFieldAndWrongPasswordAreRefused() throws Exception {
        submit(SFZMHM, "");
        // This toast is checked without waiting, so the empty-field refusal must happen on the
        // click itself, before any request.
        assertEquals("请输入身份证号和密码", ShadowToast.getTextOfLatestToast());
        LoginActivity login = submit(SFZMHM, "654321");
        await(() -> "身份证号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertNull(users().getUser());
    }
}
